/*
 * Shows a list of downline members in a RecyclerView, and each row's tap does something different
 * depending on which screen hosts the adapter. onBindViewHolder copies each model into a row,
 * putting some fields into views and keeping others as plain strings on the holder.
 * MyViewHolder.onClick then reads both kinds back. On a ListDataDownline screen it saves the
 * member id and opens DetailDataDownline. On a TransferDeposit screen it shows a toast and hands
 * the member's phone to that screen.
 */
package com.brinobex.ppob.adapter

import android.content.Context
import android.content.Intent
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.RecyclerView

import com.brinobex.ppob.DetailDataDownline
import com.brinobex.ppob.R
import com.brinobex.ppob.SharedPreferencesUtility
import com.brinobex.ppob.TransferDeposit
import com.brinobex.ppob.model.MyListDownlineModel
import com.brinobex.ppob.ppob.ListDataDownline

import es.dmoral.toasty.Toasty

import java.util.ArrayList

class MyListDownlineAdapter(mainActivityContacts: Context, offerList: ArrayList<MyListDownlineModel>) :
    RecyclerView.Adapter<MyListDownlineAdapter.MyViewHolder>() {
    /**
     * Holds the caller's list itself, not a copy, so later changes to that list show up only after
     * the adapter is told to refresh.
     */
    private val OfferList: List<MyListDownlineModel>
    var context: Context
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_my_list_data_downline, parent, false)
        return MyViewHolder(view)
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        // The position is used directly as the list index, so it must stay below getItemCount.
        val models: MyListDownlineModel = OfferList[position]
        // iconImage must be a drawable resource id, not a URL or path.
        holder.iconImage.setImageResource(models.iconImage)
        // Holders are reused, so each bind overwrites these strings. That way a click always sends
        // the values of the row now on screen.
        holder.iduser = models.iduser
        holder.phone= models.phone
        holder.nama.text = models.nama
        holder.deposit.text = models.deposit
        // The status text may contain HTML markup, which Html.fromHtml turns into styled text.
        holder.status.text = Html.fromHtml(models.status)
        holder.tgl_joint.text = models.tgl_joint
        holder.text_info.text = Html.fromHtml(models.text_info)
        holder.keterangan = models.keterangan
        holder.referral_id = models.referral_id
    }

    override fun getItemCount(): Int {
        return OfferList.size
    }

    inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view), View.OnClickListener {
        var text_info: TextView
        var nama: TextView
        var deposit: TextView
        var status : TextView
        var tgl_joint : TextView
        var iconImage: ImageView
        var iduser: String? = ""
        var phone: String? = ""
        var keterangan: String? = ""
        var referral_id: String? = ""
        /**
         * The extras are read back from the TextViews, so markup is already gone. A status of
         * "<b>Aktif</b>" arrives as "Aktif".
         */
        override fun onClick(v: View) {
            if (context is ListDataDownline) {
                // Calling toString on a null String? gives the text "null", so a missing id is
                // saved and sent as "null".
                SharedPreferencesUtility(context)
                    .save("user_id_y", iduser.toString())
                // FLAG_ACTIVITY_CLEAR_TOP reuses a DetailDataDownline already in the task and
                // closes any activities above it.
                context.startActivity(
                    Intent(context, DetailDataDownline::class.java).addFlags(
                        Intent.FLAG_ACTIVITY_CLEAR_TOP).putExtra("titlebar","Detail Data Downline")
                        .putExtra("useridy", iduser.toString())
                        .putExtra("text_info", text_info.text.toString())
                        .putExtra("phone", phone.toString())
                        .putExtra("nama", nama.text.toString())
                        .putExtra("referral_id", referral_id.toString())
                        .putExtra("deposit", deposit.text.toString())
                        .putExtra("status", status.text.toString())
                        .putExtra("tgl_join", tgl_joint.text.toString())
                        .putExtra("keterangan", keterangan.toString())
                )
            }
            // This check runs separately from the one above, so any host that is both types would
            // get both actions.
            if (context is TransferDeposit) {
                Toasty.success(context, "Tujuan transfer: "+nama.text, Toast.LENGTH_SHORT, true).show()
                (context as TransferDeposit).getPhone(phone.toString())
            }
        }

        /**
         * The listener covers the whole row. Each findViewById id must exist in the row layout, or
         * assigning null to these non-null fields throws.
         */
        init {
            view.setOnClickListener(this)

            text_info = view.findViewById(R.id.text_info)
            nama = view.findViewById(R.id.nama)
            deposit = view.findViewById(R.id.deposit)
            status = view.findViewById(R.id.status)
            tgl_joint = view.findViewById(R.id.tgl_joint)
            iconImage = view.findViewById(R.id.iconImage)

        }
    }

    init {
        OfferList = offerList
        context = mainActivityContacts
    }


}
