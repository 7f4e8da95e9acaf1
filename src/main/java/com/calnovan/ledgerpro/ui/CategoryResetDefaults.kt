/*
 * Resets categories to defaults through the view model, reports the result with settingsToast, and
 * closes the reset dialog only on success.
 */
package com.calnovan.ledgerpro.ui

import android.content.Context
import androidx.compose.runtime.MutableState

internal suspend fun resetCategoriesAndNotify(
    viewModel: LedgerViewModel,
    context: Context,
    showResetDefaultsDialog: MutableState<Boolean>
) {
    val result = viewModel.resetCategoriesToDefaults()
    context.settingsToast(result, "分类已恢复默认")
    // On failure the dialog stays open.
    if (result.isSuccess) {
        showResetDefaultsDialog.value = false
    }
}
