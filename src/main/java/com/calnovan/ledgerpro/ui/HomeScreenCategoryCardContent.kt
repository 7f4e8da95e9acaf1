/*
 * Builds the home screen's expense category card body from two State holders. It reads their
 * values while composing, so the card redraws when either one changes. An empty list shows a
 * placeholder; otherwise a pie chart sits beside a legend, both taken from the head of the same
 * list in its own order.
 */
package com.calnovan.ledgerpro.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.calnovan.ledgerpro.model.CategoryRatio
import com.calnovan.ledgerpro.ui.components.PieChart

/**
 * Content of the HomeScreen expense category card: a pie chart of the top five categories
 * and a legend for the top four, or a placeholder when there is no data.
 */
@Composable
internal fun ColumnScope.HomeScreenCategoryCardContent(
    categoryData: State<List<CategoryRatio>>,
    categoryTotal: State<Double>
) {
    SectionTitle(title = "支出分类", subtitle = "本月消费概览")
    // Only an empty list picks the placeholder; the total is not checked, so a zero total with
    // categories still draws the chart.
    if (categoryData.value.isEmpty()) {
        HomePlaceholder(
            title = "暂无支出数据",
            subtitle = "开始记账后，这里会自动生成分类占比与消费概览。"
        )
    } else {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(18.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // take returns the whole list when it is shorter, so three categories give a
            // three-slice chart.
            PieChart(categoryData.value.take(5), modifier = Modifier.size(58.dp))
            // weight(1f) gives the legend all the width left after the 58dp chart and the 18dp
            // gap.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // The legend stops at four while the chart can show five, so a fifth category
                // appears only as a slice.
                categoryData.value.take(4).forEachIndexed { index, ratio ->
                    CategoryLegendRow(
                        index = index,
                        label = ratio.categoryName,
                        amount = ratio.amount,
                        total = categoryTotal.value
                    )
                }
            }
        }
    }
}
