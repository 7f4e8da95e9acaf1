/*
 * Builds the settings profile card from the account session, display name and storage mode. Each
 * State is read during composition, so the card recomposes when any of them changes. Its callback
 * navigates to the account settings route.
 */
package com.calnovan.ledgerpro.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.navigation.NavHostController
import com.calnovan.ledgerpro.model.AccountSession
import com.calnovan.ledgerpro.model.StorageMode

@Composable
internal fun LazyItemScope.SettingsProfileItem(
    navController: NavHostController,
    accountSession: State<AccountSession?>,
    displayName: State<String>,
    storageMode: State<StorageMode>
) {
    val resolvedSession = accountSession.value
    val resolvedName = displayName.value
    // A signed-in account always stores its data in the cloud.
    val resolvedMode = if (accountSession.value != null) StorageMode.CLOUD else storageMode.value
    // Keyed on navController, the same lambda is reused across recompositions, and a new
    // controller rebuilds it.
    val onOpenAccount = remember(navController) { { navController.navigate("settings/account") } }
    ProfileSummaryCardV2(
        accountSession = resolvedSession,
        displayName = resolvedName,
        storageMode = resolvedMode,
        onOpenAccount = onOpenAccount
    )
}
