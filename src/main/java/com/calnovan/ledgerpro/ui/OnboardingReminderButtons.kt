/*
 * Renders one row of two equal-width buttons whose labels and actions depend on reminderEnabled.
 * The 需要 button only flips that flag, which recomposes this into the other row. The other buttons
 * launch a step object on the given scope and pass it the same view model, context, hour, minute
 * and page state. None of them sets page here; it is handed to the step.
 */
package com.calnovan.ledgerpro.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * 首启引导：提醒选项按钮行。
 * 未开启提醒时显示「不需要 / 需要」：需要→开启提醒。
 * 已开启提醒时显示「不需要 / 保存并继续」：不需要→先关闭提醒再继续。
 */
@Composable
internal fun OnboardingReminderButtons(
    reminderEnabled: MutableState<Boolean>,
    scope: CoroutineScope,
    viewModel: LedgerViewModel,
    reminderHour: MutableIntState,
    reminderMinute: MutableIntState,
    context: Context,
    page: MutableState<OnboardingPage>,
) {
    // Reading reminderEnabled.value here subscribes this composable to the flag, so the row swaps
    // as soon as any button writes it.
    if (reminderEnabled.value) {
        // 已开启提醒：不需要 / 保存并继续
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Weight 1f on both buttons splits the width left after the 12dp gap evenly between
            // them.
            SecondaryStageButton(
                text = "不需要",
                modifier = Modifier.weight(1f),
                onClick = {
                    reminderEnabled.value = false
                    scope.launch {
                        // The switch is turned off before launching, so the row falls back to 不需要
                        // / 需要 at once, even before DisableReminderStep finishes.
                        DisableReminderStep(viewModel, context, reminderHour, reminderMinute, page).execute()
                    }
                },
            )
            PrimaryStageButton(
                text = "保存并继续",
                modifier = Modifier.weight(1f),
                onClick = {
                    scope.launch {
                        // reminderEnabled stays true here; EnableReminderStep gets the chosen hour and
                        // minute and the page state.
                        EnableReminderStep(viewModel, context, reminderHour, reminderMinute, page).execute()
                    }
                },
            )
        }
    } else {
        // 未开启提醒：不需要 / 需要
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Unlike the 不需要 button in the enabled row, this one leaves reminderEnabled alone,
            // because it is already false.
            SecondaryStageButton(
                text = "不需要",
                modifier = Modifier.weight(1f),
                onClick = {
                    scope.launch {
                        // Each tap launches a new coroutine, so two quick taps can run two
                        // SkipReminderStep executions.
                        SkipReminderStep(viewModel, context, reminderHour, reminderMinute, page).execute()
                    }
                },
            )
            // No coroutine is launched and no step runs. The choice between enabling and disabling
            // is made later, by a button in the other row.
            PrimaryStageButton(
                text = "需要",
                modifier = Modifier.weight(1f),
                onClick = { reminderEnabled.value = true },
            )
        }
    }
}
