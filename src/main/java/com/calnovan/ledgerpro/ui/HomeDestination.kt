/*
 * Adapts HomeScreen to a navigation destination, keeping the view model, controller and padding
 * and forwarding them on each composable invoke.
 */
package com.calnovan.ledgerpro.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

class HomeDestination(
    private val viewModel: LedgerViewModel,
    private val nav: NavHostController,
    private val padding: PaddingValues
) {
    /**
     * This is invoked as destination(scope, entry), and only the held values reach HomeScreen.
     */
    @Composable
    operator fun invoke(scope: AnimatedContentScope, backStack: NavBackStackEntry) {
        HomeScreen(viewModel, nav, padding)
    }
}
