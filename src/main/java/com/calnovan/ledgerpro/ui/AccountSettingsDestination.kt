/*
 * Adapts AccountSettingsScreen to a navigation destination; the three constructor values are fixed
 * for each instance and handed to the screen.
 */
package com.calnovan.ledgerpro.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

class AccountSettingsDestination(
    private val viewModel: LedgerViewModel,
    private val nav: NavHostController,
    private val padding: PaddingValues
) {
    /**
     * This is called as destination(scope, entry), and the screen gets the same view model,
     * controller and padding each time.
     */
    @Composable
    operator fun invoke(scope: AnimatedContentScope, backStack: NavBackStackEntry) {
        AccountSettingsScreen(viewModel, nav, padding)
    }
}
