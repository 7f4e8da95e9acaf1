/*
 * Adapts EditScreen to a navigation destination, holding the view model, controller and padding
 * and forwarding them from a composable invoke.
 */
package com.calnovan.ledgerpro.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

class EditDestination(
    private val viewModel: LedgerViewModel,
    private val nav: NavHostController,
    private val padding: PaddingValues
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, backStack: NavBackStackEntry) {
        // Null fills the record id slot, which EditRecordDestination fills from the entry's
        // recordId argument.
        EditScreen(viewModel, null, nav, padding)
    }
}
