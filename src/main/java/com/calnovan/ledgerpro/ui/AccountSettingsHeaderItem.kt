/*
 * Renders the account settings header card as a lazy-list item, whose back action pops the
 * navigation back stack.
 */
package com.calnovan.ledgerpro.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController

@Composable
internal fun LazyItemScope.AccountSettingsHeaderItem(navController: NavHostController) {
    SettingsHeaderCard(
        title = "账户设置",
        onBack = { navController.popBackStack() }
    )
}
