package com.brinobex.ppob

import android.content.Context
import android.content.SharedPreferences

/**
 * The member's session and cached data, on a private preferences file of its own. A key that was
 * never saved reads as null (String) or 0 (Int).
 */
class SharedPreferencesUtility(context: Context) {
    private val prefs: SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun save(key: String, value: String?) {
        prefs.edit().putString(key, value).apply()
    }

    fun save(key: String, value: Int) {
        prefs.edit().putInt(key, value).apply()
    }

    fun getValueString(key: String): String? = prefs.getString(key, null)

    fun getValueInt(key: String): Int = prefs.getInt(key, 0)

    // commit, not apply: callers save new values right after clearing.
    fun clearSharedPreference() {
        prefs.edit().clear().commit()
    }

    companion object {
        private const val PREFS_NAME = "ppob_session"
    }
}
