/*
 * Renders products as dashboard RecyclerView rows showing a name, a rupiah price, a discount badge
 * and an image, with no stock line. onCreateViewHolder inflates item_produk_dashboard, and
 * onBindViewHolder hands the product at each position to ProdukViewHolder.bind. bind composes the
 * price as styled spans and passes it through kecilkanRpDalamText, which shrinks each "Rp" symbol.
 * The click callback lives on the adapter and is read when a row is tapped. No method here
 * replaces produkList, so the rows reflect the list given at construction.
 */
package com.brinobex.ppob.adapter

import android.graphics.Color
import android.text.Spannable
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.text.style.StrikethroughSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.brinobex.ppob.R
import com.brinobex.ppob.model.Produk

import java.text.NumberFormat
import java.util.Locale

class ProdukDashboardAdapter(
    private var produkList: List<Produk>
) : RecyclerView.Adapter<ProdukDashboardAdapter.ProdukViewHolder>() {

    /**
     * Stays null until setOnItemClickListener runs, and taps are ignored until then.
     */
    private var onItemClickListener: ((Produk) -> Unit)? = null

    fun setOnItemClickListener(listener: (Produk) -> Unit) {
        onItemClickListener = listener
    }

    /**
     * The class is inner so bind can reach the adapter's onItemClickListener and
     * kecilkanRpDalamText. The four views are looked up once per holder.
     */
    inner class ProdukViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val ivProduk: ImageView = itemView.findViewById(R.id.iv_produk)
        private val tvNamaProduk: TextView = itemView.findViewById(R.id.tv_nama_produk)
        private val tvHargaProduk: TextView = itemView.findViewById(R.id.tv_harga_produk)
        private val tvDiscountLabel: TextView = itemView.findViewById(R.id.tvDiscountLabel)

        fun bind(produk: Produk) {
            tvNamaProduk.text = produk.productName
            // Creates a rupiah formatter for the Indonesian locale with fraction digits
            // suppressed, so amounts show as whole numbers.
            val format = NumberFormat.getCurrencyInstance(Locale("in", "ID")).apply {
                maximumFractionDigits = 0
            }

            // A null discount makes the !! throw. Only positive discounts get the strike-through
            // layout.
            if (produk.discount!! > 0) {
                val hargaAsli = produk.price.plus(produk.markup).plus(produk.laba)
                // Only price is discounted, and markup and laba are added afterwards. With price
                // 20000, discount 25, markup 1000 and laba 2000, hargaAsli is 23000, nominalDiskon
                // is 5000 and hargaSetelahDiskon is 18000.
                val nominalDiskon = (produk.price * produk.discount!!) / 100
                val hargaSetelahDiskon = produk.price.minus(nominalDiskon).plus(produk.markup).plus(produk.laba)

                // One string holds the old and the new price separated by a space, and the ranges
                // below style each part.
                val textFull = format.format(hargaAsli) + " " + format.format(hargaSetelahDiskon)
                val spannable = SpannableString(textFull)

                val hargaAsliText = format.format(hargaAsli)
                // hargaAsliText is the prefix of textFull, so this finds index 0, and that range
                // becomes grey and struck through.
                val hargaAsliStart = textFull.indexOf(hargaAsliText)
                if (hargaAsliStart != -1) {
                    spannable.setSpan(
                        StrikethroughSpan(),
                        hargaAsliStart,
                        hargaAsliStart + hargaAsliText.length,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                    spannable.setSpan(
                        ForegroundColorSpan(Color.GRAY),
                        hargaAsliStart,
                        hargaAsliStart + hargaAsliText.length,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                }

                val hargaDiskonText = format.format(hargaSetelahDiskon)
                // The first match wins, so when both amounts format the same, the red range begins
                // at 0.
                val hargaDiskonStart = textFull.indexOf(hargaDiskonText)
                if (hargaDiskonStart != -1) {
                    spannable.setSpan(
                        ForegroundColorSpan(ContextCompat.getColor(itemView.context, R.color.red_A700)),
                        hargaDiskonStart,
                        hargaDiskonStart + hargaDiskonText.length,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                }

                // kecilkanRpDalamText keeps the spans built above and shrinks each Rp prefix.
                tvHargaProduk.text = kecilkanRpDalamText(spannable)
                // The badge is set in both branches because a recycled row may still show a
                // previous product's badge.
                tvDiscountLabel.visibility = View.VISIBLE
                tvDiscountLabel.text = "${produk.discount}%"
            } else {
                val hargaAsli = produk.price.plus(produk.markup).plus(produk.laba)
                val text = format.format(hargaAsli)
                val spannable = SpannableString(text)
                tvHargaProduk.text = kecilkanRpDalamText(spannable)
                // Without a discount, the single amount is colored red through the TextView text
                // color.
                tvHargaProduk.setTextColor(ContextCompat.getColor(itemView.context, R.color.red_A700))
                tvDiscountLabel.visibility = View.GONE
            }

            // The no_image drawable is shown during loading and again if loading fails.
            Glide.with(itemView.context)
                .load(produk.getGambarUtama())
                .placeholder(R.drawable.no_image)
                .error(R.drawable.no_image)
                .into(ivProduk)

            // The listener is reset on each bind, so a tap reports the product now shown in a
            // recycled row.
            itemView.setOnClickListener {
                onItemClickListener?.invoke(produk)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ProdukViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_produk_dashboard, parent, false)
        return ProdukViewHolder(view)
    }

    override fun onBindViewHolder(holder: ProdukViewHolder, position: Int) {
        holder.bind(produkList[position])
    }

    override fun getItemCount(): Int = produkList.size

    /**
     * Returns a copy of hargaText's spans plus a RelativeSizeSpan (0.7 by default) over each
     * two-letter "Rp", and also a color span when rpColor is non-null. In "Rp23.000 Rp18.000", the
     * shrunk ranges are 0 to 2 and 9 to 11.
     */
    fun kecilkanRpDalamText(hargaText: Spanned, rpSizeRatio: Float = 0.7f, rpColor: Int? = null): SpannableString {
        val spannable = SpannableString(hargaText)
        val text = hargaText.toString()
        var startIndex = text.indexOf("Rp")
        while (startIndex != -1) {
            val endIndex = startIndex + 2
            spannable.setSpan(
                RelativeSizeSpan(rpSizeRatio),
                startIndex,
                endIndex,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            rpColor?.let {
                spannable.setSpan(
                    ForegroundColorSpan(it),
                    startIndex,
                    endIndex,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
            }
            // Resuming two characters later moves past the current match, and the loop stops once
            // no further "Rp" is found.
            startIndex = text.indexOf("Rp", startIndex + 2)
        }
        return spannable
    }
}
