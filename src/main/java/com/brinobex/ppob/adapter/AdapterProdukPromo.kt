/*
 * Lists promo products for the prepaid order screen, inflating the layout id given at construction
 * for every row. Each row shows name, description, a thousands-grouped rupiah price and an
 * operator logo whose file name is derived from the brand. Tapping a row casts the context to
 * FormOrderProdukPpobPrepaid and passes the product's fields to its showConfirmDialog, so the
 * adapter has to be created with that activity as its context.
 */
package com.brinobex.ppob.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.brinobex.ppob.R
import com.brinobex.ppob.api.Constants
import com.brinobex.ppob.model.ImagePromo
import com.brinobex.ppob.ppob.FormOrderProdukPpobPrepaid
import com.brinobex.ppob.util.Tools

import java.text.DecimalFormat

/**
 * The layout given as layout_id must contain views with the ids image, setproduk, name, price,
 * desc and lyt_parent, since the holder looks all of them up.
 */
class AdapterProdukPromo(context: Context, private var itemspromo: List<ImagePromo>, private val layout_id: Int) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private val ctx: Context = context
    private var mOnItemClickListener: OnItemClickListener? = null
    private var onLoadMoreListener: OnLoadMoreListener? = null

    interface OnItemClickListener {
        fun onItemClick(view: View, obj: ImagePromo, position: Int)
    }

    fun setOnItemClickListener(mItemClickListener: OnItemClickListener?) {
        mOnItemClickListener = mItemClickListener
    }

    interface OnLoadMoreListener {
        fun onLoadMore(current_page: Int)
    }

    inner class OriginalViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        var image: ImageView
        var setproduk: ImageButton
        var name: TextView
        var price: TextView
        var desc: TextView
        var lyt_parent: View

        init {
            image = v.findViewById(R.id.image)
            setproduk = v.findViewById(R.id.setproduk)
            name = v.findViewById(R.id.name)
            price = v.findViewById(R.id.price)
            desc = v.findViewById(R.id.desc)
            lyt_parent = v.findViewById(R.id.lyt_parent)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(layout_id, parent, false)
        return OriginalViewHolder(view)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val o = this.itemspromo[position]
        // onCreateViewHolder only creates OriginalViewHolder, so this check passes and narrows the
        // generic holder type.
        if (holder is OriginalViewHolder) {
            val view = holder as OriginalViewHolder
            view.name.setText(o.name)
            view.desc.setText(o.desc)

            val formatter = DecimalFormat("#,###")
            // price must be non-null and is converted with toInt; grouping uses the default
            // locale's separator, e.g. 15000 becomes "15,000" in an English locale.
            val formattedNumber = formatter.format(o.price!!.toInt())
            view.price.setText("Rp " + formattedNumber)
            // Logo name is the brand lowercased, spaces turned into underscores, colons and
            // slashes removed, then ".png", e.g. "Paket A/B: X" gives "paket_ab_x.png".
            Tools.displayImageOriginal(
                ctx, view.image,
                Constants.LINK_LOGO_OPERATOR + (o.brand!!.lowercase())!!.replace(" ", "_").replace(":", "").replace("/", "") + ".png"
            )

            // Each of these fields must be non-null when the row is tapped; price and laba go as
            // Double, multi as its string form, and the last two arguments are empty strings.
            view.lyt_parent.setOnClickListener {
                // Adapter ini hanya dipakai dari FormOrderProdukPpobPrepaid
                (ctx as FormOrderProdukPpobPrepaid).showConfirmDialog(
                    o.buyer_sku_code!!,
                    o.name!!,
                    o.price!!.toDouble(),
                    o.laba!!.toDouble(),
                    o.stock!!,
                    o.brand!!,
                    o.desc!!, o.multi.toString(), "", ""
                )
            }
        }
    }

    override fun getItemCount(): Int {
        return itemspromo.size
    }

    fun getItem(position: Int): ImagePromo {
        return itemspromo[position]
    }

    fun setOnLoadMoreListener(onLoadMoreListener: OnLoadMoreListener?) {
        this.onLoadMoreListener = onLoadMoreListener
    }

    init {
        val items: List<ImagePromo> = ArrayList()
    }
}
