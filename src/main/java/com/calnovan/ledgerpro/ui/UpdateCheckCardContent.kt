/*
 * Shows the version update section: a header with the current version name, and a clickable row.
 * The row's subtitle comes from the latest known update info. Clicking the row starts
 * updateCheckCoroutine on the given scope, and that coroutine writes the shared loading and dialog
 * states.
 */
package com.calnovan.ledgerpro.ui

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.SystemUpdate
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.calnovan.ledgerpro.model.AppUpdateInfoResponse
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun ColumnScope.UpdateCheckCardContent(
    currentVersionName: String,
    scope: CoroutineScope,
    viewModel: LedgerViewModel,
    currentVersionCode: Int,
    context: Context,
    appUpdateInfo: State<AppUpdateInfoResponse?>,
    loading: MutableState<Boolean>,
    loadingText: MutableState<String>,
    showUpdateDialog: MutableState<Boolean>,
) {
    SectionTitle(
        title = "版本更新",
        subtitle = "当前版本 $currentVersionName",
    )
    // This composable reads appUpdateInfo.value while it builds the UI, so it redraws whenever
    // that State changes.
    val latestInfo = appUpdateInfo.value
    // The rule compares version codes, not names. A latest code of 12 against a current 11 reports
    // the new version, while 11 or 10 falls to the up-to-date text. A null value shows the check
    // prompt instead.
    val updateSummary = when {
        latestInfo == null -> "检查是否有新的正式版安装包"
        latestInfo.latestVersionCode > currentVersionCode -> "发现新版本 ${latestInfo.latestVersionName}"
        else -> "当前已经是最新版本"
    }
    SettingsDetailRow(
        title = "检查更新",
        subtitle = updateSummary,
        icon = Icons.Default.SystemUpdate,
        onClick = {
            scope.launch {
                // The click handler only launches a coroutine, because the check suspends and
                // cannot run inside the callback itself.
                updateCheckCoroutine(
                    viewModel,
                    loading,
                    loadingText,
                    currentVersionCode,
                    context,
                    showUpdateDialog
                )
            }
        },
    )
}
