/*
 * Runs the same steps as loginAndSync, but is public rather than internal. It turns on the loading
 * flag, logs in with the email and code against the auth base URL, clears the flag, and then shows
 * a toast with the outcome.
 */
package com.calnovan.ledgerpro.ui

import android.content.Context

import androidx.compose.runtime.MutableState

suspend fun loginAndSyncAgain(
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
    settingsToast(context, result, result.getOrDefault("登录成功"))
}
