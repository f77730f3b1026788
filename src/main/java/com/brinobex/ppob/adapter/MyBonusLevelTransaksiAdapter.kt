/*
 * Shows bonus-per-level transaction rows, each with category, bonus, level, status and date texts
 * plus an icon. Every text field passes through Html.fromHtml, so model strings may carry HTML
 * markup. The icon comes from a drawable resource id stored in the model. The init block stores
 * the constructor arguments in properties, and the list is then only read.
 */
package com.brinobex.ppob.adapter

import android.content.Context
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.brinobex.ppob.R
import com.brinobex.ppob.model.MyBonusLevelTransaksiModel

class MyBonusLevelTransaksiAdapter(
    mainActivityContacts: Context,
    offerList: ArrayList<MyBonusLevelTransaksiModel>
) :
    RecyclerView.Adapter<MyBonusLevelTransaksiAdapter.MyViewHolder>() {
    /**
     * Holds the same ArrayList object the caller passed; assignment makes no copy.
     */
    private val OfferList: List<MyBonusLevelTransaksiModel>
    var context: Context

    init {
        context = mainActivityContacts
        OfferList = offerList
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val itemView = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_my_bonus_level_transaksi, parent, false)
        return MyViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val offerModel = OfferList[position]
        // Tags in the string become text styling. Strings without markup show as written, except
        // that HTML entities are decoded.
        holder.category.text = Html.fromHtml(offerModel.category)
        holder.bonus.text = Html.fromHtml(offerModel.bonus)
        holder.level.text = Html.fromHtml(offerModel.level)
        holder.status.text = Html.fromHtml(offerModel.status)
        holder.dates.text = Html.fromHtml(offerModel.dates)
        // iconImage is an Int resource id, not a URL, so the image is set directly without a
        // loader.
        holder.iconImage.setImageResource(offerModel.iconImage)
    }

    override fun getItemCount(): Int {
        return OfferList.size
    }

    /**
     * The six views are found once per inflated row in init. Their ids must exist in
     * item_my_bonus_level_transaksi for binding to work.
     */
    inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var bonus: TextView
        var level: TextView
        var category: TextView
        var status: TextView
        var dates: TextView
        var iconImage: ImageView

        init {
            category = view.findViewById(R.id.category)
            bonus = view.findViewById(R.id.bonus)
            level = view.findViewById(R.id.level)
            status = view.findViewById(R.id.status)
            iconImage = view.findViewById(R.id.iconImage)
            dates = view.findViewById(R.id.dates)
        }
    }
}
