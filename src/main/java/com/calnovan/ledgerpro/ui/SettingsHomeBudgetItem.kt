/*
 * Renders the budget card, with one row for the monthly total budget and one for the budget alert
 * threshold. Tapping either row only sets its MutableState dialog flag to true. This card never
 * resets those flags.
 */
package com.calnovan.ledgerpro.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Security
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.calnovan.ledgerpro.model.BudgetOverview
import com.calnovan.ledgerpro.util.moneyText

internal class SettingsHomeBudgetItem(
    private val budget: State<BudgetOverview>,
    private val showBudgetDialog: MutableState<Boolean>,
    private val budgetAlertThreshold: State<Double>,
    private val showBudgetAlertDialog: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        AppCard {
            SectionTitle("预算设置", "预算会参与首页结余、统计分析和 AI 洞察。")
            // A null totalBudget shows the unset label and a prompt. A budget of 3000 shows
            // moneyText(3000) in both the subtitle and the value.
            SettingsValueRow(
                icon = Icons.Filled.Security,
                title = "本月总预算",
                subtitle = budget.value.totalBudget?.let { "当前预算 ${moneyText(it)}" } ?: "还没有设置本月总预算",
                value = budget.value.totalBudget?.let { moneyText(it) } ?: "未设置"
            ) { showBudgetDialog.value = true }
            // Only a positive threshold counts as set, so zero or a negative value is displayed as
            // unset.
            val threshold = budgetAlertThreshold.value
            SettingsValueRow(
                icon = Icons.Filled.Notifications,
                title = "预算提醒",
                subtitle = if (threshold > 0) "剩余额度低于 ${moneyText(threshold)} 时提醒" else "还没有设置预算提醒阈值",
                value = if (threshold > 0) moneyText(threshold) else "未设置"
            ) { showBudgetAlertDialog.value = true }
        }
    }
}
