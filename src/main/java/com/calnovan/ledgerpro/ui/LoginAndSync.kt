/*
 * Logs in with the entered email and verification code against the view model's auth base URL. The
 * shared loading flag and label stay set while the call suspends.
 */
package com.calnovan.ledgerpro.ui

import android.content.Context

import androidx.compose.runtime.MutableState

internal suspend fun loginAndSync(
    viewModel: LedgerViewModel,
    context: Context,
    loading: MutableState<Boolean>,
    loadingText: MutableState<String>,
    emailInput: MutableState<String>,
    verifyCodeInput: MutableState<String>
) {
    loading.value = true
    loadingText.value = "正在登录并同步云端…"
    val result = viewModel.loginWithEmailCode(
        context = context,
        baseUrl = viewModel.authBaseUrl.value,
        email = emailInput.value,
        code = verifyCodeInput.value
    )
    loading.value = false
    // getOrDefault yields the success value, or the fixed login text when the call failed.
    settingsToast(context, result, result.getOrDefault("登录成功"))
}
