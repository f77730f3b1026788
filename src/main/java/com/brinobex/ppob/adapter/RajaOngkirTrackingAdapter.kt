/*
 * Shows tracking steps as a vertical timeline in a RecyclerView, in the reverse of the order
 * given. onBindViewHolder reverses trackingSteps and binds the step at each position, passing the
 * position and the item count. ViewHolder.bind uses these to hide the connector line above the
 * first row and below the last, and to color the first circle with colorPrimary. formatDate
 * rewrites each step's date into a "dd MMM yyyy" form with Indonesian month names, falling back to
 * the raw string. updateData replaces the list and rebinds all rows.
 */
package com.brinobex.ppob.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.brinobex.ppob.R
import com.brinobex.ppob.model.TrackingManifest

import java.text.SimpleDateFormat
import java.util.Locale

/**
 * context is used only to inflate rows, while the holders take colors from their own
 * itemView.context.
 */
class RajaOngkirTrackingAdapter(
    private val context: Context,
    private var trackingSteps: List<TrackingManifest>
) : RecyclerView.Adapter<RajaOngkirTrackingAdapter.ViewHolder>() {

    /**
     * The class is nested rather than inner, so it cannot reach the adapter, and everything it
     * needs arrives through bind's arguments.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val lineTop: View          = itemView.findViewById<View>(R.id.line_top)
        private val circle: ImageView      = itemView.findViewById<ImageView>(R.id.circle)
        private val lineBottom: View       = itemView.findViewById<View>(R.id.line_bottom)
        private val tvStatus: TextView     = itemView.findViewById<TextView>(R.id.tvTrackingStatus)
        private val tvTimestamp: TextView  = itemView.findViewById<TextView>(R.id.tvTrackingTimestamp)

        fun bind(step: TrackingManifest, position: Int, totalItems: Int) {
            // Teks
            tvStatus.text = step.manifestDescription
            // Shows the formatted date, a comma, then manifestTime exactly as given.
            tvTimestamp.text = "${formatDate(step.manifestDate)}, ${step.manifestTime}"

            // Branches are checked in order. With one step, position 0 is also totalItems - 1, so
            // the first branch applies and the bottom line stays visible. INVISIBLE rather than
            // GONE keeps the space the line occupies.
            when (position) {
                0 -> { // Item pertama
                    lineTop.visibility = View.INVISIBLE
                    lineBottom.visibility = View.VISIBLE
                    circle.setColorFilter(ContextCompat.getColor(itemView.context, R.color.colorPrimary))
                }
                totalItems - 1 -> { // Item terakhir
                    lineTop.visibility = View.VISIBLE
                    lineBottom.visibility = View.INVISIBLE
                    circle.setColorFilter(ContextCompat.getColor(itemView.context, R.color.grey_40))
                }
                else -> { // Item tengah
                    lineTop.visibility = View.VISIBLE
                    lineBottom.visibility = View.VISIBLE
                    // Each branch sets both line visibilities and a color filter, so a recycled
                    // row never keeps the state of the position it showed before.
                    circle.setColorFilter(ContextCompat.getColor(itemView.context, R.color.grey_40))
                }
            }
        }

        /**
         * Reads yyyy-MM-dd and writes day, short Indonesian month name and year. Any exception
         * during parsing, including the !! on a null parse result, returns dateStr unchanged.
         */
        private fun formatDate(dateStr: String): String {
            return try {
                val inputFormat  = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
                val outputFormat = SimpleDateFormat("dd MMM yyyy", Locale("id", "ID"))
                outputFormat.format(inputFormat.parse(dateStr)!!)
            } catch (e: Exception) {
                dateStr
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(context)
            .inflate(R.layout.list_item_tracking, parent, false)
        return ViewHolder(view)
    }

    /**
     * Position 0 binds the last element of trackingSteps. With three steps, positions 0, 1 and 2
     * show trackingSteps[2], [1] and [0], and itemCount lets bind recognise the final row.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Daftar dibalik agar urutannya terbalik
        holder.bind(trackingSteps.reversed()[position], position, itemCount)
    }

    override fun getItemCount(): Int = trackingSteps.size

    /**
     * notifyDataSetChanged rebinds all rows, so the first-row and last-row markers move to the new
     * ends of the list.
     */
    fun updateData(newSteps: List<TrackingManifest>) {
        trackingSteps = newSteps
        notifyDataSetChanged()
    }
}
