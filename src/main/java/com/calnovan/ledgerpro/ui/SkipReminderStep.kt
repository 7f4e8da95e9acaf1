/*
 * Skips the reminder during onboarding: it saves the disabled flag with the current hour and
 * minute, cancels any scheduled reminder, then goes to the budget page.
 */
package com.calnovan.ledgerpro.ui

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.calnovan.ledgerpro.reminder.ReminderScheduler

internal class SkipReminderStep(
    private val viewModel: LedgerViewModel,
    private val context: Context,
    private val reminderHour: MutableIntState,
    private val reminderMinute: MutableIntState,
    private val page: MutableState<OnboardingPage>,
) {
    /** 跳过 — 不提醒 */
    suspend fun execute() {
        viewModel.setReminder(false, reminderHour.intValue, reminderMinute.intValue, context)
        ReminderScheduler.cancel(context)
        // The page changes only after the save and the cancel both complete without throwing.
        page.value = OnboardingPage.BUDGET
    }
}
