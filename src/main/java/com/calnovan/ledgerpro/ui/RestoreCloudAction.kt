/*
 * Restores the ledger from the cloud snapshot behind a loading overlay, then toasts the outcome.
 */
package com.calnovan.ledgerpro.ui

import android.content.Context
import androidx.compose.runtime.MutableState

internal class RestoreCloudAction(
    private val viewModel: LedgerViewModel,
    private val context: Context,
    private val loading: MutableState<Boolean>,
    private val loadingText: MutableState<String>
) {
suspend operator fun invoke() {
    loading.value = true
    loadingText.value = "正在从云端恢复账本…"
    val result = viewModel.downloadCloudSnapshot(context)
    loading.value = false
    // In the else branch the result is a success, so getOrThrow returns its String as the toast
    // text instead of throwing.
    settingsToast(context, result, if (result.isFailure) "已从云端恢复" else result.getOrThrow())
}
}
