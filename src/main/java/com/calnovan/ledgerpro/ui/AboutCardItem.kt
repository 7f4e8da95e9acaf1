/*
 * Makes a lazy-list item showing the about summary card, which navigates to the "settings/about"
 * route when clicked.
 */
package com.calnovan.ledgerpro.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController

internal class AboutCardItem(private val navController: NavHostController) {
    @Composable
    operator fun LazyItemScope.invoke() = AboutSummaryCard { navController.navigate("settings/about") }
}
