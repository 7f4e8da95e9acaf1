/*
 * Registers the app's screen routes and hosts them in a full-size NavHost whose first screen is
 * the caller-resolved route. Onboarding and splash fade for 180 ms both ways, while the other
 * routes use the shared helpers at the end of the file. Every screen gets the same view model, and
 * all but stats and smart also get the controller to navigate on. Optional query arguments carry
 * defaults, while the editor's record id is a required path segment.
 */
package com.calnovan.ledgerpro.ui

import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.navArgument
import kotlinx.coroutines.CoroutineScope

/**
 * [LedgerApp] 的导航图；NavGraphBuilder 块按其依赖 remember，
 * 依赖不变时 [NavHost] 复用同一构建块。
 */
@Composable
internal fun LedgerAppNavHostContent(
    nav: NavHostController,
    resolvedStart: String,
    viewModel: LedgerViewModel,
    padding: PaddingValues,
    appReady: State<Boolean>,
    scope: CoroutineScope,
) {
    // Only the outer braces are the remembered value; the inner lambda is the graph body that
    // NavHost runs when it builds the graph, capturing the dependencies held at remember time.
    val ledgerNavGraph = remember<NavGraphBuilder.() -> Unit>(viewModel, padding, nav, appReady, scope) {
        {
            // The first-run and splash routes use their own fixed fades, so changing the shared
            // helpers leaves these two untouched.
            composable(
                "onboarding",
                enterTransition = { fadeIn(tween(180)) },
                exitTransition = { fadeOut(tween(180)) },
                popEnterTransition = { fadeIn(tween(180)) },
                popExitTransition = { fadeOut(tween(180)) },
            ) {
                // OnboardingDestination returns a composable function that is invoked right away
                // with this animated content scope and the back stack entry.
                OnboardingDestination(viewModel, padding, nav)(this, it)
            }

            // The preview argument defaults to 0, which types it as an integer, so plain "splash"
            // also reaches this destination.
            composable(
                "splash?preview={preview}",
                arguments = listOf(navArgument("preview") { defaultValue = 0 }),
                enterTransition = { fadeIn(tween(180)) },
                exitTransition = { fadeOut(tween(180)) },
                popEnterTransition = { fadeIn(tween(180)) },
                popExitTransition = { fadeOut(tween(180)) },
            ) {
                // The splash content gets readiness, scope and controller as parameters; preview
                // is not among them and travels only in the entry passed here.
                LedgerAppSplashContent(
                    appReady = appReady,
                    scope = scope,
                    viewModel = viewModel,
                    nav = nav,
                )(it)
            }

            // quickAdd likewise defaults to 0, so both "home" and, for example, "home?quickAdd=1"
            // open this destination.
            composable(
                "home?quickAdd={quickAdd}",
                arguments = listOf(
                    navArgument("quickAdd") { defaultValue = 0 },
                ),
                enterTransition = { appEnterTransition(this) },
                exitTransition = { appExitTransition(this) },
                popEnterTransition = { appPopEnterTransition(this) },
                popExitTransition = { appPopExitTransition(this) },
            ) {
                HomeScreen(viewModel, nav, padding)
            }

            // An empty-string default makes section a string argument that is blank when "stats"
            // is opened without a query.
            composable(
                "stats?section={section}",
                arguments = listOf(navArgument("section") { defaultValue = "" }),
                enterTransition = { appEnterTransition(this) },
                exitTransition = { appExitTransition(this) },
                popEnterTransition = { appPopEnterTransition(this) },
                popExitTransition = { appPopExitTransition(this) },
            ) {
                // StatsDestination, like the onboarding one, returns a function called with the
                // scope and the entry, which carries section.
                StatsDestination(viewModel, padding)(this, it)
            }
            // The route opened after a successful image ledger; it receives neither the controller
            // nor the entry.
            composable(
                "smart",
                enterTransition = { appEnterTransition(this) },
                exitTransition = { appExitTransition(this) },
                popEnterTransition = { appPopEnterTransition(this) },
                popExitTransition = { appPopExitTransition(this) },
            ) { SmartLedgerScreen(viewModel, padding) }

            composable(
                "search",
                enterTransition = { appEnterTransition(this) },
                exitTransition = { appExitTransition(this) },
                popEnterTransition = { appPopEnterTransition(this) },
                popExitTransition = { appPopExitTransition(this) },
            ) {
                SearchScreen(viewModel, nav, padding)
            }
            // Settings pages are flat sibling destinations that merely share the "settings/"
            // prefix, not a nested graph, so each is pushed and popped on the same back stack.
            composable(
                "settings",
                enterTransition = { appEnterTransition(this) },
                exitTransition = { appExitTransition(this) },
                popEnterTransition = { appPopEnterTransition(this) },
                popExitTransition = { appPopExitTransition(this) },
            ) { SettingsHomeScreen(viewModel, nav, padding) }
            composable(
                "settings/account",
                enterTransition = { appEnterTransition(this) },
                exitTransition = { appExitTransition(this) },
                popEnterTransition = { appPopEnterTransition(this) },
                popExitTransition = { appPopExitTransition(this) },
            ) { AccountSettingsScreen(viewModel, nav, padding) }
            composable(
                "settings/about",
                enterTransition = { appEnterTransition(this) },
                exitTransition = { appExitTransition(this) },
                popEnterTransition = { appPopEnterTransition(this) },
                popExitTransition = { appPopExitTransition(this) },
            ) { AboutSupportScreen(viewModel, nav, padding) }
            composable(
                "settings/categories",
                enterTransition = { appEnterTransition(this) },
                exitTransition = { appExitTransition(this) },
                popEnterTransition = { appPopEnterTransition(this) },
                popExitTransition = { appPopExitTransition(this) },
            ) { CategoryManageScreen(viewModel, nav, padding) }

            // The bare "editor" route is distinct from "editor/{recordId}" and passes no record id
            // to EditDestination.
            composable(
                "editor",
                enterTransition = { appEnterTransition(this) },
                exitTransition = { appExitTransition(this) },
                popEnterTransition = { appPopEnterTransition(this) },
                popExitTransition = { appPopExitTransition(this) },
            ) { EditDestination(viewModel, nav, padding)(this, it) }
            // recordId is a Long with no default, so the segment is required: "editor/42" yields
            // 42L, while "editor" alone falls to the route above.
            composable(
                "editor/{recordId}",
                arguments = listOf(navArgument("recordId") { type = NavType.LongType }),
                enterTransition = { appEnterTransition(this) },
                exitTransition = { appExitTransition(this) },
                popEnterTransition = { appPopEnterTransition(this) },
                popExitTransition = { appPopExitTransition(this) },
            ) { EditRecordDestination(viewModel, nav, padding)(this, it) }
        }
    }

    // resolvedStart names the first destination shown and is resolved against the route patterns
    // registered above.
    NavHost(
        navController = nav,
        startDestination = resolvedStart,
        modifier = Modifier.fillMaxSize(),
        builder = ledgerNavGraph,
    )
}

// Shared route transitions for the main screens: a short fade in both directions.
internal fun appEnterTransition(scope: AnimatedContentTransitionScope<NavBackStackEntry>): EnterTransition =
    fadeIn(tween(220))

/**
 * The exit fade takes 180 ms against the 220 ms enter, so the outgoing screen has vanished before
 * the incoming one is fully opaque.
 */
internal fun appExitTransition(scope: AnimatedContentTransitionScope<NavBackStackEntry>): ExitTransition =
    fadeOut(tween(180))

internal fun appPopEnterTransition(scope: AnimatedContentTransitionScope<NavBackStackEntry>): EnterTransition =
    fadeIn(tween(220))

/**
 * Pop transitions repeat the forward ones, so back navigation looks the same as going forward.
 */
internal fun appPopExitTransition(scope: AnimatedContentTransitionScope<NavBackStackEntry>): ExitTransition =
    fadeOut(tween(180))
