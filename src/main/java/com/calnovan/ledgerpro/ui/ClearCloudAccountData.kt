/*
 * Clears the cloud account data while showing a shared loading flag and label, then shows a toast
 * with the result.
 */
package com.calnovan.ledgerpro.ui

import android.content.Context

import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController

internal suspend fun clearCloudAccountData(
    viewModel: LedgerViewModel,
    context: Context,
    navController: NavHostController,
    loading: MutableState<Boolean>,
    loadingText: MutableState<String>,
    showCloudClearDialog: MutableState<Boolean>
) {
    loading.value = true
    loadingText.value = "正在清空云端数据…"
    val result = viewModel.clearCloudAccountData()
    loading.value = false
    settingsToast(context, result, "云端数据已清除")
    // The dialog closes and the screen pops only on success; on failure both stay as they are.
    if (result.isSuccess) {
        showCloudClearDialog.value = false
        navController.popBackStack()
    }
}
