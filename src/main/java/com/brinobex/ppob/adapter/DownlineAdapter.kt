/*
 * Turns each DownlineModel into a row of the team list: name, ID, package with rank, join date, an
 * active badge and a photo. Taps start new screens from the given context. The row opens
 * TigaLevelActivity for that member, and the WA button opens a chat link.
 */
package com.brinobex.ppob.adapter

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.brinobex.ppob.R
import com.brinobex.ppob.TigaLevelActivity
import com.brinobex.ppob.model.DownlineModel
import de.hdodenhof.circleimageview.CircleImageView

/**
 * Rows of the team network (TigaLevelActivity). Holds the caller's list, so new pages show after
 * notifyDataSetChanged. Tapping a member opens that member's own network; WA opens a chat.
 */
class DownlineAdapter(
    private val context: Context,
    private val listDownline: List<DownlineModel>
) : RecyclerView.Adapter<DownlineAdapter.ViewHolder>() {

    /**
     * Finds the row's views once, when the holder is created.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val ivFoto: CircleImageView = view.findViewById(R.id.iv_foto_downline)
        val tvNama: TextView = view.findViewById(R.id.tv_nama_downline)
        val tvId: TextView = view.findViewById(R.id.tv_id_downline)
        val tvPaket: TextView = view.findViewById(R.id.tv_paket_downline)
        val tvTanggal: TextView = view.findViewById(R.id.tv_tanggal_gabung)
        val tvStatus: TextView = view.findViewById(R.id.tv_status_downline)
        val btnWa: TextView = view.findViewById(R.id.btn_wa_downline)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_downline, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = listDownline[position]

        holder.tvNama.text = item.namaLengkap
        holder.tvId.text = "ID: ${item.idMember}"
        holder.tvPaket.text = "${item.labelPaket} • ${item.pangkatKarir}"
        holder.tvTanggal.text = "Bergabung: ${item.tanggalGabung}"

        // Both branches set the text and the colour, so a recycled row never keeps the other
        // state.
        if (item.statusAktif) {
            holder.tvStatus.text = "Aktif"
            holder.tvStatus.setBackgroundColor(Color.parseColor("#4CAF50"))
        } else {
            holder.tvStatus.text = "Nonaktif"
            holder.tvStatus.setBackgroundColor(Color.parseColor("#F44336"))
        }

        // An empty photo URL skips Glide and shows the default icon. A non-empty URL shows the
        // same icon until the photo loads.
        if (item.foto.isNotEmpty()) {
            Glide.with(context)
                .load(item.foto)
                .placeholder(R.drawable.ic_user)
                .into(holder.ivFoto)
        } else {
            holder.ivFoto.setImageResource(R.drawable.ic_user)
        }

        // Buka jaringan milik member ini
        holder.itemView.setOnClickListener {
            val intent = Intent(context, TigaLevelActivity::class.java)
            intent.putExtra("TARGET_USER_ID", item.idMember)
            intent.putExtra("TARGET_USER_NAME", item.namaLengkap)
            // Level 1 is sent for every row, together with the tapped member's ID and name.
            intent.putExtra("TARGET_LEVEL", 1)
            context.startActivity(intent)
        }

        holder.btnWa.setOnClickListener {
            if (item.noWhatsapp.isEmpty()) {
                Toast.makeText(context, "Nomor WhatsApp tidak tersedia", Toast.LENGTH_SHORT).show()
            } else {
                // The number is appended as stored. An empty number is caught above and shows a
                // toast instead of opening a chat.
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://api.whatsapp.com/send?phone=" + item.noWhatsapp))
                context.startActivity(intent)
            }
        }
    }

    override fun getItemCount(): Int = listDownline.size
}
