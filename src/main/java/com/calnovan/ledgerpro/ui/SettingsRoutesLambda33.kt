package com.calnovan.ledgerpro.ui

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.navigation.NavHostController
import kotlinx.coroutines.CoroutineScope

/**
 * Passes nine nullable toggle states, three flags, two launchers and the list scope to
 * settingsListBuilder33. Text and number are plain values captured once, so they only change when
 * a new instance is built. Many same-typed parameters let ordering mistakes compile unnoticed.
 */
class SettingsRoutesLambda33(private val navController: NavHostController, private val firstToggle: State<Boolean?>, private val secondToggle: State<Boolean?>, private val thirdToggle: State<Boolean?>, private val fourthToggle: State<Boolean?>, private val scope: CoroutineScope, private val viewModel: LedgerViewModel, private val context: Context, private val fifthToggle: State<Boolean?>, private val sixthToggle: State<Boolean?>, private val seventhToggle: State<Boolean?>, private val eighthToggle: State<Boolean?>, private val uriState: MutableState<Uri?>, private val textState: State<String?>, private val textInput: MutableState<String?>, private val firstLauncher: ManagedActivityResultLauncher<Any?, *>, private val secondLauncher: ManagedActivityResultLauncher<Any?, *>, private val text: String, private val number: Int, private val ninthToggle: State<Boolean?>, private val firstFlag: MutableState<Boolean>, private val secondFlag: MutableState<Boolean>, private val thirdFlag: MutableState<Boolean>, private val pendingUri: MutableState<Uri?>) : Function1<LazyListScope, Unit> {
    override fun invoke(listScope: LazyListScope) = settingsListBuilder33(navController, firstToggle, secondToggle, thirdToggle, fourthToggle, scope, viewModel, context, fifthToggle, sixthToggle, seventhToggle, eighthToggle, uriState, textState, textInput, firstLauncher, secondLauncher, text, number, ninthToggle, firstFlag, secondFlag, thirdFlag, pendingUri, listScope)
}
