package com.brinobex.ppob.notifikasi

import android.content.Context
import android.content.Intent
import android.util.Log

/**
 * Holds the broadcast action and extra key that tie push handling to the screens that show
 * messages.
 */
object CommonUtilities {

    // Tag used on log messages.
    const val TAG = "FCM"
    const val MSG = "Msg"

    // Intent used to display a message in the screen.
    const val DISPLAY_MESSAGE_ACTION =
            "com.bantenmedia.amanah.DISPLAY_MESSAGE"


    // Intent's extra that contains the message to be displayed.
    const val EXTRA_MESSAGE = "message"

    /**
     * Notifies UI to display a message.
     *
     * @param context application's context.
     * @param message message to be displayed.
     */
    fun displayMessage(context: Context, message: String) {
        Log.e("DISPLAY MESSAGE", "   $message")
        // Receivers registered for DISPLAY_MESSAGE_ACTION read the text from EXTRA_MESSAGE.
        val intent = Intent(DISPLAY_MESSAGE_ACTION)
        intent.putExtra(EXTRA_MESSAGE, message)
        context.sendBroadcast(intent)


    }
}
