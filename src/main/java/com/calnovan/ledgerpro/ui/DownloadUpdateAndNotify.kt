/*
 * Downloads and installs an app update with AppUpdateInstaller, using the release's URL, the
 * version name and the view model's install id. A loading state is shown while the download runs,
 * then a long toast reports the outcome, and the update dialog closes only on success.
 */
package com.calnovan.ledgerpro.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.calnovan.ledgerpro.model.AppUpdateInfoResponse
import com.calnovan.ledgerpro.util.AppUpdateInstaller

internal suspend fun downloadUpdateAndNotify(
    viewModel: LedgerViewModel,
    context: Context,
    updateInfo: AppUpdateInfoResponse,
    loading: MutableState<Boolean>,
    loadingText: MutableState<String>,
    showUpdateDialog: MutableState<Boolean>
) {
    // Set before the suspending download so the indicator covers its whole duration.
    loading.value = true
    loadingText.value = "正在下载更新安装包…"
    val result = AppUpdateInstaller.downloadAndInstall(
        context = context,
        downloadUrl = updateInfo.downloadUrl,
        versionName = updateInfo.latestVersionName,
        installId = viewModel.getInstallId()
    )
    // Cleared whether the returned Result succeeded or failed.
    loading.value = false
    // On success the installer's message is shown, otherwise the error message.
    val msg = result.getOrElse { it.message ?: "更新失败" }
    Toast.makeText(context, msg, Toast.LENGTH_LONG).show()
    if (result.isSuccess) {
        showUpdateDialog.value = false
    }
}
