/*
 * Lists one group's courier options, one row each with a logo and a price in Indonesian currency,
 * and reports a tapped row through the listener given to setOnItemClickListener.
 * ShipmentGroupAdapter's dialog uses that callback to store the choice and close itself.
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
import com.brinobex.ppob.model.ShippingDetail
import java.text.NumberFormat
import java.util.Locale

class ShippingOptionsLogoAdapter(private val context: Context, private val shippingOptions: List<ShippingDetail>) : RecyclerView.Adapter<ShippingOptionsLogoAdapter.ViewHolder>() {

    /**
     * Null until it is set, and a tap made before then does nothing.
     */
    private var onItemClickListener: ((ShippingDetail) -> Unit)? = null

    fun setOnItemClickListener(listener: (ShippingDetail) -> Unit) {
        this.onItemClickListener = listener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.item_list_harga_rajaongkir, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val option = shippingOptions[position]
        holder.bind(option)
    }

    override fun getItemCount(): Int = shippingOptions.size

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val icon: ImageView = itemView.findViewById(R.id.item_icon)
        private val text: TextView = itemView.findViewById(R.id.harga)

        fun bind(option: ShippingDetail) {
            // Menampilkan nama, layanan dan biaya opsi pengiriman
            val formattedCost = NumberFormat.getCurrencyInstance(Locale("in", "ID")).format(option.cost.toDouble())
            // The cost uses the Indonesian locale's currency format here, while the selector label
            // in ShipmentGroupAdapter follows the device's default locale.
            text.text = "${option.name} (${option.service}) - $formattedCost"

            // Muat logo dari logoUrl
            Glide.with(context)
                .load(option.logoUrl)
                .placeholder(R.drawable.ic_local_shipping)
                .error(R.drawable.ic_local_shipping)
                .into(icon)

            // The listener is set on every bind, so a recycled row reports the option it now shows
            // and not the one it was created for.
            itemView.setOnClickListener {
                onItemClickListener?.invoke(option)
            }
        }
    }
}
