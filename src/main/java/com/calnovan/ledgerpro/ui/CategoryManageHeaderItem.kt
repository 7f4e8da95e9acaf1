package com.calnovan.ledgerpro.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController

/**
 * Back pops the navigation stack; the reset action only raises the dialog flag and resets nothing
 * itself.
 */
@Composable
fun LazyItemScope.CategoryManageHeaderItem(
    navController: NavHostController,
    showResetDefaultsDialog: MutableState<Boolean>
) {
    SettingsHeaderCard(
        "自定义分类", null,
        { navController.popBackStack() },
        "恢复默认",
        { showResetDefaultsDialog.value = true }
    )
}
