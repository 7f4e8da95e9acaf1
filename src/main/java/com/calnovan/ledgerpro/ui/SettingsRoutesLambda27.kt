package com.calnovan.ledgerpro.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * Zero-argument action forwarding captured states to settingsAction27. Three Uri states and two
 * Boolean states share types, so the argument order must match exactly.
 */
class SettingsRoutesLambda27(private val scope: CoroutineScope, private val viewModel: LedgerViewModel, private val context: Context, private val firstText: MutableState<String?>, private val secondText: MutableState<String?>, private val firstUri: MutableState<Uri?>, private val secondUri: MutableState<Uri?>, private val firstFlag: MutableState<Boolean>, private val thirdUri: MutableState<Uri?>, private val secondFlag: MutableState<Boolean>) : Function0<Unit> {
    override fun invoke() = settingsAction27(scope, viewModel, context, firstText, secondText, firstUri, secondUri, firstFlag, thirdUri, secondFlag)
}
