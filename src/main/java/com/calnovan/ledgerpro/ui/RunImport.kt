/*
 * Shows a loading state while the view model restores the ledger from the chosen uri, then reports
 * the result.
 */
package com.calnovan.ledgerpro.ui

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState

internal suspend fun runImport(
    model: LedgerViewModel,
    context: Context,
    uri: Uri,
    loading: MutableState<Boolean>,
    loadingText: MutableState<String>
) {
    loading.value = true
    loadingText.value = "正在恢复本地账本…"
    val result = model.importData(context, uri)
    // Loading is cleared before settingsToast gets the result and its success text.
    loading.value = false
    settingsToast(context, result, "导入成功")
}
