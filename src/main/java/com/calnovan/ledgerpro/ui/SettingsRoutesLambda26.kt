package com.calnovan.ledgerpro.ui

import android.content.Context
import android.net.Uri
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController
import kotlinx.coroutines.CoroutineScope

/**
 * Forwards fifteen captured values plus the list scope to settingsListBuilder26. The transactions,
 * uris and widgetThemes collections are fixed when this is built, while the MutableState fields
 * stay live. Same-typed states make swapped arguments compile silently.
 */
class SettingsRoutesLambda26(private val transactions: List<BackupTransaction?>, private val navController: NavHostController, private val firstText: MutableState<String?>, private val secondText: MutableState<String?>, private val thirdText: MutableState<String?>, private val firstFlag: MutableState<Boolean>, private val secondFlag: MutableState<Boolean>, private val firstUri: MutableState<Uri?>, private val secondUri: MutableState<Uri?>, private val thirdFlag: MutableState<Boolean>, private val uris: List<Uri?>, private val scope: CoroutineScope, private val context: Context, private val viewModel: LedgerViewModel, private val widgetThemes: Map<String, CustomWidgetTheme?>) : Function1<LazyListScope, Unit> {
    override fun invoke(listScope: LazyListScope) = settingsListBuilder26(transactions, navController, firstText, secondText, thirdText, firstFlag, secondFlag, firstUri, secondUri, thirdFlag, uris, scope, context, viewModel, widgetThemes, listScope)
}
