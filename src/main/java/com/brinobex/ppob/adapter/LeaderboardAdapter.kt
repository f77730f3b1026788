/*
 * Shows leaderboard entries in a RecyclerView. onCreateViewHolder inflates item_leaderboard, and
 * ViewHolder caches the row's five views. onBindViewHolder then fills those views from the list
 * entry at the given position. Ranks 1 to 3 get a white number on a fixed coloured background, and
 * every other rank gets a coloured number on a drawable background. The profile photo is loaded by
 * Glide from foto, or set to a default icon when foto is empty. The adapter only reads the list it
 * is given, so getItemCount follows that list's current size.
 */
package com.brinobex.ppob.adapter

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.brinobex.ppob.R
import com.brinobex.ppob.model.LeaderboardModel
import de.hdodenhof.circleimageview.CircleImageView

class LeaderboardAdapter(
    private val context: Context,
    private val listLeaderboard: List<LeaderboardModel>
) : RecyclerView.Adapter<LeaderboardAdapter.ViewHolder>() {

    /**
     * Looks up the row views once per inflated row, so binds do not repeat findViewById. Each id
     * must exist in item_leaderboard, because a missing view cannot be assigned to these non-null
     * properties.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvRank: TextView = view.findViewById(R.id.tv_rank_number)
        val ivFoto: CircleImageView = view.findViewById(R.id.iv_foto_leader)
        val tvNama: TextView = view.findViewById(R.id.tv_nama_leader)
        val tvPangkat: TextView = view.findViewById(R.id.tv_pangkat_leader)
        val tvSkor: TextView = view.findViewById(R.id.tv_skor_jaringan)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_leaderboard, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // RecyclerView passes a position between 0 and getItemCount minus one.
        val item = listLeaderboard[position]

        // 🎯 Data angka dikonversi ke String untuk ditampilkan
        holder.tvRank.text = item.peringkat.toString()
        holder.tvNama.text = item.namaSamaran
        holder.tvPangkat.text = item.pangkatKarir
        holder.tvSkor.text = item.totalJaringan.toString()

        // 🎨 Warna Khusus untuk Top 3 Peringkat
        when(item.peringkat) {
            1 -> {
                holder.tvRank.setTextColor(Color.WHITE)
                holder.tvRank.setBackgroundColor(Color.parseColor("#FFD700")) // Emas
            }
            2 -> {
                holder.tvRank.setTextColor(Color.WHITE)
                holder.tvRank.setBackgroundColor(Color.parseColor("#C0C0C0")) // Perak
            }
            3 -> {
                holder.tvRank.setTextColor(Color.WHITE)
                holder.tvRank.setBackgroundColor(Color.parseColor("#CD7F32")) // Perunggu
            }
            else -> {
                holder.tvRank.setTextColor(Color.parseColor("#2CBF45"))
                holder.tvRank.setBackgroundResource(R.drawable.bg_menu_item)
            }
        }

        // 📸 Load Foto Profil via Glide
        if (item.foto.isNotEmpty()) {
            Glide.with(context)
                .load(item.foto)
                .placeholder(R.drawable.ic_user)
                .into(holder.ivFoto)
        } else {
            holder.ivFoto.setImageResource(R.drawable.ic_user)
        }
    }

    override fun getItemCount(): Int = listLeaderboard.size
}
