/*
 * Renders one lazy-list card with a section title and subtitle above a line chart of the
 * TrendPoint list.
 */
package com.calnovan.ledgerpro.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.calnovan.ledgerpro.model.TrendPoint
import com.calnovan.ledgerpro.ui.components.TrendLineChart

@Composable
internal fun LazyItemScope.TrendCardItem(
    trend: State<List<TrendPoint>>,
) {
    AppCard {
        SectionTitle(
            "\u6536\u652f\u8d8b\u52bf",
            "\u8fd1 6 \u4e2a\u6708\u6536\u5165\u4e0e\u652f\u51fa\u53d8\u5316\u3002",
        )
        // The chart fills the card's width but keeps a fixed 210 dp height, and reading
        // trend.value here recomposes this item when the points change.
        TrendLineChart(trend.value, Modifier.fillMaxWidth().height(210.dp))
    }
}
