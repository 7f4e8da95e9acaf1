/*
 * Moves onboarding to the STORAGE page unless a non-blank budget fails to save. A blank or
 * whitespace-only input skips saving entirely.
 */
package com.calnovan.ledgerpro.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState

/**
 * 首启引导：保存预算后继续下一步。
 *
 * - 预算输入为空 → 直接进入存储权限页
 * - 保存失败 → Toast 提示错误，停留当前页
 * - 保存成功 → 进入存储权限页
 */
internal suspend fun saveBudgetAndContinue(
    viewModel: LedgerViewModel,
    context: Context,
    budgetInput: MutableState<String>,
    page: MutableState<OnboardingPage>,
) {
    if (budgetInput.value.isBlank()) {
        page.value = OnboardingPage.STORAGE
        return
    }
    viewModel.setTotalBudget(budgetInput.value, context).onFailure {
        Toast.makeText(
            context,
            it.message ?: "预算格式错误",
            Toast.LENGTH_LONG,
        ).show()
        // This return leaves saveBudgetAndContinue from inside the lambda, which works because
        // onFailure is inline. The page stays unchanged.
        return
    }
    page.value = OnboardingPage.STORAGE
}
