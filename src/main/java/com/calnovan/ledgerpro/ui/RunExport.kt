/*
 * Shows a loading state while the view model exports the ledger to the chosen uri, then reports
 * the result.
 */
package com.calnovan.ledgerpro.ui

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState

internal suspend fun runExport(
    model: LedgerViewModel,
    context: Context,
    uri: Uri,
    loading: MutableState<Boolean>,
    loadingText: MutableState<String>
) {
    loading.value = true
    loadingText.value = "正在导出本地账本…"
    val result = model.exportData(context, uri)
    // Loading is cleared before settingsToast gets the result and its success text.
    loading.value = false
    settingsToast(context, result, "导出成功")
}
