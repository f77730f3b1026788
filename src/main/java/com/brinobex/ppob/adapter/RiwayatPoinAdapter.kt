/*
 * Shows one points-history entry per row: description, date and a signed amount.
 */
package com.brinobex.ppob.adapter

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.brinobex.ppob.R
import com.brinobex.ppob.model.RiwayatPoinModel
import java.text.NumberFormat
import java.util.Locale

/**
 * Rows of the points history. The sign and colour come from jenis: "masuk" is a credit (green),
 * anything else a debit (red).
 */
class RiwayatPoinAdapter(private val ctx: Context, private val listRiwayat: ArrayList<RiwayatPoinModel>) :
    RecyclerView.Adapter<RiwayatPoinAdapter.ViewHolder>() {

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvKeterangan: TextView = view.findViewById(R.id.tv_keterangan_poin)
        val tvTanggal: TextView = view.findViewById(R.id.tv_tanggal_poin)
        val tvJumlah: TextView = view.findViewById(R.id.tv_jumlah_poin)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(ctx).inflate(R.layout.item_riwayat_poin, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = listRiwayat[position]

        holder.tvKeterangan.text = item.keterangan
        holder.tvTanggal.text = item.tanggal

        // Indonesian grouping, so 1500 shows as "1.500". The sign comes from jenis, not from
        // jumlah_poin.
        val formatPoin = NumberFormat.getInstance(Locale("in", "ID"))
        val poin = formatPoin.format(item.jumlah_poin)

        // Compared ignoring case, so "Masuk" also counts as a credit, and any other value,
        // including empty, is a debit. For 1500 the row reads "+ 1.500 Pts" in green or "- 1.500
        // Pts" in red.
        if (item.jenis.equals("masuk", ignoreCase = true)) {
            holder.tvJumlah.text = "+ $poin Pts"
            holder.tvJumlah.setTextColor(Color.parseColor("#4CAF50")) // Hijau
        } else {
            holder.tvJumlah.text = "- $poin Pts"
            holder.tvJumlah.setTextColor(Color.parseColor("#F44336")) // Merah
        }
    }

    override fun getItemCount(): Int = listRiwayat.size
}
