package com.calnovan.ledgerpro.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * Same role as the other Uri handlers, but context comes before viewModel here, matching
 * settingsUriHandler14.
 */
class SettingsRoutesLambda14(private val scope: CoroutineScope, private val context: Context, private val viewModel: LedgerViewModel, private val firstText: MutableState<String?>, private val secondText: MutableState<String?>) : Function1<@ParameterName(name = "uri") Uri, Unit> {
    override fun invoke(uri: Uri) = settingsUriHandler14(scope, context, viewModel, firstText, secondText, uri)
}
