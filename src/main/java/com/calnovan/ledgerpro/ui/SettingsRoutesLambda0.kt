package com.calnovan.ledgerpro.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * Captures a scope, the view model, a context and two text states, then forwards each picked Uri
 * to settingsUriHandler0.
 */
class SettingsRoutesLambda0(private val scope: CoroutineScope, private val viewModel: LedgerViewModel, private val context: Context, private val firstText: MutableState<String?>, private val secondText: MutableState<String?>) : Function1<@ParameterName(name = "uri") Uri, Unit> {
    override fun invoke(uri: Uri) = settingsUriHandler0(scope, viewModel, context, firstText, secondText, uri)
}
