/*
 * Turns the reminder on during onboarding: it saves the enabled flag with the chosen hour and
 * minute, schedules the reminder for that time, then moves on to the budget page.
 */
package com.calnovan.ledgerpro.ui

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.calnovan.ledgerpro.reminder.ReminderScheduler

internal class EnableReminderStep(
    private val viewModel: LedgerViewModel,
    private val context: Context,
    private val reminderHour: MutableIntState,
    private val reminderMinute: MutableIntState,
    private val page: MutableState<OnboardingPage>,
) {
    /** 开启提醒 */
    suspend fun execute() {
        viewModel.setReminder(true, reminderHour.intValue, reminderMinute.intValue, context)
        ReminderScheduler.schedule(context, reminderHour.intValue, reminderMinute.intValue)
        // This runs only once both the save and the schedule finish without throwing.
        page.value = OnboardingPage.BUDGET
    }
}
