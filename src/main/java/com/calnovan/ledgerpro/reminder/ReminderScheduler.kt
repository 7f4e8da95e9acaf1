/*
 * Sets and removes the daily reminder alarm. schedule finds the next occurrence of the chosen time
 * and sets a repeating wake-up alarm one day apart. schedule and cancel build the same broadcast
 * PendingIntent, which lets cancel match the alarm.
 */
package com.calnovan.ledgerpro.reminder

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import java.util.Calendar

/** 每日记账提醒：按所选时间设置每天重复的闹钟，由 [ReminderReceiver] 发出通知。 */
object ReminderScheduler {
    fun schedule(context: Context, hour: Int, minute: Int) {
        val next = Calendar.getInstance().apply {
            set(Calendar.HOUR_OF_DAY, hour)
            set(Calendar.MINUTE, minute)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
            // A time at or before now moves to tomorrow: at 21:30, asking for 20:00 gives 20:00
            // the next day.
            if (timeInMillis <= System.currentTimeMillis()) add(Calendar.DAY_OF_MONTH, 1)
        }
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, next.timeInMillis, AlarmManager.INTERVAL_DAY, pendingIntent(context))
    }

    fun cancel(context: Context) {
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        alarmManager.cancel(pendingIntent(context))
    }

    /**
     * Request code 0 and the same receiver intent on every call make a new schedule replace any
     * earlier alarm rather than add a second one.
     */
    private fun pendingIntent(context: Context): PendingIntent = PendingIntent.getBroadcast(
        context,
        0,
        Intent(context, ReminderReceiver::class.java),
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
    )
}
