package com.calnovan.ledgerpro.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * Uri callback for settingsUriHandler32. It uses the same order as the first handler, with
 * viewModel before context.
 */
class SettingsRoutesLambda32(private val scope: CoroutineScope, private val viewModel: LedgerViewModel, private val context: Context, private val firstText: MutableState<String?>, private val secondText: MutableState<String?>) : Function1<@ParameterName(name = "uri") Uri, Unit> {
    override fun invoke(uri: Uri) = settingsUriHandler32(scope, viewModel, context, firstText, secondText, uri)
}
