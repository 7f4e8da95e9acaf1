/*
 * Posts app notifications on one shared channel. Each id gets its own tap intent that opens
 * MainActivity, and posting an id again replaces that notification.
 */
package com.calnovan.ledgerpro.reminder

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.calnovan.ledgerpro.MainActivity

/**
 * Separate ids keep the daily reminder and the budget alert from replacing each other.
 */
internal const val REMINDER_NOTIFICATION_ID = 1001
internal const val BUDGET_NOTIFICATION_ID = 1002
private const val CHANNEL_ID = "ledger_reminder"

/** 发出一条通知（点击打开应用）；未授予通知权限时不发。 */
internal fun postNotification(context: Context, id: Int, title: String, text: String) {
    val manager = NotificationManagerCompat.from(context)
    // With notifications off, including when POST_NOTIFICATIONS is not granted, nothing is posted
    // or queued.
    if (!manager.areNotificationsEnabled()) return
    manager.createNotificationChannel(
        NotificationChannelCompat.Builder(CHANNEL_ID, NotificationManagerCompat.IMPORTANCE_DEFAULT)
            .setName("记账提醒")
            .build()
    )
    // The notification id is the request code, so each id keeps its own PendingIntent;
    // FLAG_IMMUTABLE is required on Android 12 and later.
    val openApp = PendingIntent.getActivity(
        context,
        id,
        Intent(context, MainActivity::class.java),
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
    )
    val notification = NotificationCompat.Builder(context, CHANNEL_ID)
        .setSmallIcon(android.R.drawable.ic_popup_reminder)
        .setContentTitle(title)
        .setContentText(text)
        .setContentIntent(openApp)
        .setAutoCancel(true)
        .build()
    manager.notify(id, notification)
}
