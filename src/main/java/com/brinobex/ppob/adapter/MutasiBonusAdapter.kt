/*
 * Shows bonus mutation entries with a description, a date and a signed, coloured Rupiah amount.
 * Each bind formats nominal with the Indonesian currency format and no decimals. It then chooses
 * plus and green when jenis equals "masuk", ignoring case, and minus and red for any other value.
 */
package com.brinobex.ppob.adapter

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.brinobex.ppob.R
import com.brinobex.ppob.model.MutasiBonusModel
import java.text.NumberFormat
import java.util.Locale

class MutasiBonusAdapter(private val listMutasi: List<MutasiBonusModel>) :
    RecyclerView.Adapter<MutasiBonusAdapter.ViewHolder>() {

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val ivIcon: ImageView = view.findViewById(R.id.iv_icon_mutasi)
        val tvDeskripsi: TextView = view.findViewById(R.id.tv_deskripsi_mutasi)
        val tvTanggal: TextView = view.findViewById(R.id.tv_tanggal_mutasi)
        val tvNominal: TextView = view.findViewById(R.id.tv_nominal_mutasi)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_mutasi_bonus, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = listMutasi[position]

        holder.tvDeskripsi.text = item.deskripsi
        holder.tvTanggal.text = item.tanggal

        // Fungsi Format Uang Rupiah
        val formatRp = NumberFormat.getCurrencyInstance(Locale("in", "ID")).apply { maximumFractionDigits = 0 }
        // replace puts a space after every "Rp" in the formatted text, so the sign prefix below
        // reads "+ Rp ...".
        val rupiah = formatRp.format(item.nominal).replace("Rp", "Rp ")

        // LOGIKA WARNA & TANDA (Hijau kalau masuk, Merah kalau keluar)
        if (item.jenis.equals("masuk", ignoreCase = true)) {
            holder.tvNominal.text = "+ $rupiah"
            holder.tvNominal.setTextColor(Color.parseColor("#4CAF50")) // Hijau
        } else {
            holder.tvNominal.text = "- $rupiah"
            holder.tvNominal.setTextColor(Color.parseColor("#F44336")) // Merah
        }
    }

    override fun getItemCount(): Int = listMutasi.size
}
