/*
 * Handles ACTION_SEND_TEST_MESSAGE on the IntentService worker thread by sending a broadcast whose
 * "message" extra is "news".
 */
package com.brinobex.ppob

import android.app.IntentService
import android.content.Intent

class MyIntentService : IntentService("MyIntentService") {

    override fun onHandleIntent(intent: Intent?) {
        intent?.apply {
            when(action){
                ACTION_SEND_TEST_MESSAGE -> {
                    var sendMsg = Intent("com.bantenmedia.amanah.DISPLAY_MESSAGE")
                    sendMsg.putExtra("message", "news")
                    baseContext.sendBroadcast(sendMsg)
                }
            }
        }
    }

    companion object {
        const val ACTION_SEND_TEST_MESSAGE ="ACTION_SEND_TEST_MESSAGE"
        const val EXTRA_MINUTES = "EXTRA_MINUTES"
    }
}
