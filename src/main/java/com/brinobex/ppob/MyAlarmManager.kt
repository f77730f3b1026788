/*
 * Schedules one-shot wake-up alarms that start one of two services, passing the minutes value as
 * an extra. It can also cancel the last alarm scheduled. Both setters build intents with request
 * code 0 and the same action, but each targets a different service class. The single pendingIntent
 * field keeps only the most recent one, so cancelAlarm only affects the alarm set by the latest
 * call in this process.
 */
package com.brinobex.ppob

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent

object MyAlarmManager {
    /**
     * Stays null until a set call runs, and lives only in memory, so after a process restart
     * cancelAlarm does nothing.
     */
    private var pendingIntent: PendingIntent? = null

    fun setAlarm(context: Context, alarmTime: Long, minutes: Int) {
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val intent = Intent(context, MyIntentService::class.java).apply {
            action = "ACTION_SEND_TEST_MESSAGE"
            putExtra("EXTRA_MINUTES", minutes)
        }
        pendingIntent = PendingIntent.getService(
            context, 0, intent,
            PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_MUTABLE
        )
        // RTC_WAKEUP reads alarmTime as wall-clock epoch milliseconds and wakes the device when
        // the alarm fires.
        alarmManager.set(AlarmManager.RTC_WAKEUP, alarmTime, pendingIntent!!)
    }

    fun setAlarmNotifBar(context: Context, alarmTime: Long, minutes: Int) {
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val intent = Intent(context, MyIntentServiceNotifBar::class.java).apply {
            action = "ACTION_SEND_TEST_MESSAGE"
            putExtra("EXTRA_MINUTES", minutes)
        }
        pendingIntent = PendingIntent.getService(
            context, 0, intent,
            PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_MUTABLE
        )
        alarmManager.set(AlarmManager.RTC_WAKEUP, alarmTime, pendingIntent!!)
    }

    fun cancelAlarm(context: Context) {
        pendingIntent?.let {
            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            alarmManager.cancel(it)
        }
    }
}
