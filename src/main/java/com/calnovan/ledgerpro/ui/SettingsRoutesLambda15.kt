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
 * Builds list content by forwarding sixteen captured values plus the list scope to
 * settingsListBuilder15. Holding State objects rather than their values lets each invocation read
 * the latest contents. Four Boolean states share one type, so swapped arguments still compile.
 */
class SettingsRoutesLambda15(private val navController: NavHostController, private val previewState: State<LedgerBackupPreview?>, private val previewDraft: MutableState<LedgerBackupPreview?>, private val firstUri: MutableState<Uri?>, private val scope: CoroutineScope, private val viewModel: LedgerViewModel, private val context: Context, private val secondUri: MutableState<Uri?>, private val firstFlag: MutableState<Boolean>, private val secondFlag: MutableState<Boolean>, private val toggleState: State<Boolean?>, private val launcher: ManagedActivityResultLauncher<Any?, *>, private val firstText: MutableState<String?>, private val secondText: MutableState<String?>, private val thirdFlag: MutableState<Boolean>, private val fourthFlag: MutableState<Boolean>) : Function1<LazyListScope, Unit> {
    override fun invoke(listScope: LazyListScope) = settingsListBuilder15(navController, previewState, previewDraft, firstUri, scope, viewModel, context, secondUri, firstFlag, secondFlag, toggleState, launcher, firstText, secondText, thirdFlag, fourthFlag, listScope)
}
