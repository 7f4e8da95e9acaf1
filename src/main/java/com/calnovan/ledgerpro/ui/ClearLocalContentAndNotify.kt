/*
 * Clears all local content through the view model, reports the result with settingsToast, and
 * closes the clear dialog only on success.
 */
package com.calnovan.ledgerpro.ui

import android.content.Context
import androidx.compose.runtime.MutableState

internal suspend fun clearLocalContentAndNotify(
    viewModel: LedgerViewModel,
    context: Context,
    showClearDialog: MutableState<Boolean>
) {
    val result = viewModel.clearAllLocalContent()
    context.settingsToast(result, "本地内容已清除")
    // On failure the dialog stays open.
    if (result.isSuccess) {
        showClearDialog.value = false
    }
}
