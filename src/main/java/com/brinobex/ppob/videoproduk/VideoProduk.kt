/*
 * Runs a two-column product grid where at most one video cell plays at a time through a single
 * shared muted, looping player, and adding an item to the cart flies a snapshot of its cell to the
 * toolbar cart icon. When scrolling stops, and once after the first layout, the activity picks the
 * most visible video cell and moves the player onto its view, or pauses it when no cell qualifies.
 * The cart count lives here and is shown on a badge that exists only after the options menu is
 * inflated.
 */
package com.brinobex.ppob.videoproduk

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.os.Bundle
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.ui.PlayerView
import com.brinobex.ppob.R

class VideoProduk : AppCompatActivity() {

    private lateinit var rv: RecyclerView
    private lateinit var adapter: ProductVideoAdapter

    /**
     * One player is shared by all video cells and is attached to at most one PlayerView;
     * currentPlayingPos is -1 whenever nothing is selected to play.
     */
    private var player: ExoPlayer? = null
    private var currentPlayerView: PlayerView? = null
    private var currentPlayingPos: Int = -1

    private var cartCount = 0
    /**
     * Both stay null until onCreateOptionsMenu binds them, so badge updates before then do
     * nothing.
     */
    private var tvBadge: TextView? = null
    private var imgCart: ImageView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_video_produk)

        rv = findViewById(R.id.rvProducts)

        val layoutManager = GridLayoutManager(this, 2)
        adapter = ProductVideoAdapter(
            onVideoPrepared = { _, _ -> },
            onAddToCart = { view, item -> animateAddToCart(view, item) }
        )

        // Both item kinds take one span, so every cell fills half of a two-column row.
        layoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                return when (adapter.getItems()[position]) {
                    is ProductItem.VideoProduct -> 1
                    is ProductItem.ImageProduct -> 1
                }
            }
        }

        rv.layoutManager = layoutManager
        rv.adapter = adapter
        adapter.submitList(sampleData())

        rv.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                // Choosing only when idle keeps the player from switching media on every scroll
                // frame.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    playVideoInCenter()
                }
            }
        })

        // Posted so it runs after the first layout; before that no view holders are bound and no
        // cell could be chosen.
        rv.post { playVideoInCenter() }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_main, menu)
        val menuItem = menu.findItem(R.id.action_cart)
        val actionView = menuItem.actionView
        // Throws if the cart menu item has no action view.
        tvBadge = actionView!!.findViewById(R.id.tvBadge)
        imgCart = actionView.findViewById(R.id.imgCart)
        updateBadge()
        return true
    }

    private fun updateBadge() {
        tvBadge?.apply {
            text = cartCount.toString()
            visibility = if (cartCount > 0) View.VISIBLE else View.GONE
        }
    }

    private fun sampleData(): List<ProductItem> = listOf(
        ProductItem.ImageProduct(1, "Tas Cantik", 120_000, imageUrl = "https://images.pexels.com/photos/248412/pexels-photo-248412.jpeg?auto=compress&cs=tinysrgb&w=1260&h=750&dpr=1"),
        ProductItem.ImageProduct(2, "Kemeja Batik", 220_000, imageUrl = "https://images.pexels.com/photos/1667088/pexels-photo-1667088.jpeg"),
        ProductItem.VideoProduct(3, "Sepatu Sport", 350_000, videoUrl = "https://down-bs-id.vod.susercontent.com/api/v4/11110124/mms/id-11110124-6ke19-lqg4tn8qtaemd1.16003551705142842.3438.mp4"),
        ProductItem.ImageProduct(4, "Jam Tangan", 250_000, imageUrl = "https://images.pexels.com/photos/9681774/pexels-photo-9681774.jpeg?auto=compress&cs=tinysrgb&w=1260&h=750&dpr=1"),
        ProductItem.ImageProduct(5, "Dompet Kulit", 175_000, imageUrl = "https://images.pexels.com/photos/33229786/pexels-photo-33229786.jpeg?auto=compress&cs=tinysrgb&w=1260&h=750&dpr=1"),
        ProductItem.VideoProduct(6, "Kaos Distro", 99_000, videoUrl = "https://videos.pexels.com/video-files/3755683/3755683-uhd_1440_2732_25fps.mp4"),
        ProductItem.ImageProduct(7, "Topi Fashion", 80_000, imageUrl = "https://images.pexels.com/photos/4423646/pexels-photo-4423646.jpeg?auto=compress&cs=tinysrgb&w=1260&h=750&dpr=1"),
        ProductItem.ImageProduct(8, "Celana Jeans", 199_000, imageUrl = "https://images.pexels.com/photos/15888965/pexels-photo-15888965/free-photo-of-kayu-pria-laki-laki-lelaki.jpeg?auto=compress&cs=tinysrgb&w=1260&h=750&dpr=1")
    )

    /**
     * Picks the video cell with the largest on-screen height, provided at least half of it is
     * visible. Example: a 400px cell showing 250px wins over one showing 300px of 700px, because
     * 300 is below 350. If the winner is already playing nothing changes; if no cell qualifies the
     * player pauses.
     */
    private fun playVideoInCenter() {
        val lm = rv.layoutManager as GridLayoutManager
        val first = lm.findFirstVisibleItemPosition()
        val last = lm.findLastVisibleItemPosition()
        var centeredPos = -1
        var maxVisible = 0
        for (i in first..last) {
            val vh = rv.findViewHolderForAdapterPosition(i)
            if (vh is ProductVideoAdapter.VideoVH) {
                val v = vh.itemView
                val visible = getVisibleHeight(v)
                if (visible > maxVisible && visible >= v.height / 2) {
                    maxVisible = visible
                    centeredPos = i
                }
            }
        }

        if (centeredPos != -1 && centeredPos != currentPlayingPos) {
            startVideoAt(centeredPos)
        } else if (centeredPos == -1) {
            stopPlayer()
        }
    }

    private fun startVideoAt(position: Int) {
        // Returns early when the holder is not bound or is not a video cell; the item cast below
        // relies on the same position holding a video product.
        val vh = rv.findViewHolderForAdapterPosition(position) as? ProductVideoAdapter.VideoVH ?: return
        val item = adapter.getItems()[position] as ProductItem.VideoProduct

        // Built lazily once and reused for every cell; REPEAT_MODE_ONE loops the current clip.
        if (player == null) {
            player = ExoPlayer.Builder(this).build().apply {
                repeatMode = Player.REPEAT_MODE_ONE
            }
        }
        // Detaching from the previous view first keeps a single view showing the player.
        currentPlayerView?.player = null
        currentPlayerView = vh.playerView
        currentPlayerView?.player = player

        // Setting a new media item replaces the previous clip, so the player starts the new video
        // from its beginning, muted.
        val mediaItem = MediaItem.fromUri(item.videoUrl)
        player?.setMediaItem(mediaItem)
        player?.prepare()
        player?.playWhenReady = true
        player?.volume = 0f
        currentPlayingPos = position
    }

    /**
     * Pauses without releasing so the same player can be reused; resetting the position lets the
     * next pick start a video again, even in the same cell.
     */
    private fun stopPlayer() {
        player?.pause()
        currentPlayerView?.player = null
        currentPlayingPos = -1
    }

    private fun getVisibleHeight(view: View): Int {
        val rect = Rect()
        // Returns false when the view is fully clipped or off screen, giving a visible height of
        // 0.
        val is_visible = view.getGlobalVisibleRect(rect)
        return if (is_visible) rect.height() else 0
    }

    /**
     * Overlays a 120x120 px copy of the cell at its window position and animates it to the cart
     * icon in 600 ms; only when the animation ends is the overlay removed and the count raised. If
     * the icon is not bound yet, destLoc stays at 0,0, the window's top-left corner.
     */
    private fun animateAddToCart(sourceView: View, item: ProductItem) {
        // Buat bitmap dari sourceView
        val bitmap = getBitmapFromView(sourceView)
        val animImage = ImageView(this).apply {
            if (bitmap != null) setImageBitmap(bitmap)
            else setImageResource(android.R.drawable.ic_menu_gallery)
        }
        val params = FrameLayout.LayoutParams(120, 120)
        addContentView(animImage, params)

        val sourceLoc = IntArray(2)
        sourceView.getLocationInWindow(sourceLoc)
        val destLoc = IntArray(2)
        imgCart?.getLocationInWindow(destLoc)

        animImage.x = sourceLoc[0].toFloat()
        animImage.y = sourceLoc[1].toFloat()

        animImage.animate()
            .x(destLoc[0].toFloat())
            .y(destLoc[1].toFloat())
            .setDuration(600)
            .withEndAction {
                (animImage.parent as ViewGroup).removeView(animImage)
                cartCount++
                updateBadge()
            }
            .start()
    }

    private fun getBitmapFromView(view: View): Bitmap? {
        return try {
            // Bitmap creation throws for a zero width or height, such as a cell not laid out yet;
            // the catch returns null and the caller falls back to a stock gallery icon.
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            view.draw(canvas)
            bitmap
        } catch (e: Exception) {
            null
        }
    }

    override fun onPause() {
        super.onPause()
        // Only pauses, so playback can continue on the same cell after onResume.
        player?.pause()
    }

    override fun onResume() {
        super.onResume()
        // Resume the cell that was playing before the pause, if any.
        if (currentPlayingPos != -1) player?.play()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Releasing frees the player's resources, and nulling it keeps later calls from reaching a
        // released instance.
        player?.release()
        player = null
    }
}
