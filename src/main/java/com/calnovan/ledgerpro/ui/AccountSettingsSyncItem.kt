/*
 * Renders the sync card of a lazy settings list. Tapping upload launches a coroutine in the given
 * scope that raises the shared loading flag with a message, awaits the view model's upload, clears
 * the flag and shows a toast built from the returned Result. Tapping restore only sets the shared
 * showRestoreDialog flag.
 */
package com.calnovan.ledgerpro.ui

import android.content.Context

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CloudUpload
import androidx.compose.material.icons.filled.Sync
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun LazyItemScope.AccountSettingsSyncItem(
    scope: CoroutineScope,
    viewModel: LedgerViewModel,
    context: Context,
    loading: MutableState<Boolean>,
    loadingText: MutableState<String>,
    showRestoreDialog: MutableState<Boolean>,
) {
    AppCard {
        SectionTitle("同步", "你可以手动把本地内容上传，或从云端恢复到本地。")
        SettingsDetailRow(
            title = "手动上传",
            subtitle = "将当前本地账本、预算和提醒同步到云端。",
            icon = Icons.Default.CloudUpload,
        ) {
            scope.launch {
                // Both loading values are set before the suspending call, so the shared loading
                // state shows this message for as long as the upload is suspended.
                loading.value = true
                loadingText.value = "正在上传账本到云端…"
                val result = viewModel.uploadCloudSnapshot(context)
                loading.value = false
                settingsToast(context, result, result.getOrDefault("已上传到云端"))
            }
        }
        SettingsDetailRow(
            title = "云端恢复",
            subtitle = "将当前账户在云端保存的内容恢复到本地。",
            icon = Icons.Default.Sync,
        ) { showRestoreDialog.value = true }
    }
}
