/*
 * Holds a header row's view in a RecyclerView, adding no behaviour of its own.
 */
package com.brinobex.ppob

import android.view.View
import androidx.recyclerview.widget.RecyclerView

class HeaderViewHolder(view: View) : RecyclerView.ViewHolder(view)
