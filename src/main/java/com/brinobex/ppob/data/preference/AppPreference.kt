/*
 * Callers take the one instance from getInstance and read or write values by key; setters use
 * apply, so the next get sees the value at once while the disk write happens later.
 */
package com.brinobex.ppob.data.preference

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

/**
 * The scanner's settings (camera, flash, focus) and its list of scanned codes, in the preference
 * file PrefKey names. A list is kept as a JSON array.
 */
class AppPreference private constructor(context: Context) {
    /**
     * The application context keeps the shared instance from holding on to an Activity.
     */
    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences(PrefKey.APP_PREF_NAME, Context.MODE_PRIVATE)

    fun getBoolean(key: String, defaultValue: Boolean): Boolean = prefs.getBoolean(key, defaultValue)

    fun setBoolean(key: String, value: Boolean) {
        prefs.edit().putBoolean(key, value).apply()
    }

    fun getInteger(key: String, defaultValue: Int): Int = prefs.getInt(key, defaultValue)

    fun setInteger(key: String, value: Int) {
        prefs.edit().putInt(key, value).apply()
    }

    fun getStringArray(key: String): ArrayList<String> {
        // A missing key, or JSON that parses to null, gives an empty list; each call builds a new
        // list, so edits to it persist only via setStringArray.
        val json = prefs.getString(key, null) ?: return ArrayList()
        return Gson().fromJson(json, object : TypeToken<ArrayList<String>>() {}.type) ?: ArrayList()
    }

    fun setStringArray(key: String, values: ArrayList<String>) {
        prefs.edit().putString(key, Gson().toJson(values)).apply()
    }

    companion object {
        private var instance: AppPreference? = null

        fun getInstance(context: Context): AppPreference? {
            if (instance == null) instance = AppPreference(context)
            return instance
        }
    }
}
