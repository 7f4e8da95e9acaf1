/*
 * Renders the account card of a lazy settings list, and picks its content by whether a session
 * exists. With no session it shows the email section and passes along the shared input, loading
 * and last-sent-email states with the scope, view model and context. With a session it shows the
 * profile section and the current display name.
 */
package com.calnovan.ledgerpro.ui

import android.content.Context

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.calnovan.ledgerpro.model.AccountSession

import kotlinx.coroutines.CoroutineScope

@Composable
internal fun LazyItemScope.AccountSettingsAccountItem(
    accountSession: State<AccountSession?>,
    emailInput: MutableState<String>,
    verifyCodeInput: MutableState<String>,
    scope: CoroutineScope,
    viewModel: LedgerViewModel,
    context: Context,
    loading: MutableState<Boolean>,
    loadingText: MutableState<String>,
    lastSentEmail: MutableState<String>,
    displayName: State<String>,
) {
    // Reading the state here makes this item recompose and swap sections whenever the session
    // turns null or non-null.
    if (accountSession.value == null) {
        AppCard {
            AccountSettingsEmailSection(
                emailInput = emailInput,
                verifyCodeInput = verifyCodeInput,
                scope = scope,
                viewModel = viewModel,
                context = context,
                loading = loading,
                loadingText = loadingText,
                lastSentEmail = lastSentEmail,
            )
        }
    } else {
        AppCard {
            AccountSettingsProfileSection(
                accountSession = accountSession,
                displayName = displayName.value,
            )
        }
    }
}
