/*
 * Renders the checkout cart, where each CartItem row shows name, quantity, image, an optional
 * discount badge and a styled price line. Plus, minus and a confirmed delete each report a fixed
 * action string and the product id to the OnCartChangeListener, and the adapter does not change
 * items itself. The price line puts the pre-discount amount, struck through in gray, beside the
 * final price in red, both built from price, markup, laba and discount.
 */
package com.brinobex.ppob.adapter

import android.content.Context
import android.graphics.Color
import android.text.Spanned
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.text.style.StrikethroughSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView

import com.brinobex.ppob.R
import com.brinobex.ppob.api.Constants
import com.brinobex.ppob.model.CartItem
import com.brinobex.ppob.util.Tools

import java.text.DecimalFormat

class CheckoutBelanjaAdapter(
    private val context: Context,
    private val items: List<CartItem>,
    private val listener: OnCartChangeListener
) : RecyclerView.Adapter<CheckoutBelanjaAdapter.VH>() {

    /**
     * action is "update_plus", "update_mins" or "delete", so implementations must match these
     * exact strings.
     */
    interface OnCartChangeListener {
        fun onCartAction(action: String, productId: Int)
    }

    class VH(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val name: TextView = itemView.findViewById(R.id.checkoutName)
        val qty: TextView = itemView.findViewById(R.id.checkoutQty)
        val discount: TextView = itemView.findViewById(R.id.discount)
        val price: TextView = itemView.findViewById(R.id.checkoutPrice)
        val img1: ImageView = itemView.findViewById(R.id.img1)
        val btnPlus: ImageButton = itemView.findViewById(R.id.btnPlus)
        val btnMinus: ImageButton = itemView.findViewById(R.id.btnMinus)
        val delete: ImageButton = itemView.findViewById(R.id.delete)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.item_checkout, parent, false)
        return VH(v)
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        val item = items[position]
        holder.name.text = item.productName
        holder.qty.text = item.quantity.toString()
        Tools.displayImageOriginal(
            context,
            holder.img1,
            Constants.LINK_IMAGE_PRODUK_BELANJA + item.image
        )

        // tombol plus/minus/delete - panggil listener
        holder.btnPlus.setOnClickListener {
            // Listeners are reassigned on every bind because holders are recycled; item is
            // captured here, so the id sent belongs to the row currently bound.
            listener.onCartAction("update_plus", item.productId)
        }
        holder.btnMinus.setOnClickListener {
            listener.onCartAction("update_mins", item.productId)
        }
        holder.delete.setOnClickListener {
            // Delete asks first: only YA HAPUS reports the action, while TIDAK just closes the
            // dialog.
            AlertDialog.Builder(context)
                .setTitle("Konfirmasi")
                .setMessage("Hapus produk ini dari keranjang?")
                .setPositiveButton("YA HAPUS") { _, _ ->
                    listener.onCartAction("delete", item.productId)
                }
                .setNegativeButton("TIDAK", null)
                .show()
        }

        // --- Harga & diskon: harga coret abu, harga akhir merah ---

        // diskon: jika discount > 0 tampilkan "Discount X%"
        if (item.discount > 0) {
            holder.discount.text = "Discount ${item.discount}%"
            holder.discount.visibility = View.VISIBLE
        } else {
            // GONE rather than INVISIBLE, so the badge takes no layout space when there is no
            // discount.
            holder.discount.visibility = View.GONE
        }

        // final price per ITEM = price - (price * discount / 100) + markup + laba
        val finalPriceForThisItem = finalPriceForItem(item)

        // Bangun string: [Harga Coret] spasi [Harga Akhir]
        val formatter = DecimalFormat("#,###")
        // The struck figure includes markup and laba, the same parts as the final price, e.g.
        // price 10000, markup 500, laba 200 gives "10,700".
        val originalFormatted = formatter.format(item.price + item.markup + item.laba)   // price per item before discount
        // With no discount this is empty, so fullText is a leading space followed by the final
        // price alone.
        val originalFormattedWithRp = if (item.discount > 0) "Rp" + originalFormatted else ""
        // DecimalFormat rounds the Float to a whole number (half-even by default), so fractional
        // rupiah left by the percentage are not shown.
        val finalFormatted = "Rp" + formatter.format(finalPriceForThisItem)           // final price after discount

        // text yang akan ditampilkan
        val fullText = "$originalFormattedWithRp $finalFormatted"

        // build spannable untuk styling
        val spannable = SpannableString(fullText)

        // Jika ada part coret (diskon > 0), kita beri strikethrough dan warna abu pada originalFormattedWithRp
        if (item.discount > 0 && originalFormattedWithRp.isNotEmpty()) {
            // The struck part is looked up by text to get its span range; with a discount it
            // begins at index 0.
            val originalStart = fullText.indexOf(originalFormattedWithRp)
            if (originalStart != -1) {
                spannable.setSpan(
                    StrikethroughSpan(),
                    originalStart,
                    originalStart + originalFormattedWithRp.length,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                )
                // warna abu-abu
                spannable.setSpan(
                    ForegroundColorSpan(Color.GRAY),
                    originalStart,
                    originalStart + originalFormattedWithRp.length,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                )
            }
        }

        // final price bagian dibuat merah
        val finalStart = fullText.indexOf(finalFormatted)
        if (finalStart != -1) {
            // SPAN_EXCLUSIVE_EXCLUSIVE keeps the red to the final price and stops it spreading
            // onto text inserted at either edge.
            spannable.setSpan(
                ForegroundColorSpan(Color.RED),
                finalStart,
                finalStart + finalFormatted.length,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        }

        holder.price.text = spannable
    }

    override fun getItemCount() = items.size

    // helper: hitung final price per ITEM (price - diskon + markup + laba)
    private fun finalPriceForItem(item: CartItem): Float {
        // The discount reduces only price, not markup or laba: price 10000, discount 10, markup
        // 500, laba 200 gives 10000 - 1000 + 500 + 200 = 9700, shown as Rp9,700 beside a struck
        // Rp10,700.
        val discountAmount = (item.price * item.discount) / 100f
        // final per item = price - discountAmount + markup + laba
        return item.price - discountAmount + item.markup + item.laba
    }
}
