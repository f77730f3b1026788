package com.brinobex.ppob

import android.app.IntentService
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Build
import android.os.Bundle

import androidx.core.app.NotificationCompat

import java.util.Calendar

/**
 * When this service gets ACTION_SEND_TEST_MESSAGE on its worker thread, it posts a notification.
 * The title is the stored "nama_perusahaan" and the text greets the stored "fullname". Tapping the
 * notification opens MainActivity with a "fromnotif" extra and removes it. The handler then clears
 * the current alarm through MyAlarmManager and sets a new one 1440 minutes ahead, so each
 * delivered intent both notifies and books the next one.
 */
class MyIntentServiceNotifBar : IntentService("MyIntentService") {

    override fun onHandleIntent(intent: Intent?) {
        intent?.apply {
            when(action){
                ACTION_SEND_TEST_MESSAGE -> {
                    val mNotificationManager: NotificationManager =
                        getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

                    // Channels exist only from Android O on. Calling this again with the same ID
                    // keeps the existing channel rather than making a second one.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        val importance = NotificationManager.IMPORTANCE_DEFAULT
                        val mChannel = NotificationChannel("channel_androidnotif_active_app_bmp","Android Notif Channel APP BMedia",importance)
                        mNotificationManager.createNotificationChannel(mChannel)
                    }

                    val resultIntent = Intent(baseContext, MainActivity::class.java);
                    val bundle = Bundle()
                    bundle.putString("fromnotif", "notif")
                    resultIntent.putExtras(bundle)
                    // Request code 0 and FLAG_UPDATE_CURRENT make each run reuse one PendingIntent
                    // and replace its extras.
                    val resultPendingIntent = PendingIntent.getActivity(
                        baseContext, 0, resultIntent,

                        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
                    );

                    val mBuilder =
                        NotificationCompat.Builder(baseContext,"channel_androidnotif_active_app_bmp");
                    mBuilder.setContentIntent(resultPendingIntent)
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setLargeIcon(
                            BitmapFactory.decodeResource(
                                resources,
                                R.mipmap.ic_launcher
                            )
                        )
                        .setTicker("notif starting")
                        .setAutoCancel(true)
                        .setDefaults(Notification.DEFAULT_SOUND);
                    mBuilder.setContentTitle(
                        SharedPreferencesUtility(baseContext).getValueString("nama_perusahaan")
                    );
                    mBuilder.setContentText("Hi ${SharedPreferencesUtility(baseContext).getValueString("fullname")}, Ayo tingkatkan lagi transaksi Anda.");

                    val notificationManager : NotificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager;
                    // A fixed ID means each new reminder replaces the previous one in the
                    // notification shade instead of stacking.
                    notificationManager.notify(25987000, mBuilder.build())

                    MyAlarmManager.cancelAlarm(baseContext)

                    // schedule the next reminder 1440 minutes (one day) from now
                    val calendar = Calendar.getInstance()
                    // For example, a run at 08:00 books the next reminder for 08:00 the following
                    // day.
                    calendar.add(Calendar.MINUTE, 1440)
                    // The old alarm was cleared just above, so only this new one stays pending.
                    MyAlarmManager.setAlarmNotifBar(baseContext, calendar.timeInMillis, 1440)
                }
            }
        }
    }

    companion object {
        const val ACTION_SEND_TEST_MESSAGE ="ACTION_SEND_TEST_MESSAGE"
        const val EXTRA_MINUTES = "EXTRA_MINUTES"
    }
}
