package com.brinobex.ppob

import android.app.Application

/**
 * Adds no startup work; onCreate only defers to Application.
 */
class MyApplication : Application() {
    override fun onCreate() {
        super.onCreate()
    }
}
