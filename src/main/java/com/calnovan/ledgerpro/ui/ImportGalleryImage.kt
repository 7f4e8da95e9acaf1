/*
 * Turns a picked gallery image into a data URL, sends it to the view model for image bookkeeping,
 * and then shows the outcome in a toast.
 */
package com.calnovan.ledgerpro.ui

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.navigation.NavHostController

internal suspend fun importGalleryImage(context: Context, uri: Uri, viewModel: LedgerViewModel, nav: NavHostController) {
    val image = uriToDataUrl(context, uri)
    if (image == null) {
        Toast.makeText(context, "图片读取失败，请重试", Toast.LENGTH_SHORT).show()
        return
    }
    val result = viewModel.processImageLedger(image)
    // On failure, the exception's message is shown, with a fixed fallback when that message is
    // null.
    val message = result.getOrElse { it.message ?: "图片记账失败" }
    Toast.makeText(context, message, Toast.LENGTH_LONG).show()
    if (result.isSuccess) nav.navigate("smart")
}
