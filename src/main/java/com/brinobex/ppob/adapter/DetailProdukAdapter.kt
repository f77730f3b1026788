/*
 * Binds each HistoryItem of the order to one row: name, quantity, selling price, discount label
 * and product image.
 */
package com.brinobex.ppob.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.brinobex.ppob.R
import com.brinobex.ppob.api.Constants
import com.brinobex.ppob.model.HistoryItem
import java.text.NumberFormat
import java.util.Locale

/**
 * The products of one shopping order. The selling price is price + markup + laba, the same sum
 * DetailHistoriActivity uses for the subtotal; the discount is a percentage of price.
 */
class DetailProdukAdapter(private val context: Context, private val items: List<HistoryItem>) :
    RecyclerView.Adapter<DetailProdukAdapter.ViewHolder>() {

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val ivProduk: ImageView = view.findViewById(R.id.iv_produk)
        val tvNamaProduk: TextView = view.findViewById(R.id.tv_nama_produk)
        val tvQty: TextView = view.findViewById(R.id.tv_qty)
        val tvHarga: TextView = view.findViewById(R.id.tv_harga)
        val tvDiskon: TextView = view.findViewById(R.id.tv_diskon)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.item_detail_produk, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]
        // Rupiah currency format in the Indonesian locale, built anew on each bind.
        val formatRupiah = NumberFormat.getCurrencyInstance(Locale("in", "ID"))

        holder.tvNamaProduk.text = item.productName
        holder.tvQty.text = "x${item.quantity}"

        // For example, price 10000, markup 500 and laba 1000 give 11500, which is shown in rupiah.
        val hargaJual = item.price + item.markup + item.laba
        holder.tvHarga.text = formatRupiah.format(hargaJual.toDouble())

        // The discount appears only as a label and is not taken off the shown price. Both branches
        // set visibility, so a recycled row drops an old label.
        if (item.discount > 0) {
            holder.tvDiskon.visibility = View.VISIBLE
            holder.tvDiskon.text = "Diskon ${item.discount}%"
        } else {
            holder.tvDiskon.visibility = View.GONE
        }

        // The stored image name is appended to the product image base URL, and no_image shows
        // while the image loads.
        Glide.with(context)
            .load(Constants.LINK_IMAGE_PRODUK_BELANJA + item.productImage)
            .placeholder(R.drawable.no_image)
            .into(holder.ivProduk)
    }

    override fun getItemCount(): Int = items.size
}
