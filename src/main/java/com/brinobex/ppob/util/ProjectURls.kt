package com.brinobex.ppob.util

import android.content.Context
import android.content.SharedPreferences

/**
 * Reaches the app's preference files where no Context is at hand. MyApplication hands it the
 * application context at start.
 */
object ProjectURls {
    private lateinit var appContext: Context

    fun init(context: Context) {
        appContext = context.applicationContext
    }

    fun getSharedPreferences(name: String, mode: Int): SharedPreferences =
        appContext.getSharedPreferences(name, mode)
}
