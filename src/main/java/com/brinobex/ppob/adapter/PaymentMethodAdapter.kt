/*
 * Lists payment methods in a RecyclerView and tracks which one the user picked. selectedPosition
 * is the only shared state: bind reads it to check the radio button and choose the highlight
 * background. Both click listeners write it, rebind every row and then pass the item to
 * onItemClick. updateData replaces the whole list and rebinds all rows.
 */
package com.brinobex.ppob.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.brinobex.ppob.R
import com.brinobex.ppob.model.PaymentMethod
import java.text.NumberFormat
import java.util.Locale

class PaymentMethodAdapter(
    private var items: List<PaymentMethod>,
    private val onItemClick: (PaymentMethod) -> Unit
) : RecyclerView.Adapter<PaymentMethodAdapter.ViewHolder>() {

    /**
     * -1 means that no row is selected, so no position matches until the first tap.
     */
    private var selectedPosition: Int = -1

    fun updateData(newItems: List<PaymentMethod>) {
        // selectedPosition is left as it is, so the same index stays highlighted in the new list.
        items = newItems
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_payment_method, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(items[position], position)
    }

    override fun getItemCount(): Int = items.size

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val container: ConstraintLayout = itemView.findViewById(R.id.item_container)
        val imgLogo: ImageView = itemView.findViewById(R.id.img_logo)
        val tvName: TextView = itemView.findViewById(R.id.tv_payment_name)
        val tvFee: TextView = itemView.findViewById(R.id.tv_fee_info)
        val radioBtn: RadioButton = itemView.findViewById(R.id.radio_btn)

        fun bind(item: PaymentMethod, position: Int) {
            tvName.text = item.bank_name
            
            val localeID = Locale("in", "ID")
            val formatRupiah = NumberFormat.getCurrencyInstance(localeID)
            // With no fraction digits, a fee of 2500.75 is rounded to 2.501 before the currency
            // symbol is added.
            formatRupiah.maximumFractionDigits = 0

            // Only the exact value "persen" shows the raw fee followed by a percent sign; any
            // other type is formatted as currency.
            if (item.type_fee == "persen") {
                tvFee.text = "Biaya Admin: ${item.fee}%"
            } else {
                tvFee.text = "Biaya Admin: ${formatRupiah.format(item.fee)}"
            }

            // The wallet drawable is shown while the logo loads and stays if the load fails.
            Glide.with(itemView.context)
                .load(item.image_url)
                .placeholder(R.drawable.wallet)
                .error(R.drawable.wallet)
                .into(imgLogo)

            // The checked state and the background are both set on every bind because holders are
            // reused across rows.
            radioBtn.isChecked = (position == selectedPosition)
            
            // Highlight the selected item
            if (position == selectedPosition) {
                container.setBackgroundResource(R.drawable.bg_hud_glass_success)
            } else {
                container.setBackgroundResource(R.drawable.bg_hud_glass)
            }

            itemView.setOnClickListener {
                val holder = this@ViewHolder
                // The position is read when the tap happens rather than taken from bind, so it
                // follows the row's current place in the list.
                selectedPosition = holder.adapterPosition
                // Rebinding every row is what clears the check and the highlight on the previously
                // selected row.
                notifyDataSetChanged() 
                onItemClick(item)
            }
            
            // The radio button is a clickable child that handles its own taps, so it repeats the
            // row's selection steps.
            radioBtn.setOnClickListener {
                val holder = this@ViewHolder
                selectedPosition = holder.adapterPosition
                notifyDataSetChanged()
                onItemClick(item)
            }
        }
    }
}
