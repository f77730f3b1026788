/*
 * Shows a list of PackageModel entries as cards in a RecyclerView. Each row inflates item_package,
 * and ViewHolder.bind fills the texts, formats the price, builds the feature list, shows or hides
 * the badge and applies one of two color schemes chosen by theme. Tapping a row's button passes
 * that row's item to the onSelect callback from the constructor. The adapter keeps no selection
 * state of its own.
 */
package com.brinobex.ppob.adapter

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import com.brinobex.ppob.R
import java.text.NumberFormat
import java.util.Locale

class PackageAdapter(
    private val context: Context, 
    private val items: List<PackageModel>, 
    private val onSelect: (PackageModel) -> Unit
) : RecyclerView.Adapter<PackageAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // The view is inflated against the parent with attachToRoot false so the root's layout
        // params are resolved, while RecyclerView itself adds the row.
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_package, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(items[position])
    }

    override fun getItemCount(): Int = items.size

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * The root of item_package must be a CardView, or this cast throws when the holder is
         * created.
         */
        val cardView = view as CardView
        val tvName: TextView = view.findViewById(R.id.tv_pkg_name)
        val tvDesc: TextView = view.findViewById(R.id.tv_desc)
        val tvFeatures: TextView = view.findViewById(R.id.tv_features)
        val tvPrice: TextView = view.findViewById(R.id.tv_price)
        val lblRp: TextView = view.findViewById(R.id.lbl_rp)
        val tvBadge: TextView = view.findViewById(R.id.tv_badge)
        val containerFeatures: LinearLayout = view.findViewById(R.id.container_features)
        val btnPilih: AppCompatButton = view.findViewById(R.id.btn_pilih)
        val imgIcon: ImageView = view.findViewById(R.id.img_icon)

        fun bind(item: PackageModel) {
            tvName.text = item.name
            tvDesc.text = item.description
            
            // Format Price
            val nf = NumberFormat.getNumberInstance(Locale("in", "ID"))
            // The Indonesian locale groups thousands with dots and uses a comma for decimals, so a
            // price of 15000.5 shows as "15.000,5" and 15000.0 as "15.000".
            tvPrice.text = nf.format(item.price)

            // Features list
            val featureList = item.features.split("|")
            val formattedFeatures = featureList.joinToString("\n") { 
                // The trimmed text is used only for the test and the entry is kept untrimmed, so
                // "A|❌ B" becomes "✅ A" and "❌ B" on two lines.
                if (it.trim().startsWith("✅") || it.trim().startsWith("❌")) it else "✅ $it" 
            }
            tvFeatures.text = formattedFeatures

            // Badge
            if (item.isBestValue == 1) {
                // Only a value of exactly 1 shows the badge; any other number hides it without
                // keeping its space.
                tvBadge.visibility = View.VISIBLE
            } else {
                tvBadge.visibility = View.GONE
            }

            // Only "gold" gets the highlighted scheme and every other theme falls to the default.
            // Both branches set the same views so that a recycled holder never keeps the previous
            // item's colors.
            when (item.theme) {
                "gold" -> {
                    cardView.setCardBackgroundColor(Color.parseColor("#FFFCF3"))
                    tvName.setTextColor(Color.parseColor("#B8860B"))
                    lblRp.setTextColor(Color.parseColor("#B8860B"))
                    tvPrice.setTextColor(Color.parseColor("#2D3436"))
                    
                    // The description gets a drawable here, while the other branch sets a plain
                    // color, which replaces that drawable when the holder is reused.
                    tvDesc.setBackgroundResource(R.drawable.bg_pill_red)
                    tvDesc.setTextColor(Color.WHITE)
                    
                    containerFeatures.setBackgroundColor(Color.parseColor("#0DF57F17"))
                    tvFeatures.setTextColor(Color.parseColor("#636E72"))
                    
                    btnPilih.setBackgroundResource(R.drawable.btn_3d_orange)
                    btnPilih.setTextColor(Color.WHITE)
                }
                else -> {
                    cardView.setCardBackgroundColor(Color.WHITE)
                    tvName.setTextColor(Color.parseColor("#2D3436"))
                    tvPrice.setTextColor(Color.parseColor("#2D3436"))
                    lblRp.setTextColor(Color.parseColor("#2D3436"))
                    
                    tvDesc.setBackgroundColor(Color.parseColor("#E1F0FF"))
                    tvDesc.setTextColor(Color.parseColor("#0984E3"))
                    
                    containerFeatures.setBackgroundColor(Color.parseColor("#F8F9FA"))
                    tvFeatures.setTextColor(Color.parseColor("#636E72"))

                    btnPilih.setBackgroundResource(R.drawable.btn_3d_orange)
                    btnPilih.setTextColor(Color.WHITE)
                }
            }

            // The listener is set again on every bind so that it captures the item now shown in
            // this row.
            btnPilih.setOnClickListener { onSelect(item) }
        }
    }
}
