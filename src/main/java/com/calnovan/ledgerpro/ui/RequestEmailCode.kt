/*
 * Sends an email code through the view model, showing loading text during the call. It then
 * reports the outcome in a long toast. On success it also records which email was sent.
 */
package com.calnovan.ledgerpro.ui

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

@Suppress("FunctionName", "CyclomaticComplexMethod", "LongMethod", "LongParameterList", "NestedBlockDepth", "TooManyFunctions")
internal suspend fun requestEmailCode(
    viewModel: LedgerViewModel,
    loading: MutableState<Boolean>,
    loadingText: MutableState<String>,
    emailInput: MutableState<String>,
    context: Context,
    lastSentEmail: MutableState<String>
) {
    loading.value = true
    loadingText.value = "正在发送验证码…"
    val result = viewModel.sendEmailCode(viewModel.authBaseUrl.value, emailInput.value)
    // Cleared before the result is inspected, so loading ends on both success and failure.
    loading.value = false

    result.onSuccess { msg: String ->
        lastSentEmail.value = emailInput.value.trim()
        Toast.makeText(context, msg, Toast.LENGTH_LONG).show()
    }.onFailure { e: Throwable ->
        Toast.makeText(context, e.message ?: "验证码发送失败", Toast.LENGTH_LONG).show()
    }
}
