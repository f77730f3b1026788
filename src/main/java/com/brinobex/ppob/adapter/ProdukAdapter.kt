/*
 * Shows products as RecyclerView rows, each with a name, a rupiah price, stock, a discount badge
 * and an image loaded through Glide. onCreateViewHolder inflates item_produk_belanja, and
 * onBindViewHolder passes the product at each position to ProdukViewHolder.bind. bind builds the
 * price text as styled spans and then hands it to kecilkanRpDalamText, which shrinks every "Rp"
 * symbol. The click callback is stored on the adapter and read only when a row is tapped, so
 * setOnItemClickListener may be called before or after rows are bound. updateData swaps in a new
 * list and redraws every row.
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

/**
 * produkList is a var so updateData can replace it, and the adapter keeps whatever list reference
 * it is given.
 */
class ProdukAdapter(private var produkList: List<Produk>) :
    RecyclerView.Adapter<ProdukAdapter.ProdukViewHolder>() {

    /**
     * Stays null until setOnItemClickListener is called, and row taps do nothing while it is null.
     */
    private var onItemClickListener: ((Produk) -> Unit)? = null

    fun setOnItemClickListener(listener: (Produk) -> Unit) {
        onItemClickListener = listener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ProdukViewHolder {
        // attachToRoot is false because RecyclerView attaches the row itself. The parent is still
        // passed so the layout params declared in the XML are applied.
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_produk_belanja, parent, false)
        return ProdukViewHolder(view)
    }

    override fun onBindViewHolder(holder: ProdukViewHolder, position: Int) {
        // RecyclerView supplies a position from 0 up to getItemCount minus one.
        holder.bind(produkList[position])
    }

    override fun getItemCount(): Int = produkList.size

    /**
     * notifyDataSetChanged rebinds every visible row because no per-item change information is
     * computed.
     */
    fun updateData(newProdukList: List<Produk>) {
        produkList = newProdukList
        notifyDataSetChanged()
    }

    /**
     * The class is inner so bind can read onItemClickListener and call kecilkanRpDalamText on the
     * adapter. The findViewById lookups run once per holder and are reused on every rebind.
     */
    inner class ProdukViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val gambarProduk: ImageView = itemView.findViewById(R.id.imageProduk)
        private val namaProduk: TextView = itemView.findViewById(R.id.product_name)
        private val hargaProduk: TextView = itemView.findViewById(R.id.price)
        private val stokInfo: TextView = itemView.findViewById(R.id.stock_info)
        private val tvDiscountLabel: TextView = itemView.findViewById(R.id.tvDiscountLabel)

        fun bind(produk: Produk) {
            val context = itemView.context
            namaProduk.text = produk.productName
            // The Indonesian locale formats amounts as rupiah, and maximumFractionDigits 0 drops
            // the decimal part. A new formatter is created on each bind.
            val format = NumberFormat.getCurrencyInstance(Locale("in", "ID")).apply {
                maximumFractionDigits = 0
            }

            // discount must not be null, because the !! throws NullPointerException for a null
            // value. Zero or negative values take the plain-price branch.
            if (produk.discount!! > 0) {
                val hargaAsli = produk.price.plus(produk.markup).plus(produk.laba)
                // The percentage applies only to price, and markup and laba are added back in
                // full. For example, price 10000, discount 10, markup 500 and laba 1500 give
                // hargaAsli 12000, nominalDiskon 1000 and hargaSetelahDiskon 11000.
                val nominalDiskon = (produk.price * produk.discount!!) / 100
                val hargaSetelahDiskon = produk.price.minus(nominalDiskon).plus(produk.markup).plus(produk.laba)
                // Both amounts go into one string, separated by a space, so a single TextView
                // shows the old price followed by the new one.
                val textFull = format.format(hargaAsli) + " " + format.format(hargaSetelahDiskon)
                val spannable = SpannableString(textFull)

                val hargaAsliText = format.format(hargaAsli)
                // hargaAsliText is the start of textFull, so this finds index 0, and that range
                // gets the grey strike-through.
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
                // indexOf returns the first match. If both amounts format to the same text, the
                // red span starts at 0, on the struck-through amount.
                val hargaDiskonStart = textFull.indexOf(hargaDiskonText)
                if (hargaDiskonStart != -1) {
                    spannable.setSpan(

                        ForegroundColorSpan(ContextCompat.getColor(context, R.color.red_A700)),
                        hargaDiskonStart,
                        hargaDiskonStart + hargaDiskonText.length,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                }

                // The spans set above are carried into the returned SpannableString, and the Rp
                // symbols are shrunk on top of them.
                hargaProduk.text = kecilkanRpDalamText(spannable)
                tvDiscountLabel.visibility = View.VISIBLE
                // The badge visibility is set in both branches because a recycled row may still
                // carry the badge state of a previous product.
                tvDiscountLabel.text = "${produk.discount}%"
            } else {
                val hargaAsli = produk.price.plus(produk.markup).plus(produk.laba)
                val text = format.format(hargaAsli)
                val spannable = SpannableString(text)
                hargaProduk.text = kecilkanRpDalamText(spannable)
                // With a single amount, the whole text turns red through the text color rather
                // than through a span.
                hargaProduk.setTextColor(ContextCompat.getColor(context, R.color.red_A700))
                tvDiscountLabel.visibility = View.GONE
            }

            // Zero or negative totalStock is shown as "Stok Habis" in red.
            if (produk.totalStock > 0) {
                stokInfo.text = "Stok: ${produk.totalStock}"
                stokInfo.setTextColor(Color.DKGRAY)
            } else {
                stokInfo.text = "Stok Habis"
                stokInfo.setTextColor(Color.RED)
            }

            // The no_image drawable shows while the image loads and again if the load fails.
            Glide.with(context)
                .load(produk.getGambarUtama())
                .placeholder(R.drawable.no_image)
                .error(R.drawable.no_image)
                .into(gambarProduk)

            // The listener is reassigned on each bind, so a recycled row reports the product it
            // currently shows.
            itemView.setOnClickListener {
                onItemClickListener?.invoke(produk)
            }
        }
    }
    /**
     * Copies the spans of hargaText and adds a RelativeSizeSpan of rpSizeRatio (0.7 by default)
     * over each "Rp", plus a ForegroundColorSpan when rpColor is non-null. For "Rp12.000
     * Rp11.000", the spans cover indexes 0 to 2 and 9 to 11. Text without "Rp" comes back with
     * only the copied spans.
     */
    fun kecilkanRpDalamText(hargaText: Spanned, rpSizeRatio: Float = 0.7f, rpColor: Int? = null): SpannableString {
        val spannable = SpannableString(hargaText)
        val text = hargaText.toString()
        var startIndex = text.indexOf("Rp")
        while (startIndex != -1) {
            // The end index is exclusive, so the span covers just the two letters.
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
            // The search resumes after the matched two characters, so each occurrence is handled
            // once, and the loop ends when indexOf returns -1.
            startIndex = text.indexOf("Rp", startIndex + 2)
        }
        return spannable
    }

}
