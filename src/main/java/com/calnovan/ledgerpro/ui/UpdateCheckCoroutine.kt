/*
 * Runs one update check. It sets a loading message, awaits the view model's result, and then
 * either raises the update dialog flag or shows a toast.
 */
package com.calnovan.ledgerpro.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState

internal suspend fun updateCheckCoroutine(
    viewModel: LedgerViewModel,
    loading: MutableState<Boolean>,
    loadingText: MutableState<String>,
    currentVersionCode: Int,
    context: Context,
    showUpdateDialog: MutableState<Boolean>
) {
    loading.value = true
    loadingText.value = "正在检查更新…"
    val result = viewModel.checkAppUpdate()
    // The loading indicator is cleared before any result is reported
    loading.value = false
    // A failure shows the error's message, or a generic failure text when the message is null.
    result.onSuccess { info ->
        val suggestUpdate = info.latestVersionCode > currentVersionCode
        // This uses the same version-code rule as the card summary. For example, latest 12 over
        // current 11 opens the dialog, and equal codes show the up-to-date toast.
        if (suggestUpdate) {
            showUpdateDialog.value = true
        } else {
            Toast.makeText(context, "当前已经是最新版本", Toast.LENGTH_SHORT).show()
        }
    }.onFailure { error ->
        Toast.makeText(
            context,
            error.message ?: "检查更新失败",
            Toast.LENGTH_SHORT
        ).show()
    }
}
