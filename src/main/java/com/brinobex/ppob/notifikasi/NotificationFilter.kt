/*
 * Turns an FCM data map into a one-letter flag followed by the message and broadcasts it through
 * CommonUtilities.displayMessage. Flag b marks type dapatbonus and p marks every other type; for
 * example, dapatbonus with message X sends "bX".
 */
package com.brinobex.ppob.notifikasi

import android.content.Context

object NotificationFilter {
    var flag: String = ""
    private val msg: Array<String?> = arrayOfNulls(3)
    var message1: String? = null

    fun processMyNoti(context: Context?, message: Map<String, String>) {
        flag = ""

        if (message["type"] == "broadcase") {
            message1 = message["message"]
            flag = "p"

        } else if (message["type"] == "dapatbonus") {
            message1 = message["message"]
            flag = "b"
        } else {
            message1 = message["message"]
            flag = "p"

        }
        CommonUtilities.displayMessage(context!!, "$flag$message1")
    }
}
