/*
 * Posts the daily reminder whenever the alarm set by ReminderScheduler fires; through
 * postNotification, so nothing shows while notifications are off.
 */
package com.calnovan.ledgerpro.reminder

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** 每日提醒闹钟到点时发出记账通知。 */
class ReminderReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        postNotification(context, REMINDER_NOTIFICATION_ID, "记得记账", "今天的收支记了吗？")
    }
}
