/*
 * Shows MyFiturModel entries as banner cards, each with a title, an image loaded by Glide from the
 * server and a "Paket Data" caption built from the brand. The title and the image name each prefer
 * one field and fall back to another when the first is empty or holds the text "null". Tapping a
 * card hands its model to the OnItemClickListener given at construction.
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
import com.brinobex.ppob.config.Config
import com.brinobex.ppob.model.MyFiturModel

class AdapterPaketCuan(
    private val context: Context,
    private val listMenu: List<MyFiturModel>,
    private val listener: OnItemClickListener
) : RecyclerView.Adapter<AdapterPaketCuan.ViewHolder>() {

    // Callback untuk klik item
    interface OnItemClickListener {
        fun onCuanClick(menu: MyFiturModel)
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val imgBanner: ImageView = itemView.findViewById(R.id.img_banner)
        val tvTitle: TextView = itemView.findViewById(R.id.tv_title)
        val tvDesc: TextView = itemView.findViewById(R.id.tv_desc)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_paket_cuan, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val menu = listMenu[position]

        // Set Judul
        if(!menu.titlebar.isNullOrEmpty() && menu.titlebar != "null"){
            // A blank title or the literal text "null" counts as missing, so the card then shows
            // fitur instead.
            holder.tvTitle.text = menu.titlebar
        }else{
            holder.tvTitle.text = menu.fitur
        }

        // Load Banner
        val imgName = if(!menu.banner.isNullOrEmpty() && menu.banner != "null") menu.banner else menu.logo
        // Banner is preferred over logo under the same "null"-text rule, and the name is appended
        // with no encoding, e.g. banner "promo.png" gives BACKEND_URL followed by
        // "images/service/promo.png".
        val imgUrl = "${Config.BACKEND_URL}images/service/$imgName"

        // The flashsale drawable shows while the image loads and also replaces it when the load
        // fails.
        Glide.with(context).load(imgUrl)
            .placeholder(R.drawable.flashsale)
            .error(R.drawable.flashsale)
            .into(holder.imgBanner)

        holder.tvDesc.text = "Paket Data ${menu.brand}"

        // Klik Listener
        holder.itemView.setOnClickListener {
            // The listener is set again on every bind because holders are recycled, so a tap
            // reports the model bound at this position.
            listener.onCuanClick(menu)
        }
    }

    override fun getItemCount(): Int = listMenu.size
}
