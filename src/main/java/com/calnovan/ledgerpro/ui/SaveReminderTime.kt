/*
 * Saves a picked time as an enabled reminder through the view model, then schedules the reminder
 * for that hour and minute.
 */
package com.calnovan.ledgerpro.ui

import android.content.Context
import com.calnovan.ledgerpro.reminder.ReminderScheduler

internal suspend fun saveReminderTime(model: LedgerViewModel, hour: Int, minute: Int, context: Context) {
    model.setReminder(
        enabled = true,
        hour = hour,
        minute = minute,
        context = context,
    )
    ReminderScheduler.schedule(context, hour, minute)
}
