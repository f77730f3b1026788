/*
 * Shows a list of team transaction records in a RecyclerView, one row per record, with a coloured
 * status badge. The adapter keeps a reference to the list it is given and reads it by position.
 * Any change to that list needs a matching notify call before the RecyclerView shows it.
 */
package com.brinobex.ppob

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import java.util.ArrayList

class TransaksiTimAdapter(private val list: ArrayList<TransaksiTimModel>) :
    RecyclerView.Adapter<TransaksiTimAdapter.ViewHolder>() {

    /**
     * Looks up the six TextViews once when the holder is created, so binding a recycled row only
     * sets text.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvNama: TextView  = view.findViewById(R.id.tv_nama_agen)
        val tvTanggal: TextView = view.findViewById(R.id.tv_tanggal)
        val tvProduk: TextView = view.findViewById(R.id.tv_produk)
        val tvTujuan: TextView = view.findViewById(R.id.tv_tujuan)
        val tvHarga: TextView = view.findViewById(R.id.tv_harga)
        val tvStatus: TextView = view.findViewById(R.id.tv_status)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_transaksi_tim, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = list[position]
        holder.tvNama.text    = item.namaAgen
        holder.tvTanggal.text = item.tanggal
        holder.tvProduk.text  = item.produk
        holder.tvTujuan.text  = item.tujuan
        holder.tvHarga.text   = item.harga
        holder.tvStatus.text  = item.status

        // Badge colour: green for success, orange for pending, red otherwise
        val status = item.status.trim()
        // Every branch sets a background, so a recycled row never keeps the previous row's badge
        // colour.
        when {
            status.equals("Sukses", true) ||
            status.equals("Success", true) ||
            status.equals("Paid", true) ||
            status.equals("Berhasil", true) ->
                holder.tvStatus.setBackgroundResource(R.drawable.bg_badge_green)

            status.equals("Pending", true) ||
            status.equals("Proses", true) ->
                holder.tvStatus.setBackgroundColor(Color.parseColor("#FF9800"))

            else ->
                holder.tvStatus.setBackgroundColor(Color.parseColor("#F44336"))
        }
    }

    /**
     * Reads the list size on each call.
     */
    override fun getItemCount() = list.size
}
