/*
 * Receives Firebase Cloud Messaging messages and turns each one into spoken text, a system
 * notification and an in-app broadcast. onMessageReceived reads the data map and hands any
 * pesan_suara text to VoiceAssistant. It then picks a posting method by the type key:
 * showNotifBonus for bonuses, showNotifTrx for the six transaction types, or showNotif for
 * everything else. Each posting method creates its channel, builds a PendingIntent to a screen
 * chosen by type, and posts under an ID from the shared NotificationID counter. Once posting
 * returns, NotificationFilter.processMyNoti relays the same data map as a local broadcast.
 */
package com.brinobex.ppob.notifikasi

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.speech.tts.TextToSpeech

import androidx.core.app.NotificationCompat

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.brinobex.ppob.HotspotActivity
import com.brinobex.ppob.MainActivity
import com.brinobex.ppob.MainInbox
import com.brinobex.ppob.R
import com.brinobex.ppob.ppob.HistoriDeposit
import com.brinobex.ppob.ppob.HistoriTransaksiBank
import com.brinobex.ppob.ppob.HistoriTransaksiPasca
import com.brinobex.ppob.ppob.HistoriTransaksiPrepaid
import com.brinobex.ppob.ppob.HistoriTransferDeposit
import com.brinobex.ppob.util.VoiceAssistant

import java.util.concurrent.atomic.AtomicInteger

class MyFirebaseMessagingService : FirebaseMessagingService() {

    private var tts: TextToSpeech? = null

    /**
     * Process-wide counter for notification IDs and request codes. It starts at 0, so the first ID
     * handed out is 1. It starts again from 0 when the process restarts, so a new notification can
     * reuse the ID of one still on screen and replace it.
     */
    object NotificationID {
        private val idCounter = AtomicInteger(0)
        /**
         * incrementAndGet keeps the IDs distinct even when called from several threads at once.
         * For example, two calls starting from 0 return 1 and 2.
         */
        fun getID(): Int {
            return idCounter.incrementAndGet()
        }
    }

    /**
     * Runs once per incoming message. data is never null but may be empty. notification is null
     * for data-only messages, and only the inbox branch reads it.
     */
    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)

        val notification     = remoteMessage.notification
        val data = remoteMessage.data

        // =========================
        // Voice Notification
        // =========================
        if (data.containsKey("pesan_suara")) {
            // A missing or empty pesan_suara is skipped, so only non-empty text is spoken, and the
            // speaking starts before any notification is posted.
            val pesanSuara = data["pesan_suara"]
            if (!pesanSuara.isNullOrEmpty()) {
                bunyikanSuara(pesanSuara)
            }
        }

        // "type" picks the notification kind, and a missing or unknown type falls to the inbox
        // notification. Every typed branch needs "title" and "message" in the data. If either is
        // missing, !! throws and processMyNoti below is never reached. The inbox branch falls back
        // to the notification payload and posts nothing if either is still missing.
        if(data["type"] == "dapatbonus"){
            val title    = data.get("title")
            val message  = data.get("message")
            showNotifBonus(title!!,message!!)
        }else if(data["type"] == "prepaid"){
            // The type string is passed on unchanged, and showNotifTrx uses it again to name the
            // channel and pick the screen.
            val title    = data.get("title")
            val message  = data.get("message")
            showNotifTrx(title!!,message!!,"prepaid")
        }else if(data["type"] == "postpaid"){
            val title    = data.get("title")
            val message  = data.get("message")
            showNotifTrx(title!!,message!!,"postpaid")
        }else if(data["type"] == "bank"){
            val title    = data.get("title")
            val message  = data.get("message")
            showNotifTrx(title!!,message!!,"bank")
        }  else if(data["type"] == "topup_deposit"){
            val title    = data.get("title")
            val message  = data.get("message")
            showNotifTrx(title!!,message!!,"topup_deposit")
        }else if(data["type"] == "paket_join"){
            val title    = data.get("title")
            val message  = data.get("message")
            showNotifTrx(title!!,message!!,"paket_join")
        }else if(data["type"] == "transfer_deposit"){
            val title    = data.get("title")
            val message  = data.get("message")
            showNotifTrx(title!!,message!!,"transfer_deposit")
        } else {
            // Data values take precedence over the notification payload. For example, a data title
            // "A" with a notification title "B" shows "A".
            val title    = data.get("title") ?: notification?.title
            val message  = data.get("message") ?: notification?.body
            if (title != null && message != null) showNotif(title, message)
        }
        // Reached after every branch that did not throw, so the broadcast goes out for every
        // message type, including ones for which no notification was posted.
        NotificationFilter.processMyNoti(applicationContext, data)
    }
    private fun bunyikanSuara(pesan: String) {
        VoiceAssistant.speak(applicationContext, pesan)

    }

    /**
     * Posts a transaction notification. type becomes part of the channel ID, which gives one
     * channel per type such as channel_androidnotif_trx_prepaid. It also chooses the screen the
     * tap opens; paket_join opens MainActivity rather than a history screen.
     */
    private fun showNotifTrx(title: String, message: String, type: String) {
        val ID_CHANNEL = "channel_androidnotif_trx_$type"
        val notificationManager = applicationContext.getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel that already exists keeps the importance from the first creation,
            // so repeating this call on every message does not reset the user's settings.
            notificationManager.createNotificationChannel(NotificationChannel(ID_CHANNEL, "Android Notif Trx $type", NotificationManager.IMPORTANCE_HIGH))
        }

        // Only the six types dispatched from onMessageReceived reach this method, and each of them
        // maps to a target class here.
        val intent = when (type) {
            "prepaid" -> Intent(this, HistoriTransaksiPrepaid::class.java)
            "postpaid" -> Intent(this, HistoriTransaksiPasca::class.java)
            "bank" -> Intent(this, HistoriTransaksiBank::class.java)
            "topup_deposit" -> Intent(this, HistoriDeposit::class.java)
            "paket_join" -> Intent(this, MainActivity::class.java)
            "transfer_deposit" -> Intent(this, HistoriTransferDeposit::class.java)
            else -> null
        }
        val bundle = Bundle()

// Add a string to the bundle
        bundle.putString("click", "from_notif");
        // For type prepaid the title bar extra reads "History transaksi prepaid".
        bundle.putString("titlebar", "History transaksi " +  type );
        intent!!.putExtras(bundle);
        // With request code 0 and the same target class, every notification of one type shares a
        // single PendingIntent. FLAG_UPDATE_CURRENT replaces its extras with the latest ones,
        // which are the same for every notification of that type.
        val i = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        val notification: NotificationCompat.Builder
        // On Android O and later the channel's settings take the place of the vibration, lights
        // and sound set here, so these only apply on older versions.
        notification = NotificationCompat.Builder(this, ID_CHANNEL)
            .setContentIntent(i)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setLargeIcon(BitmapFactory.decodeResource(this.resources, R.mipmap.ic_launcher))
            .setTicker("notif starting")
            .setAutoCancel(true)
            .setVibrate(longArrayOf(1000, 1000, 1000, 1000, 1000))
            .setLights(Color.RED, 3000, 3000)
            .setDefaults(Notification.DEFAULT_SOUND)
            .setContentTitle(title)
            .setContentText(message)


        (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).notify(NotificationID.getID(), notification.build())
    }
    /**
     * Posts the default inbox notification, which opens MainInbox with the extra fromnotif=notif.
     * Both SDK branches build the same notification. The channel is created only on O and later,
     * and older versions ignore the channel ID given to the builder.
     */
    private fun showNotif(title: String, message: String) {

        val ID_CHANNEL    = "channel_androidnotif"
        val notificationManager = applicationContext.getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(NotificationChannel(ID_CHANNEL, "Android Notif Channel", NotificationManager.IMPORTANCE_HIGH));
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            val intent = Intent(this, MainInbox::class.java)
            val bundle = Bundle()
            bundle.putString("fromnotif", "notif")
            intent!!.putExtras(bundle)
            // Request code 0 makes all inbox notifications share one PendingIntent. Every one
            // carries the same extras, so tapping any of them opens MainInbox the same way.
            val i = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
            val notification = NotificationCompat.Builder(this, ID_CHANNEL)
                .setContentIntent(i)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setLargeIcon(BitmapFactory.decodeResource(this.resources, R.mipmap.ic_launcher))
                .setTicker("notif starting")
                .setAutoCancel(true)
                .setVibrate(longArrayOf(1000, 1000, 1000, 1000, 1000))
                .setLights(Color.RED, 3000, 3000)
                .setDefaults(Notification.DEFAULT_SOUND)
                .setContentTitle(title)
                .setContentText(message)
            (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).notify(NotificationID.getID(), notification.build())
        } else {

            val intent = Intent(this, MainInbox::class.java)
            val bundle = Bundle()
            bundle.putString("fromnotif", "notif");
            intent!!.putExtras(bundle);
            val i = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
            val notification = NotificationCompat.Builder(this, ID_CHANNEL)
                .setContentIntent(i)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setLargeIcon(BitmapFactory.decodeResource(this.resources, R.mipmap.ic_launcher))
                .setTicker("notif starting")
                .setAutoCancel(true)
                .setVibrate(longArrayOf(1000, 1000, 1000, 1000, 1000))
                .setLights(Color.RED, 3000, 3000)
                .setDefaults(Notification.DEFAULT_SOUND)
                .setContentTitle(title)
                .setContentText(message)
            (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).notify(NotificationID.getID(), notification.build())
        }
    }
    /**
     * Posts a bonus notification that opens HotspotActivity, passing click=from_notif,
     * action=notif_bonus and the message text as extras.
     */
    private    fun showNotifBonus(title: String, message: String) {

        val ID_CHANNEL    = "channel_androidnotif_bonus"
        val notificationManager = applicationContext.getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(NotificationChannel(ID_CHANNEL, "Android Notif Bonus", NotificationManager.IMPORTANCE_HIGH));
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            val intent = Intent(this, HotspotActivity::class.java)
            val bundle = Bundle()
            bundle.putString("click", "from_notif");
            bundle.putString("action", "notif_bonus");
            bundle.putString("message", message);
            intent!!.putExtras(bundle);
            // Each bonus notification gets its own request code, so its PendingIntent keeps the
            // message it was posted with.
            val i = PendingIntent.getActivity(this, NotificationID.getID(), intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
            // getID is called twice per bonus notification: once for the request code and once for
            // the notification ID. For example, with the counter at 4 the request code is 5 and
            // the ID is 6.
            val notification = NotificationCompat.Builder(this, ID_CHANNEL)
                .setContentIntent(i)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setLargeIcon(BitmapFactory.decodeResource(this.resources, R.mipmap.ic_launcher))
                .setTicker("notif starting")
                .setAutoCancel(true)
                .setVibrate(longArrayOf(1000, 1000, 1000, 1000, 1000))
                .setLights(Color.RED, 3000, 3000)
                .setDefaults(Notification.DEFAULT_SOUND)
                .setContentTitle(title)
                .setContentText(message)
            (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).notify(NotificationID.getID(), notification.build())
        } else {

            val intent = Intent(this, HotspotActivity::class.java)
            val bundle = Bundle()
            bundle.putString("click", "from_notif")
            bundle.putString("action", "notif_bonus")
            bundle.putString("message", message)
            intent!!.putExtras(bundle);
            val i = PendingIntent.getActivity(this, NotificationID.getID(), intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
            val notification = NotificationCompat.Builder(this, ID_CHANNEL)
                .setContentIntent(i)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setLargeIcon(BitmapFactory.decodeResource(this.resources, R.mipmap.ic_launcher))
                .setTicker("notif starting")
                .setAutoCancel(true)
                .setVibrate(longArrayOf(1000, 1000, 1000, 1000, 1000))
                .setLights(Color.RED, 3000, 3000)
                .setDefaults(Notification.DEFAULT_SOUND)
                .setContentTitle(title)
                .setContentText(message)
            (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).notify(NotificationID.getID(), notification.build())
        }
    }

}
