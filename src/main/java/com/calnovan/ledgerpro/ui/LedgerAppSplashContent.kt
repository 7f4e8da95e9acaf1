/*
 * Shows the splash screen for the splash destination and, when it finishes, records completion in
 * the view model and replaces the splash with home. Reading appReady inside invoke makes the
 * screen recompose when readiness changes.
 */
package com.calnovan.ledgerpro.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class LedgerAppSplashContent(
    private val appReady: State<Boolean>,
    private val scope: CoroutineScope,
    private val viewModel: LedgerViewModel,
    private val nav: NavHostController
) {
    @Composable
    operator fun invoke(backStack: NavBackStackEntry) {
        val ready = appReady.value
        // Preview mode only turns on when the argument equals 1; missing arguments give null and
        // count as off.
        val preview = backStack.arguments?.getInt("preview") == 1
        // The completion save is launched without waiting. Navigation happens at once, and the
        // inclusive pop removes the splash entry so back does not return to it.
        val onSplashDone = remember(scope, viewModel, nav) {
            {
                scope.launch { viewModel.markSplashCompleted() }
                nav.navigate("home") {
                    popUpTo("splash?preview={preview}") { inclusive = true }
                    launchSingleTop = true
                }
            }
        }

        SplashScreen(
            ready = ready,
            showForegroundHero = preview,
            onContinue = onSplashDone
        )
    }

}
