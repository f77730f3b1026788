/*
 * Shows flash-sale products as cards and opens an order screen for the product a user taps. The
 * adapter reads rows from a caller-supplied ArrayList, and updateData replaces that list's
 * contents. On each bind, the ViewHolder fills in the name, logo, price, discount badge and sold
 * progress. It also installs a click listener that picks a target screen from the item's
 * targetGroup. Each target screen gets its own set of intent extras, and the values come from the
 * item's fields.
 */
package com.brinobex.ppob.adapter

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.brinobex.ppob.R
import com.brinobex.ppob.model.FlashSaleModel
import com.brinobex.ppob.ppob.DetailProdukBelanja
import com.brinobex.ppob.ppob.FormOrderProdukPpobPasca
import com.brinobex.ppob.ppob.FormOrderProdukPpobPrepaid
import java.text.NumberFormat
import java.util.Locale

/**
 * The adapter keeps a reference to the caller's ArrayList rather than a copy, so any change made
 * through updateData is also visible to the caller.
 */
class FlashSaleAdapter(
    private val context: Context,
    private val list: ArrayList<FlashSaleModel>
) : RecyclerView.Adapter<FlashSaleAdapter.ViewHolder>() {

    // Inflate layout item kartu produk
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_product_card, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = list[position]
        holder.bind(item)
    }

    override fun getItemCount(): Int = list.size

    // Ganti isi list dengan data baru
    fun updateData(newList: List<FlashSaleModel>) {
        // Clearing comes before adding, so passing the adapter's own list object as newList would
        // leave it empty.
        list.clear()
        list.addAll(newList)
        // Every row is rebound, because the whole list may have changed.
        notifyDataSetChanged()
    }

    /**
     * The holder is declared inner so that bind and the click routing can use the adapter's
     * context for Glide and for starting activities.
     */
    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val tvDesc: TextView = itemView.findViewById(R.id.tv_desc)
        private val tvPrice: TextView = itemView.findViewById(R.id.tv_price)
        private val ivLogo: ImageView = itemView.findViewById(R.id.iv_product_logo)

        // ID Khusus Flash Sale
        private val tvBadgeDisc: TextView = itemView.findViewById(R.id.tv_badge_disc)
        private val pbSold: ProgressBar = itemView.findViewById(R.id.pb_sold)
        private val tvSoldCount: TextView = itemView.findViewById(R.id.tv_sold_count)

        fun bind(item: FlashSaleModel) {
            tvDesc.text = item.productName
            // The logo drawable is shown while the image loads and again if loading fails.
            Glide.with(context).load(item.iconUrl).placeholder(R.drawable.logo).error(R.drawable.logo).into(ivLogo)

            // Format Harga Flash Sale
            val formatRupiah = NumberFormat.getCurrencyInstance(java.util.Locale("in", "ID"))
            // The Indonesian locale makes the formatter print the price in rupiah.
            tvPrice.text = formatRupiah.format(item.flashPrice)

            // Tampilkan Diskon (Jika harga spesial lebih murah)
            if (item.originalPrice > item.flashPrice && item.originalPrice > 0) {
                // The saved share of the original price, times 100, is truncated by toInt. The
                // originalPrice > 0 check keeps the divisor from being zero. When the flash price
                // is not lower than the original, the badge is hidden instead.
                val discPersen = ((item.originalPrice - item.flashPrice) / item.originalPrice) * 100
                tvBadgeDisc.text = "${discPersen.toInt()}% OFF"
                // Visibility is set in both branches because recycled holders keep the badge state
                // from the row they showed before.
                tvBadgeDisc.visibility = View.VISIBLE
            } else {
                tvBadgeDisc.visibility = View.GONE
            }

            // Progress Stok Terjual
            tvSoldCount.text = "${item.sold} Terjual"
            // soldPercent is used directly as the bar's progress and as the threshold for the text
            // colour below.
            pbSold.progress = item.soldPercent

            // Handling Warna Teks (putih jika terjual 50% ke atas, selain itu abu-abu gelap)
            if (item.soldPercent < 50) {
                // Below 50 percent the shadow is turned off explicitly, so a recycled row that was
                // once at 50 percent or more does not keep its black shadow.
                tvSoldCount.setTextColor(Color.DKGRAY)
                tvSoldCount.setShadowLayer(0f, 0f, 0f, 0)
            } else {
                tvSoldCount.setTextColor(Color.WHITE)
                tvSoldCount.setShadowLayer(1f, 1f, 1f, Color.BLACK)
            }

            // Routing Klik
            itemView.setOnClickListener {
                // The listener is replaced on every bind, so it always captures the item now
                // shown. Any targetGroup other than the three listed makes the tap do nothing.
                when (item.targetGroup) {
                    "prepaid" -> {
                        val intent = Intent(context, FormOrderProdukPpobPrepaid::class.java)
                        // With CLEAR_TOP, if this activity is already in the task, the activities
                        // above it are cleared instead of a second copy being stacked.
                        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                        intent.putExtra("product_sku", item.productSku)
                        intent.putExtra("category", item.targetCategory)
                        intent.putExtra("brand", item.targetBrand)
                        intent.putExtra("type", item.targetType)
                        intent.putExtra("titlebar", "Flash Sale ${item.targetCategory}")
                        intent.putExtra("label_input", "Input Nomor")
                        intent.putExtra("hint_input", "085722XXXXX")
                        context.startActivity(intent)
                    }
                    "belanja" -> {
                        val intent = Intent(context, DetailProdukBelanja::class.java)
                        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP

                        intent.putExtra("product_id", item.productId)
                        intent.putExtra("kodeproduk", item.productSku)
                        intent.putExtra("namaproduk", item.productName)
                        intent.putExtra("brand", item.targetBrand)

                        // The price sent on is normalPrice when it is positive, and originalPrice
                        // otherwise.
                        val priceNormal = if (item.normalPrice > 0) item.normalPrice else item.originalPrice
                        intent.putExtra("price", priceNormal.toInt())

                        // Hitung diskon persen untuk dikirim ke intent
                        val diskonPersen = if (priceNormal > item.flashPrice && item.flashPrice > 0) {
                            ((priceNormal - item.flashPrice) / priceNormal * 100).toInt()
                        } else {
                            // The discount is computed from the chosen normal price when the flash
                            // price is positive and lower. Otherwise the item's own discount value
                            // is passed through.
                            item.discount
                        }
                        intent.putExtra("discount", diskonPersen)

                        // The remaining stock is sent as quota minus sold.
                        intent.putExtra("stok", item.quota - item.sold)
                        intent.putExtra("laba", item.laba)
                        intent.putExtra("markupy", item.markup)
                        intent.putExtra("desc", "desc")
                        intent.putExtra("multi", "multi")

                        // A null or empty category is sent as an empty string, never as null.
                        intent.putExtra("category", item.targetCategory.takeIf { !it.isNullOrEmpty() } ?: "")
                        intent.putExtra("nomortujuan", "")

                        context.startActivity(intent)
                    }
                    "postpaid" -> {
                        val intent = Intent(context, FormOrderProdukPpobPasca::class.java)
                        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                        intent.putExtra("product_sku", item.productSku)
                        intent.putExtra("category", item.targetCategory)
                        intent.putExtra("brand", item.targetBrand)
                        // Unlike prepaid, the postpaid screen gets no type extra, and its title is
                        // built from the brand rather than the category.
                        intent.putExtra("titlebar", "Promo ${item.targetBrand}")
                        intent.putExtra("label_input", "Input Nomor")
                        intent.putExtra("hint_input", "123456XXXXX")
                        context.startActivity(intent)
                    }
                }
            }
        }
    }
}
