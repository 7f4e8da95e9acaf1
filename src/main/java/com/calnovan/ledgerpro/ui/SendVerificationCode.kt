/*
 * Requests a verification code for the entered email while the shared loading state is shown. It
 * then shows the server's message or the failure reason in a long toast.
 */
package com.calnovan.ledgerpro.ui

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

suspend fun sendVerificationCode(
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
    loading.value = false
    result.onSuccess {
        // This stores the trimmed email, although the untrimmed input was what got sent.
        lastSentEmail.value = emailInput.value.trim()
        Toast.makeText(context, it, Toast.LENGTH_LONG).show()
    }
    result.onFailure {
        // A failure without a message falls back to a fixed text.
        Toast.makeText(context, it.message ?: "验证码发送失败", Toast.LENGTH_LONG).show()
    }
}
