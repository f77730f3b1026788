/*
 * The first get for a path reads the font from assets; later calls with that path return the same
 * Typeface.
 */
package com.brinobex.ppob.customfonts

import android.content.Context
import android.graphics.Typeface

/**
 * Typefaces from assets/fonts, each loaded once.
 */
internal object FontCache {
    private val cache = HashMap<String, Typeface>()

    fun get(context: Context, path: String): Typeface =
        cache.getOrPut(path) { Typeface.createFromAsset(context.assets, path) }
}
