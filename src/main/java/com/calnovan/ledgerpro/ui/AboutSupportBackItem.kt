/*
 * Renders a settings header card with an empty subtitle whose back action pops the navigation back
 * stack.
 */
package com.calnovan.ledgerpro.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController

internal class AboutSupportBackItem(private val navController: NavHostController) {
    @Composable
    fun LazyItemScope.invoke() {
        SettingsHeaderCard("\u81f4\u8c22\u4e0e\u652f\u6301", "", { navController.popBackStack() })
    }
}
