/*
 * Lists airlines as rows of logo and name, with Glide loading each logo from iconUrl on every
 * bind. Tapping a row starts SearchFlightActivity from the adapter's context. The airline's code
 * and name go along as the KODE_MASKAPAI and NAMA_MASKAPAI extras.
 */
package com.brinobex.ppob.adapter

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.brinobex.ppob.R
import com.brinobex.ppob.tiketpesawat.SearchFlightActivity

class MaskapaiAdapter(
    private val context: Context,
    private val listMaskapai: List<MaskapaiModel>
) : RecyclerView.Adapter<MaskapaiAdapter.ViewHolder>() {

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val ivLogo: ImageView = view.findViewById(R.id.iv_logo_maskapai)
        val tvNama: TextView = view.findViewById(R.id.tv_nama_maskapai)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_maskapai, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = listMaskapai[position]

        holder.tvNama.text = item.namaMaskapai

        // Muat Icon Maskapai via Glide
        Glide.with(context)
            .load(item.iconUrl)
            .into(holder.ivLogo)

        // EVENT KLIK: Lanjut ke SearchFlightActivity & "Otongin" datanya
        holder.itemView.setOnClickListener {
            val intent = Intent(context, SearchFlightActivity::class.java).apply {
                // The receiving activity must read these exact key strings.
                putExtra("KODE_MASKAPAI", item.kodeMaskapai)
                putExtra("NAMA_MASKAPAI", item.namaMaskapai)
            }
            context.startActivity(intent)
        }
    }

    override fun getItemCount(): Int = listMaskapai.size
}
