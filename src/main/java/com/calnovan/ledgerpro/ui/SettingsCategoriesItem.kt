/*
 * Shows a settings card that reports how many item categories exist and opens the category editor
 * route when tapped.
 */
package com.calnovan.ledgerpro.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.navigation.NavHostController
import com.calnovan.ledgerpro.data.local.CategoryEntity
import com.calnovan.ledgerpro.util.isItemCategory

@Composable
internal fun LazyItemScope.SettingsCategoriesItem(
    navController: NavHostController,
    categories: State<List<CategoryEntity>>,
) {
    // Only entries passing isItemCategory are counted; reading categories.value here recomposes
    // the card when the list changes.
    val itemCount = categories.value.count { it.isItemCategory() }
    // The count appears inside the subtitle text.
    SettingsSummaryCard(
        title = "自定义分类",
        subtitle = "管理大类、小类和图标，目前共有 $itemCount 个小分类。",
        actionText = "添加 / 编辑",
        onClick = {
            navController.navigate("settings/categories")
        },
    )
}
