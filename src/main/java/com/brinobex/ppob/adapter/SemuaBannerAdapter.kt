/*
 * Binds each BannerItem to an image and an optional title, and opens the banner's link on tap. The
 * click listener is set once per holder. It looks up the item by the holder's position at the
 * moment of the tap, so it follows whatever row the holder shows then.
 */
package com.brinobex.ppob.adapter

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.brinobex.ppob.R
import com.brinobex.ppob.model.BannerItem

/**
 * All promo banners in a vertical list. Tapping a banner with a non-empty linkUrl opens it as the
 * slider does (SliderBannerAdapter.openWebBanner: a Custom Tab, with WebviewFix as the fallback).
 */
class SemuaBannerAdapter(private val ctx: Context, private val bannerList: List<BannerItem>) :
    RecyclerView.Adapter<SemuaBannerAdapter.BannerViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BannerViewHolder {
        val view = LayoutInflater.from(ctx).inflate(R.layout.item_semua_banner, parent, false)
        return BannerViewHolder(view)
    }

    @SuppressLint("CheckResult")
    override fun onBindViewHolder(holder: BannerViewHolder, position: Int) {
        val bannerItem = bannerList[position]

        // The placeholder shows while the image loads and also when loading fails.
        Glide.with(holder.itemView.context)
            .load(bannerItem.imageUrl)
            .placeholder(R.drawable.image_placeholder)
            .error(R.drawable.image_placeholder)
            .into(holder.imageView)

        // The title is hidden when judul is null or empty.
        if (bannerItem.judul.isNullOrEmpty()) {
            holder.textViewTitle.visibility = View.GONE
        } else {
            holder.textViewTitle.visibility = View.VISIBLE
            holder.textViewTitle.text = bannerItem.judul
        }
    }

    override fun getItemCount(): Int = bannerList.size

    inner class BannerViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val imageView: ImageView = itemView.findViewById(R.id.iv_banner)
        val textViewTitle: TextView = itemView.findViewById(R.id.tv_judul_banner)

        init {
            itemView.setOnClickListener {
                // The position is NO_POSITION while the row is being removed or the data
                // refreshed, and the tap is then ignored.
                val position = adapterPosition
                if (position != RecyclerView.NO_POSITION) {
                    val url = bannerList[position].linkUrl
                    // A null or empty link makes the banner do nothing on tap. A missing judul is
                    // sent as the title "Informasi".
                    if (!url.isNullOrEmpty()) {
                        SliderBannerAdapter.openWebBanner(ctx, url, bannerList[position].judul ?: "Informasi")
                    }
                }
            }
        }
    }
}
