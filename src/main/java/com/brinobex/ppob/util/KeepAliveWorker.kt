package com.brinobex.ppob.util

import android.content.Context
import android.util.Log
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.brinobex.ppob.SharedPreferencesUtility
import com.google.firebase.messaging.FirebaseMessaging

/**
 * Runs every 15 minutes (MainActivity schedules it) and keeps the push token fresh: it asks
 * Firebase Messaging for the current token and keeps it under "token_fcm".
 */
class KeepAliveWorker(context: Context, params: WorkerParameters) : Worker(context, params) {
    override fun doWork(): Result {
        try {
            FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
                if (task.isSuccessful && !task.result.isNullOrBlank()) {
                    SharedPreferencesUtility(applicationContext).save("token_fcm", task.result)
                }
            }
        } catch (e: Exception) {
            Log.w("KeepAliveWorker", "Token FCM tidak tersedia: ${e.message}")
        }
        return Result.success()
    }
}
