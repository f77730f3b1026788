package com.brinobex.ppob.app

import android.content.Context
import com.android.volley.RequestQueue
import com.android.volley.toolbox.Volley

/**
 * The one request queue that the loaders of this package share for the life of the app: built on
 * the application context the first time it is asked for, and never stopped.
 */
object SharedRequestQueue {
    private var queue: RequestQueue? = null

    @Synchronized
    fun get(context: Context): RequestQueue =
        queue ?: Volley.newRequestQueue(context.applicationContext).also { queue = it }
}
