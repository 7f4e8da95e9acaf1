/*
 * Launches a coroutine on the given scope that requests an email verification code through
 * requestEmailCode, sharing the caller's loading, text, email and last-sent states, then calls
 * onDone.
 */
package com.calnovan.ledgerpro.ui

import android.content.Context

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Suppress("FunctionName", "CyclomaticComplexMethod", "LongMethod", "LongParameterList", "NestedBlockDepth", "TooManyFunctions")
private fun sendEmailCodeOnClick(
    scope: CoroutineScope,
    viewModel: LedgerViewModel,
    context: Context,
    loading: MutableState<Boolean>,
    loadingText: MutableState<String>,
    emailInput: MutableState<String>,
    lastSentEmail: MutableState<String>,
    onDone: () -> Unit,
    _ignored: String
) {
    scope.launch {
        requestEmailCode(
            viewModel = viewModel,
            loading = loading,
            loadingText = loadingText,
            emailInput = emailInput,
            context = context,
            lastSentEmail = lastSentEmail
        )
        // Runs only after the suspending requestEmailCode returns, so it follows both the success
        // and the failure toast.
        onDone()
    }
}
