/*
 * Adapts StatsScreen to a navigation destination, forwarding the view model, the padding and an
 * optional section argument from the back stack entry.
 */
package com.calnovan.ledgerpro.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry

class StatsDestination(
    private val viewModel: LedgerViewModel,
    private val padding: PaddingValues
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, backStack: NavBackStackEntry) {
        // Bundle.getString gives null when the section key is absent, and the safe call gives null
        // when the entry has no arguments, so StatsScreen receives a nullable section.
        StatsScreen(viewModel, padding, backStack.arguments?.getString("section"))
    }
}
