/*
 * Sends a captured photo, encoded as a data URL, to the view model's image ledger processing and
 * reports the outcome in a long toast.
 */
package com.calnovan.ledgerpro.ui

import android.content.Context
import android.graphics.Bitmap
import android.widget.Toast
import androidx.navigation.NavHostController

/**
 * 拍照记账识别结果处理：提示识别结果，成功后跳转到 "smart"。
 */
internal suspend fun handleCapturedBitmap(
    bitmap: Bitmap,
    viewModel: LedgerViewModel,
    context: Context,
    nav: NavHostController,
) {
    val dataUrl = bitmapToDataUrl(bitmap)
    // Only success navigates to "smart"; a failure with no message shows the fixed fallback text
    // instead.
    viewModel.processImageLedger(dataUrl).fold(
        onSuccess = { message ->
            Toast.makeText(context, message, Toast.LENGTH_LONG).show()
            nav.navigate("smart")
        },
        onFailure = { e ->
            Toast.makeText(context, e.message ?: "图片记账失败", Toast.LENGTH_LONG).show()
        },
    )
}
