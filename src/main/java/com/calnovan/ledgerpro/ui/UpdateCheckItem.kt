/*
 * Wraps the update-check section in an AppCard as a single lazy-list item and forwards every
 * argument unchanged. The caller owns the loading, loadingText and showUpdateDialog states, which
 * the check coroutine writes. Any UI showing the spinner or dialog therefore needs these same
 * instances.
 */
package com.calnovan.ledgerpro.ui

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.calnovan.ledgerpro.model.AppUpdateInfoResponse
import kotlinx.coroutines.CoroutineScope

@Composable
internal fun LazyItemScope.UpdateCheckItem(
    currentVersionName: String,
    scope: CoroutineScope,
    viewModel: LedgerViewModel,
    currentVersionCode: Int,
    context: Context,
    appUpdateInfo: State<AppUpdateInfoResponse?>,
    loading: MutableState<Boolean>,
    loadingText: MutableState<String>,
    showUpdateDialog: MutableState<Boolean>,
) {
    AppCard {
        // Named arguments match each of the nine parameters one to one with
        // UpdateCheckCardContent.
        UpdateCheckCardContent(
            currentVersionName = currentVersionName,
            scope = scope,
            viewModel = viewModel,
            currentVersionCode = currentVersionCode,
            context = context,
            appUpdateInfo = appUpdateInfo,
            loading = loading,
            loadingText = loadingText,
            showUpdateDialog = showUpdateDialog,
        )
    }
}
