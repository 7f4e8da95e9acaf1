/*
 * Renders the preferences card of a settings list, with rows for dark mode, a daily reminder, the
 * reminder time and whether the home balance is shown. Each row reads what it shows from a State
 * passed in. Each change launches a save call on the given scope instead of writing local state,
 * so a row only changes once the saved value flows back through its State. Reminder data is one
 * Pair: the enabled flag, then an (hour, minute) pair.
 */
package com.calnovan.ledgerpro.ui

import android.app.TimePickerDialog
import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DarkMode
import androidx.compose.material.icons.filled.LightMode
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Security
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.calnovan.ledgerpro.model.ThemeMode
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * All the States here are only read; every change goes through a save function that receives
 * viewModel and context.
 */
internal class SettingsHomeAppearanceItem(
    private val scope: CoroutineScope,
    private val viewModel: LedgerViewModel,
    private val context: Context,
    private val reminder: State<Pair<Boolean, Pair<Int, Int>>>,
    private val themeMode: State<ThemeMode>,
    private val showHomeBalance: State<Boolean>
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        AppCard {
            SectionTitle("偏好设置", "主题、提醒和首页隐私都在这里。")
            // The switch reflects the stored mode rather than local state, so it moves only once
            // saveThemeMode's change comes back through themeMode.
            SettingsToggleRow(
                icon = if (themeMode.value == ThemeMode.DARK) Icons.Filled.DarkMode else Icons.Filled.LightMode,
                title = "深色模式",
                subtitle = "切换浅色与深色主题",
                checked = themeMode.value == ThemeMode.DARK
            ) { enabled ->
                scope.launch { saveThemeMode(viewModel, enabled, context) }
            }
            // Unlike the other save calls, saveReminder is also handed the reminder State itself.
            SettingsToggleRow(
                icon = Icons.Filled.Notifications,
                title = "推送通知",
                subtitle = "接收每日记账提醒",
                checked = reminder.value.first
            ) { enabled ->
                scope.launch { saveReminder(viewModel, enabled, context, reminder) }
            }
            // The time row exists only while reminders are on, so turning them off removes it on
            // the next recomposition.
            if (reminder.value.first) {
                val reminderTime = reminder.value.second
                // The value is zero-padded 24-hour text: hour 7 and minute 5 show "07:05",
                // matching the 24-hour picker opened below.
                SettingsValueRow(
                    icon = Icons.Filled.Notifications,
                    title = "提醒时间",
                    subtitle = "设置每日提醒触发时间",
                    value = "%02d:%02d".format(reminderTime.first, reminderTime.second)
                ) {
                    // The picker opens at the reminder time current when it is clicked
                    TimePickerDialog(
                        context,
                        { _, hour, minute ->
                            scope.launch { saveReminderTime(viewModel, hour, minute, context) }
                        },
                        reminder.value.second.first,
                        reminder.value.second.second,
                        true
                    ).show()
                }
            }
            // The switch stays at the stored value until saveHomeBalance's change comes back
            // through showHomeBalance.
            SettingsToggleRow(
                icon = Icons.Filled.Security,
                title = "首页余额显示",
                subtitle = "关闭后首页金额会以 * 号遮挡",
                checked = showHomeBalance.value
            ) { enabled ->
                scope.launch { saveHomeBalance(viewModel, enabled, context) }
            }
        }
    }
}
