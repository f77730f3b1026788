/*
 * Shows a catalogue of prizes that can be redeemed with points, and reports a tap on a prize's
 * redeem button to the caller's listener. onBindViewHolder sets the name, description, points
 * cost, stock label, button state and image straight on the holder's public views. A prize with no
 * stock shows "Habis" and its button is disabled and dimmed.
 */
package com.brinobex.ppob.adapter

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.brinobex.ppob.R
import com.brinobex.ppob.model.KatalogHadiahModel
import java.text.NumberFormat
import java.util.Locale

class KatalogHadiahAdapter(
    private val context: Context,
    private val listHadiah: List<KatalogHadiahModel>,
    private val listener: OnItemClickListener
) : RecyclerView.Adapter<KatalogHadiahAdapter.ViewHolder>() {

    /**
     * Implemented by the caller, this receives the prize whose redeem button was tapped.
     */
    interface OnItemClickListener {
        fun onTukarClick(hadiah: KatalogHadiahModel)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.item_katalog_hadiah, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val data = listHadiah[position]
        // A new Indonesian-locale formatter is created on every bind, and it groups thousands with
        // dots, so 15000 becomes "15.000 Pts".
        val localeID = Locale("id", "ID")
        val formatter = NumberFormat.getInstance(localeID)

        holder.tvNama.text = data.nama_hadiah
        holder.tvDeskripsi.text = data.deskripsi
        holder.tvPoin.text = "${formatter.format(data.poin_dibutuhkan)} Pts"

        // --- LOGIKA STOK & TOMBOL ---
        holder.tvStok.text = "Stok: ${data.stok}"
        // Zero or negative stock replaces the "Stok:" text just set with "Habis".
        if (data.stok <= 0) {
            holder.tvStok.text = "Habis"
            holder.tvStok.setTextColor(Color.RED)
            holder.btnTukar.isEnabled = false
            holder.btnTukar.alpha = 0.5f
        } else {
            // Colour, enabled state and alpha are reset in this branch too, so a recycled row that
            // was sold out becomes usable again.
            holder.tvStok.setTextColor(Color.parseColor("#388E3C"))
            holder.btnTukar.isEnabled = true
            holder.btnTukar.alpha = 1.0f
        }

        if (data.gambar_url.isNotEmpty()) {
            Glide.with(context).load(data.gambar_url).placeholder(R.drawable.logo).into(holder.ivGambar)
        } else {
            // Clearing cancels any request still pending from the row's earlier use, which could
            // otherwise replace the logo when it finishes.
            Glide.with(context).clear(holder.ivGambar)
            holder.ivGambar.setImageResource(R.drawable.logo)
        }
        // The listener receives the model bound at this position. A disabled button delivers no
        // clicks.
        holder.btnTukar.setOnClickListener { listener.onTukarClick(data) }
    }

    override fun getItemCount(): Int = listHadiah.size

    /**
     * The holder is not inner because it needs nothing from the adapter, and its views are public
     * so that onBindViewHolder can set them directly.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val ivGambar: ImageView = itemView.findViewById(R.id.iv_gambar_hadiah)
        val tvNama: TextView = itemView.findViewById(R.id.tv_nama_hadiah)
        val tvDeskripsi: TextView = itemView.findViewById(R.id.tv_deskripsi)
        val tvPoin: TextView = itemView.findViewById(R.id.tv_poin_dibutuhkan)
        val tvStok: TextView = itemView.findViewById(R.id.tv_stok)
        val btnTukar: AppCompatButton = itemView.findViewById(R.id.btn_tukar)
    }
}
