/*
 * Renders one lazy-list card with a section title and subtitle, then Top3Card drawn from the
 * category ratios at full width.
 */
package com.calnovan.ledgerpro.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier

import com.calnovan.ledgerpro.model.CategoryRatio
import com.calnovan.ledgerpro.ui.components.Top3Card

@Composable
internal fun LazyItemScope.Top3CardItem(
    pieData: State<List<CategoryRatio>>,
) {
    AppCard {
        SectionTitle(
            "Top 3 \u652f\u51fa\u699c",
            "\u5f53\u524d\u8303\u56f4\u5185\u6d88\u8d39\u6700\u9ad8\u7684\u5206\u7c7b\u3002",
        )
        // Reading pieData.value here makes this item recompose whenever the ratio list changes.
        Top3Card(pieData.value, Modifier.fillMaxWidth())
    }
}
