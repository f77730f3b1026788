/*
 * Background service that reacts when the user removes the app's task. If app locking was enabled,
 * it flags the app as locked for the next launch, then stops itself. Binding is not supported.
 */
package com.brinobex.ppob

import android.app.Service
import android.content.Intent
import android.os.IBinder

class AppKilledService : Service(){

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    override fun onTaskRemoved(rootIntent: Intent?) {

        super.onTaskRemoved(rootIntent)

        val utility = SharedPreferencesUtility(applicationContext)
        // Only the exact value "yes" sets the lock flag. Any other value leaves status_lock_app as
        // it was.
        if (utility.getValueString("set_status_lock_app").equals("yes")){
            utility.save("status_lock_app", "yes")
        }

        stopSelf()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The system will not recreate this service after killing it.
        return START_NOT_STICKY
    }
}
