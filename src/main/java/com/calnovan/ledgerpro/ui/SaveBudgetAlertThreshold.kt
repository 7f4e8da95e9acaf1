/*
 * Passes the raw threshold text to the view model unparsed, reports the result, and closes the
 * dialog only on success.
 */
package com.calnovan.ledgerpro.ui

import android.content.Context

import androidx.compose.runtime.MutableState

internal suspend fun saveBudgetAlertThreshold(model: LedgerViewModel, context: Context, budgetAlertInput: MutableState<String>, showBudgetAlertDialog: MutableState<Boolean>) {
    val result = model.setBudgetAlertThreshold(budgetAlertInput.value, context)
    settingsToast(context, result, "预算提醒已更新")
    // On failure the dialog stays open, so the input can be corrected.
    if (result.isSuccess) showBudgetAlertDialog.value = false
}
