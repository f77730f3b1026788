/*
 * Keeps two lists: fullList holds every term last given, and historyList holds the rows shown now.
 * updateData replaces both and shows everything. The filter builds a new list from fullList, and
 * publishResults swaps it in as historyList. The row callbacks receive the term itself, not its
 * position.
 */
package com.brinobex.ppob.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.brinobex.ppob.R

/**
 * Search-history rows under the shop's search field. A tap on the term runs onHistoryItemClick,
 * the cross runs onDeleteClick. The filter narrows the rows given to updateData to the terms
 * that contain the typed text, ignoring case.
 */
class SearchHistoryAdapter(
    private var historyList: MutableList<String>,
    private val onHistoryItemClick: (String) -> Unit,
    private val onDeleteClick: (String) -> Unit
) : RecyclerView.Adapter<SearchHistoryAdapter.HistoryViewHolder>(), Filterable {

    // Semua riwayat, sumber untuk filter
    private var fullList: List<String> = ArrayList(historyList)

    inner class HistoryViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvTerm: TextView = view.findViewById(R.id.tv_search_term)
        val btnDelete: ImageView = view.findViewById(R.id.btn_delete_history)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): HistoryViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_search_history, parent, false)
        return HistoryViewHolder(view)
    }

    override fun onBindViewHolder(holder: HistoryViewHolder, position: Int) {
        val term = historyList[position]
        holder.tvTerm.text = term
        // Listeners are set again on every bind, so a recycled row reports the term it shows now.
        holder.itemView.setOnClickListener { onHistoryItemClick(term) }
        holder.btnDelete.setOnClickListener { onDeleteClick(term) }
    }

    override fun getItemCount(): Int = historyList.size

    fun updateData(list: List<String>) {
        fullList = ArrayList(list)
        // Both lists are copies, so filtering never changes the caller's list. A filter in effect
        // is dropped until the filter runs again.
        historyList = list.toMutableList()
        notifyDataSetChanged()
    }

    override fun getFilter(): Filter {
        return object : Filter() {
            override fun performFiltering(constraint: CharSequence?): FilterResults {
                // Null or blank input gives the full list. With fullList ["Pulsa", "Token PLN"]
                // and the input "pl", only "Token PLN" remains.
                val query = constraint?.toString()?.trim() ?: ""
                val filtered = if (query.isEmpty()) {
                    fullList
                } else {
                    fullList.filter { it.contains(query, ignoreCase = true) }
                }
                val results = FilterResults()
                results.values = filtered
                results.count = filtered.size
                return results
            }

            @Suppress("UNCHECKED_CAST")
            override fun publishResults(constraint: CharSequence?, results: FilterResults?) {
                // Android's Filter runs performFiltering on a worker thread and this method on the
                // UI thread, where historyList is swapped. A missing result gives an empty list.
                historyList = (results?.values as? List<String>)?.toMutableList() ?: mutableListOf()
                notifyDataSetChanged()
            }
        }
    }
}
