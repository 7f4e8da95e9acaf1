/*
 * Shows a card with the daily reminder time, but only while the enabled flag is true. Tapping the
 * row opens a 24-hour time picker, and its choice is written back into the shared hour and minute
 * states, which redraws the time.
 */
package com.calnovan.ledgerpro.ui

import android.app.TimePickerDialog
import android.content.Context
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

/** 提醒已开启 → 显示时间选择器 */
internal class ReminderEnabledSection(
    private val reminderEnabled: MutableState<Boolean>,
    private val context: Context,
    private val reminderHour: MutableIntState,
    private val reminderMinute: MutableIntState,
) {
    @Composable
    fun Content() {
        if (reminderEnabled.value) {
            WhiteGlassCard {
                val icon = Icons.Default.Notifications
                // The time is zero-padded to two digits, so hour 7 and minute 5 show as 07:05.
                val time = String.format("%02d:%02d", reminderHour.intValue, reminderMinute.intValue)
                // This is keyed on the holders rather than their values, so one lambda survives
                // time changes and still reads the current values.
                val showPicker = remember(context, reminderHour, reminderMinute) {
                    { showTimePicker(context, reminderHour, reminderMinute) }
                }
                SettingsValueRow(icon, "提醒时间", "设置每天提醒你的时间", time, onClick = showPicker)
            }
        }
    }

    private fun showTimePicker(ctx: Context, hourHolder: MutableIntState, minuteHolder: MutableIntState) {
        // The final true selects 24-hour mode, and the picker opens at the stored time.
        TimePickerDialog(ctx, { _, h, m ->
            hourHolder.intValue = h
            minuteHolder.intValue = m
        }, hourHolder.intValue, minuteHolder.intValue, true).show()
    }
}
