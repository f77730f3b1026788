/*
 * Lists inbox messages and keeps two position-keyed flag sets beside the list. selected_items
 * holds the multi-selection and is changed by toggleSelection and clearSelections; selected holds
 * read marks and is changed by klikPesan. Each bind fills the text, loads an icon based on the
 * type, colours the row by status and wires up clicks. A tap reports to the optional
 * OnClickListener, then opens the message page in a Custom Tab, falling back to LandingPageInbox.
 * The public flag methods call notifyItemChanged or notifyDataSetChanged, so the icons are redrawn
 * from the flag sets on the next bind.
 */
package com.brinobex.ppob.adapter

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.util.SparseBooleanArray
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.browser.customtabs.CustomTabColorSchemeParams
import androidx.browser.customtabs.CustomTabsIntent
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.brinobex.ppob.R
import com.brinobex.ppob.SharedPreferencesUtility
import com.brinobex.ppob.api.Constants
import com.brinobex.ppob.customfonts.MyTextView
import com.brinobex.ppob.model.Inbox
import com.brinobex.ppob.util.Tools
import com.brinobex.ppob.webviews.LandingPageInbox

class AdapterListInbox(private val ctx: Context, private val items: ArrayList<Inbox>?) : RecyclerView.Adapter<AdapterListInbox.ViewHolder>() {
    /**
     * Position last passed to toggleSelection, or -1; it is reset when that position is rebound or
     * an item is removed.
     */
    private var current_selected_idx = -1
    private var onClickListener: OnClickListener? = null
    /**
     * Positions chosen in multi-select mode. Entries are deleted rather than set to false, so the
     * array holds only selected positions and its size is the selection count.
     */
    private val selected_items = SparseBooleanArray()
    /**
     * Positions marked by klikPesan; they drive the read indicator, separately from the selection.
     */
    private val selected = SparseBooleanArray()
    fun setOnClickListener(onClickListener: OnClickListener?) {
        this.onClickListener = onClickListener
    }

    /**
     * Callback for taps and long presses, receiving the tapped view, its Inbox and its adapter
     * position.
     */
    interface OnClickListener {
        fun onItemClick(view: View?, obj: Inbox?, pos: Int)
        fun onItemLongClick(view: View?, obj: Inbox?, pos: Int)
    }

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var from: TextView = view.findViewById(R.id.from)
        var message: TextView = view.findViewById(R.id.message)
        var image_letter: TextView = view.findViewById(R.id.image_letter)
        var email: TextView? = null
        var date: MyTextView = view.findViewById(R.id.date)
        var image: ImageView = view.findViewById(R.id.image)
        var lyt_checked: RelativeLayout = view.findViewById(R.id.lyt_checked)
        var lyt_image: RelativeLayout = view.findViewById(R.id.lyt_image)
        var read: RelativeLayout = view.findViewById(R.id.read)
        var lyt_parent: View = view.findViewById(R.id.lyt_parent)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.item_inbox, parent, false)
        return ViewHolder(v)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val inbox = items!![position]
        holder.from.text = inbox.judul
        holder.message.text = inbox.pesan
        holder.date.text = inbox.tanggal
        // The letter badge shows the first character of the title.
        holder.image_letter.text = inbox.judul!!.substring(0, 1)

        // change the row state to activated
        holder.lyt_parent.isActivated = selected_items[position, false]
        holder.lyt_parent.setOnClickListener { view ->
            if (onClickListener == null) return@setOnClickListener
            onClickListener!!.onItemClick(view, inbox, position)
        }
        // The icon file name is derived from the type: lowercased, spaces turned into underscores,
        // colons and slashes dropped, then .png added; for example "Info: Promo/Baru" becomes
        // info_promobaru.png.
        Tools.displayImageOriginal(ctx, holder.image, Constants.LINK_ICON_NOTIFIKASI + inbox.type.lowercase().replace(" ", "_").replace(":", "").replace("/", "") + ".png")
        // The long press returns true only when a listener is set; without one, the event is left
        // unconsumed.
        holder.lyt_parent.setOnLongClickListener(object : View.OnLongClickListener {
            override fun onLongClick(v: View): Boolean {
                if (onClickListener == null) return false
                onClickListener!!.onItemLongClick(v, inbox, position)
                return true
            }
        })

        // Status "0" gets the translucent amber background; any other status gets white.
        if (items[position].status == "0") {
            holder.lyt_parent.setBackgroundColor(Color.parseColor("#F3FFB300"))
        } else {
            holder.lyt_parent.setBackgroundColor(Color.parseColor("#FFFFFF"))
        }
        // On tap, the listener is notified first, the row turns white at once, and the message
        // page opens with the item id and the stored access token as query parameters.
        holder.lyt_parent.setOnClickListener { view ->
            onClickListener?.onItemClick(view, inbox, position)
            holder.lyt_parent.setBackgroundColor(Color.WHITE)
            browser(Constants.LINK_WEBVIEW_INBOX + "?id=" + inbox.id + "&accesstoken=" + SharedPreferencesUtility(ctx).getValueString("accesstoken"), inbox.judul)
        }

        // refresh read and selection icons
        readCheckedIcon(holder, position)
        // toggleCheckedIcon runs after readCheckedIcon, so its choice of lyt_image visibility is
        // the one that remains.
        toggleCheckedIcon(holder, position)
    }

    @SuppressLint("ResourceAsColor", "VisibleForTests")
    private fun browser(urlWeb: String, title: String?) {
        try {
            val url = if (!urlWeb.startsWith("http://") && !urlWeb.startsWith("https://")) "https://$urlWeb" else urlWeb
            val builder = CustomTabsIntent.Builder()
            val params = CustomTabColorSchemeParams.Builder()
                    .setToolbarColor(ContextCompat.getColor(ctx, R.color.colorPrimary)).build()
            builder.setDefaultColorSchemeParams(params)
            builder.setShowTitle(true)
            val customTabsIntent = builder.build()
            customTabsIntent.launchUrl(ctx, Uri.parse(url))
        } catch (e: Exception) {
            // Any exception while building or launching the Custom Tab falls back to
            // LandingPageInbox, which receives the title and the address as passed in, without the
            // added scheme.
            ctx.startActivity(Intent(ctx, LandingPageInbox::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    .putExtra("titlebar", title)
                    .putExtra("link_news", urlWeb))
        }
    }

    /**
     * Shows the check overlay for selected positions and the image otherwise; in both branches,
     * rebinding the position that was last toggled clears current_selected_idx.
     */
    private fun toggleCheckedIcon(holder: ViewHolder, position: Int) {
        if (selected_items[position, false]) {
            holder.lyt_image.visibility = View.GONE
            holder.lyt_checked.visibility = View.VISIBLE
            if (current_selected_idx == position) resetCurrentIndex()
        } else {
            holder.lyt_checked.visibility = View.GONE
            holder.lyt_image.visibility = View.VISIBLE
            if (current_selected_idx == position) resetCurrentIndex()
        }
    }

    /**
     * Shows the read indicator for positions flagged in selected; otherwise it hides the indicator
     * and shows the image.
     */
    private fun readCheckedIcon(holder: ViewHolder, position: Int) {
        if (selected[position, false]) {
            holder.lyt_image.visibility = View.GONE
            holder.read.visibility = View.VISIBLE
        } else {
            holder.read.visibility = View.GONE
            holder.lyt_image.visibility = View.VISIBLE
        }
    }

    fun getItem(position: Int): Inbox {
        return items!![position]
    }

    override fun getItemCount(): Int {
        return items!!.size
    }

    /**
     * Toggles the read mark for pos and rebinds only that row.
     */
    fun klikPesan(pos: Int) {
        if (selected[pos, false]) {
            selected.delete(pos)
        } else {
            selected.put(pos, true)
        }
        notifyItemChanged(pos)
    }

    /**
     * Toggles pos in the selection and records it as current; calling it twice with 3, for
     * example, leaves 3 unselected.
     */
    fun toggleSelection(pos: Int) {
        current_selected_idx = pos
        if (selected_items[pos, false]) {
            selected_items.delete(pos)
        } else {
            selected_items.put(pos, true)
        }
        notifyItemChanged(pos)
    }

    /**
     * Clears only the selection, not the read marks, and rebinds every row.
     */
    fun clearSelections() {
        selected_items.clear()
        notifyDataSetChanged()
    }

    val selectedItemCount: Int
        get() = selected_items.size()

    /**
     * Returns the selected positions in ascending order, since SparseBooleanArray keeps its keys
     * sorted.
     */
    val selectedItems: List<Int>
        get() {
            val items: MutableList<Int> = ArrayList(selected_items.size())
            for (i in 0 until selected_items.size()) {
                items.add(selected_items.keyAt(i))
            }
            return items
        }

    /**
     * Removes the item from the backing list and clears current_selected_idx.
     */
    fun removeData(position: Int) {
        items!!.removeAt(position)
        resetCurrentIndex()
    }

    private fun resetCurrentIndex() {
        current_selected_idx = -1
    }
}
