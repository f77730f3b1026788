/*
 * Shows a mixed list of image and video products in a RecyclerView, with one layout for each
 * sealed subtype. The caller fills the list through submitList. getItemViewType maps each item to
 * 0 or 1, and onCreateViewHolder inflates the matching layout. onBindViewHolder then casts the
 * holder back to that class. Video playback setup and add-to-cart handling are left to the two
 * constructor callbacks.
 */
package com.brinobex.ppob.videoproduk

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.google.android.exoplayer2.ui.PlayerView
import com.brinobex.ppob.R

class ProductVideoAdapter(
    private val onVideoPrepared: (PlayerView, String) -> Unit,
    private val onAddToCart: (View, ProductItem) -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val items = mutableListOf<ProductItem>()

    /**
     * Copies newItems rather than keeping the caller's list, then rebinds every row because no
     * per-item diff is computed.
     */
    fun submitList(newItems: List<ProductItem>) {
        items.clear()
        items.addAll(newItems)
        notifyDataSetChanged()
    }

    /**
     * These numbers must match the branch in onCreateViewHolder, where 0 builds ImageVH and any
     * other value builds VideoVH.
     */
    override fun getItemViewType(position: Int): Int {
        return when (items[position]) {
            is ProductItem.ImageProduct -> 0
            is ProductItem.VideoProduct -> 1
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == 0) {
            val v = LayoutInflater.from(parent.context).inflate(R.layout.item_product_image, parent, false)
            ImageVH(v)
        } else {
            val v = LayoutInflater.from(parent.context).inflate(R.layout.item_product_video, parent, false)
            VideoVH(v)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = items[position]
        // The casts hold only because the view type pairs each subtype with its holder class.
        when (item) {
            is ProductItem.ImageProduct -> (holder as ImageVH).bind(item, onAddToCart)
            is ProductItem.VideoProduct -> (holder as VideoVH).bind(item, onVideoPrepared, onAddToCart)
        }
    }

    override fun getItemCount(): Int = items.size

    class ImageVH(v: View) : RecyclerView.ViewHolder(v) {
        fun bind(item: ProductItem.ImageProduct, onAddToCart: (View, ProductItem) -> Unit) {
            val img = itemView.findViewById<ImageView>(R.id.imgProduct)
            val tv = itemView.findViewById<TextView>(R.id.tvName)
            val btn = itemView.findViewById<Button>(R.id.btnAddToCart)
            Glide.with(img.context).load(item.imageUrl).into(img)
            tv.text = item.name
            // Passes the product image view, not the button, as the view argument.
            btn.setOnClickListener { onAddToCart(img, item) }
        }
    }

    class VideoVH(v: View) : RecyclerView.ViewHolder(v) {
        val playerView: PlayerView = v.findViewById(R.id.playerView)
        private val tvName: TextView = v.findViewById(R.id.tvVideoName)
        private val tvPrice: TextView = v.findViewById(R.id.tvVideoPrice)
        private val btn: Button = v.findViewById(R.id.btnAddToCartVideo)
        private val btnMute: ImageButton = v.findViewById(R.id.btnMute)

        fun bind(
            item: ProductItem.VideoProduct,
            onVideoPrepared: (PlayerView, String) -> Unit,
            onAddToCart: (View, ProductItem) -> Unit
        ) {
            tvName.text = item.name
            // The grouping separator follows the default locale, so a price of 15000 shows as Rp
            // 15,000 or Rp 15.000.
            tvPrice.text = String.format("Rp %,d", item.price)
            // Called on every bind, so a recycled holder hands the same PlayerView back with the
            // new item's URL.
            onVideoPrepared(playerView, item.videoUrl)
            btn.setOnClickListener {
                onAddToCart(playerView, item)
            }
            btnMute.setOnClickListener {
                // Does nothing while no player is attached to the view.
                val p = playerView.player ?: return@setOnClickListener
                // Only an exact volume of 0 counts as muted. A volume of 0 becomes 1 with the
                // sound-on icon, while any other value, such as 0.5, becomes 0 with the silent
                // icon.
                val muted = p.volume == 0f
                p.volume = if (muted) 1f else 0f
                btnMute.setImageResource(
                    if (muted) android.R.drawable.ic_lock_silent_mode_off
                    else android.R.drawable.ic_lock_silent_mode
                )
            }
        }
    }

    /**
     * Returns the adapter's own list, so a held reference reflects later submitList calls.
     */
    fun getItems(): List<ProductItem> = items
}
