/*
 * Adapts EditScreen to a navigation destination whose record id comes from the back stack entry's
 * arguments.
 */
package com.calnovan.ledgerpro.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

class EditRecordDestination(
    private val viewModel: LedgerViewModel,
    private val nav: NavHostController,
    private val padding: PaddingValues
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, backStack: NavBackStackEntry) {
        // The id is null only when the entry has no arguments bundle. Bundle.getLong returns 0L
        // when the recordId key is absent, so a missing key reaches EditScreen as 0.
        EditScreen(viewModel, backStack.arguments?.getLong("recordId"), nav, padding)
    }
}
