/*
 * Passes the raw budget text to the view model unparsed, reports the result, and closes the dialog
 * only on success.
 */
package com.calnovan.ledgerpro.ui

import android.content.Context

import androidx.compose.runtime.MutableState

internal suspend fun saveTotalBudget(model: LedgerViewModel, context: Context, totalBudgetInput: MutableState<String>, showBudgetDialog: MutableState<Boolean>) {
    val result = model.setTotalBudget(totalBudgetInput.value, context)
    settingsToast(context, result, "预算已更新")
    // On failure the dialog stays open for correction.
    if (result.isSuccess) showBudgetDialog.value = false
}
