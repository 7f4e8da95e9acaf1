/*
 * Shows the budget text field only while budgetEnabled is true, and each edit writes straight back
 * into budgetInput, which the caller owns.
 */
package com.calnovan.ledgerpro.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * 首启引导：预算输入（仅在用户选择「需要」设置预算时显示）。
 */
@Composable
internal fun OnboardingBudgetInput(
    budgetInput: MutableState<String>,
    budgetEnabled: MutableState<Boolean>,
) {
    if (budgetEnabled.value) {
        WhiteOutlineInput(
            placeholder = "输入你的本月预算",
            value = budgetInput.value,
            onValueChange = { budgetInput.value = it },
        )
    }
}
