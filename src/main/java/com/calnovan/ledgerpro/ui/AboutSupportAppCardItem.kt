/*
 * Renders a settings card whose button launches a coroutine on the given scope that resets the
 * onboarding and splash completion flags through the view model, then navigates to the onboarding
 * route.
 */
package com.calnovan.ledgerpro.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.navigation.NavHostController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class AboutSupportAppCardItem(private val scope: CoroutineScope, private val viewModel: LedgerViewModel, private val navController: NavHostController) {
    @Composable
    fun LazyItemScope.invoke() {
        AppCard {
            SectionTitle("使用引导", "重新查看引导流程和开屏动效。")
            PrimaryButton("重新查看", Modifier.fillMaxWidth(), onClick = {
                scope.launch {
                    // Clear both completion flags, then reopen onboarding on top of settings
                    viewModel.resetOnboardingCompleted()
                    viewModel.resetSplashCompleted()
                    navController.navigate("onboarding") {
                        // Pops entries above settings but keeps settings, so leaving onboarding
                        // returns to settings.
                        popUpTo("settings") { inclusive = false }
                        // Prevents a second onboarding entry if it is already on top.
                        launchSingleTop = true
                    }
                }
            })
        }
    }
}
