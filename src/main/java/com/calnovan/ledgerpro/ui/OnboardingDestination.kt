/*
 * Adapts OnboardingScreen to a navigation destination and supplies its completion callback, which
 * moves the controller to the splash route.
 */
package com.calnovan.ledgerpro.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

/**
 * The parameter order is view model, padding, controller, unlike the sibling destinations, so
 * callers that pass arguments by position must follow it.
 */
class OnboardingDestination(
    private val viewModel: LedgerViewModel,
    private val padding: PaddingValues,
    private val nav: NavHostController
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, backStack: NavBackStackEntry) {
        OnboardingScreen(viewModel, padding) {
            nav.navigate("splash") {
                // Popping onboarding inclusively means that back from splash cannot return here.
                // launchSingleTop avoids stacking a second splash copy if one is already on top.
                popUpTo("onboarding") { inclusive = true }
                launchSingleTop = true
            }
        }
    }
}
