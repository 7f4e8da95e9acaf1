/*
 * Saves the reminder switch through the view model, then schedules or cancels the system reminder,
 * using the hour and minute held in the reminder state.
 */
package com.calnovan.ledgerpro.ui

import android.content.Context
import androidx.compose.runtime.State
import com.calnovan.ledgerpro.reminder.ReminderScheduler

/**
 * The hour and minute come from reminder.value.second; its first value is not read here.
 */
internal suspend fun saveReminder(model: LedgerViewModel, checked: Boolean, context: Context, reminder: State<Pair<Boolean, Pair<Int, Int>>>) {
    model.setReminder(
        enabled = checked,
        hour = reminder.value.second.first,
        minute = reminder.value.second.second,
        context = context,
    )
    if (checked) {
        ReminderScheduler.schedule(context, reminder.value.second.first, reminder.value.second.second)
    } else {
        ReminderScheduler.cancel(context)
    }
}
