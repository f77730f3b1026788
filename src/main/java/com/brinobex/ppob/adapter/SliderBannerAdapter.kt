/*
 * Shows banner images with optional titles in a sliding list and opens a banner's link when it is
 * tapped. Each holder sets its click handler once and looks up the banner by its current adapter
 * position. openWebBanner in the companion opens the link in a Custom Tab and falls back to the
 * in-app WebviewFix screen if that throws.
 */
package com.brinobex.ppob.adapter

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.browser.customtabs.CustomTabColorSchemeParams
import androidx.browser.customtabs.CustomTabsIntent
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.brinobex.ppob.R
import com.brinobex.ppob.model.BannerItem
import com.brinobex.ppob.webviews.WebviewFix
import com.lib.ekyc.presentation.utils.invisible

class SliderBannerAdapter(private val ctx: Context, private val bannerList: List<BannerItem>) :
    RecyclerView.Adapter<SliderBannerAdapter.SliderViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SliderViewHolder {
        val view =
            LayoutInflater.from(parent.context).inflate(R.layout.slider_item_layout, parent, false)
        return SliderViewHolder(view)
    }

    @SuppressLint("CheckResult")
    override fun onBindViewHolder(holder: SliderViewHolder, position: Int) {
        val bannerItem = bannerList[position]

        // The image load uses the holder's own context, while opening a link uses the ctx passed
        // to the adapter.
        Glide.with(holder.itemView.context)
            .load(bannerItem.imageUrl)
            .placeholder(R.drawable.image_placeholder)
            .error(R.drawable.image_placeholder)
            .into(holder.imageView)

        holder.textViewTitle.text = bannerItem.judul
        // Both branches set the visibility because holders are recycled; without this, a title
        // hidden for one banner would stay hidden for the next.
        if (bannerItem.judul.isNullOrEmpty()){
            holder.textViewTitle.invisible()
        } else {
            holder.textViewTitle.visibility = View.VISIBLE
        }
    }

    override fun getItemCount(): Int {
        return bannerList.size
    }

    inner class SliderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val imageView: ImageView = itemView.findViewById(R.id.imageViewSlider)
        val textViewTitle: TextView = itemView.findViewById(R.id.textViewTitle)

        init {
            itemView.setOnClickListener {
                // The position is NO_POSITION while the item is being removed or the layout is
                // pending, and the tap is then ignored. Banners without a link do nothing, and a
                // missing title falls back to "Informasi".
                val position = adapterPosition
                if (position != RecyclerView.NO_POSITION) {
                    val url = bannerList[position].linkUrl
                    val titlebar = bannerList[position].judul
                    if (!url.isNullOrEmpty()) {
                        openWebBanner(ctx, url, titlebar ?: "Informasi")
                    }
                }
            }
        }
    }

    companion object {
        /** Also SemuaBannerAdapter's: the same link opening for the full banner list. */
        fun openWebBanner(ctx: Context, urlWeb: String, title: String) {
            // Builds a Custom Tab that shows the page title and uses the app's primary colour for
            // the toolbar.
            try {
                val builder = CustomTabsIntent.Builder()
                val customColor = ContextCompat.getColor(ctx, R.color.colorPrimary)

                val params = CustomTabColorSchemeParams.Builder()
                    .setToolbarColor(customColor)
                    .build()
                builder.setDefaultColorSchemeParams(params)
                builder.setShowTitle(true)

                val customTabsIntent = builder.build()
                customTabsIntent.launchUrl(ctx, Uri.parse(urlWeb))
            } catch (e: Exception) {
                // Fallback jika Custom Tabs gagal, gunakan WebviewFix
                val intent = Intent(ctx, WebviewFix::class.java)
                // Any exception thrown while building or launching the tab leads here, such as
                // when no app can handle it. The URL and title are passed as the "link_url" and
                // "titlebar" extras, and CLEAR_TOP closes any activities above an existing
                // WebviewFix instance.
                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                intent.putExtra("titlebar", title)
                intent.putExtra("link_url", urlWeb)
                ctx.startActivity(intent)
            }
        }
    }
}
