/*
 * Turns a picked image Uri into a square, compressed data URL and sends it as the new avatar, with
 * loading text during the upload and a toast for the result.
 */
package com.calnovan.ledgerpro.ui

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.calnovan.ledgerpro.util.ImageSyncCodec

internal class AvatarUploadAction(
    private val context: Context,
    private val uri: Uri,
    private val viewModel: LedgerViewModel,
    private val loading: MutableState<Boolean>,
    private val loadingText: MutableState<String>
) {
suspend operator fun invoke() {
    val encoded = ImageSyncCodec.readUriAsSquareCompressedDataUrl(context, uri.toString())
    // A null or blank encoding returns here before loading is set, so a failed read never shows
    // the overlay.
    if (encoded.isNullOrBlank()) {
        Toast.makeText(context, "头像读取失败，请重试", Toast.LENGTH_SHORT).show()
        return
    }
    loading.value = true
    loadingText.value = "正在同步头像…"
    val result = viewModel.updateAccountProfile(avatarDataUrl = encoded)
    loading.value = false
    settingsToast(context, result, "头像已更新")
}
}
