/*
 * Keeps up to ten search terms, newest first, in private shared preferences as one string joined
 * by the delimiter. Adding or removing reads the whole list through getHistory, changes it in
 * memory and writes the joined string back.
 */
package com.brinobex.ppob.util

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit

class SearchHistoryManager(context: Context) {

    private val prefs: SharedPreferences =
        context.getSharedPreferences("search_history_prefs", Context.MODE_PRIVATE)
    private val key = "history_list"
    private val delimiter = "|||"
    private val maxHistorySize = 10

    fun addSearchTerm(term: String) {
        if (term.isBlank()) return

        val currentHistory = getHistory().toMutableList()
        // Moves an existing term to the top, so adding "pulsa" to ["data", "pulsa"] gives
        // ["pulsa", "data"].
        currentHistory.remove(term) // Hapus untuk menaikkan posisi
        currentHistory.add(0, term) // Tambah ke paling atas (terbaru)

        // Batasi maksimal jumlah riwayat
        val truncatedList = if (currentHistory.size > maxHistorySize) {
            // With ten stored, adding a new term makes eleven, and the oldest one at index ten is
            // dropped.
            currentHistory.subList(0, maxHistorySize)
        } else {
            currentHistory
        }

        prefs.edit {
            putString(key, truncatedList.joinToString(delimiter))
        }
    }

    fun removeSearchTerm(term: String) {
        val currentHistory = getHistory().toMutableList()
        currentHistory.remove(term)

        prefs.edit {
            putString(key, currentHistory.joinToString(delimiter))
        }
    }

    fun getHistory(): List<String> {
        val historyString = prefs.getString(key, null)
        // No saved value gives an empty list, and blank pieces from the split are skipped.
        return historyString?.split(delimiter)?.filter { it.isNotBlank() } ?: emptyList()
    }

    fun clearHistory() {
        // Removes every key in this preferences file, not only the history key.
        prefs.edit { clear() }
    }
}
