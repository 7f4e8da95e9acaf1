/*
 * Adapts SmartLedgerScreen to a navigation destination. It holds only the view model and padding,
 * so the screen is given no navigation controller.
 */
package com.calnovan.ledgerpro.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry

class SmartLedgerDestination(
    private val viewModel: LedgerViewModel,
    private val padding: PaddingValues
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, backStack: NavBackStackEntry) {
        SmartLedgerScreen(viewModel, padding)
    }
}
