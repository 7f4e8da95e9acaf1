/*
 * Draws ledger charts with Compose: a ring pie of category amounts and a two-line income/expense
 * trend on Canvas, plus up to three ranked category cards. The pie and the cards compute the same
 * total and index into one shared palette by position, so the nth arc and the nth card share a
 * color when both receive the same list in the same order. Empty input gives a faint full ring, a
 * blank trend canvas, or one empty card.
 */
package com.calnovan.ledgerpro.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.calnovan.ledgerpro.model.CategoryRatio
import com.calnovan.ledgerpro.model.TrendPoint
import com.calnovan.ledgerpro.util.moneyText

/**
 * 饼图与 Top3 卡片按序号循环使用的色板。
 */
private val chartColors = listOf(
    Color(0xFF6F5CF7), Color(0xFF34C6FF), Color(0xFFFFB84D), Color(0xFF4CD964),
    Color(0xFFFF6B6B), Color(0xFF7D8CA3), Color(0xFFAF52DE)
)

/**
 * 环形饼图：
 * - 每一段 sweep 按 category.amount / total * 360 绘制，从 -90 度开始；
 * - 无数据时画一整圈浅灰占位环。
 */
@Composable
fun PieChart(data: List<CategoryRatio>, modifier: Modifier = Modifier) {
    // A sum of zero or less falls back to 1.0, so the division below never hits zero; with
    // all-zero amounts every sweep is 0. Example: amounts 30 and 10 give total 40.
    val total = data.sumOf { it.amount }.takeIf { it > 0.0 } ?: 1.0
    Canvas(modifier) {
        val stroke = size.minDimension * 0.22f
        var start = -90f
        // Empty data is swapped for one placeholder row so the loop still runs once and draws the
        // gray ring.
        val rows = data.ifEmpty { listOf(CategoryRatio(0L, "空白", "other", 1.0)) }
        rows.forEachIndexed { index, item ->
            val sweep = (item.amount / total * 360f).toFloat()
            // Colors repeat after the seven palette entries because of index modulo size.
            val color = if (data.isEmpty()) Color.LightGray.copy(alpha = 0.2f) else chartColors[index % chartColors.size]
            // In the empty case the computed sweep is ignored and a full 360-degree ring is drawn
            // at 20% alpha.
            drawArc(color, start, if (data.isEmpty()) 360f else sweep, useCenter = false, style = Stroke(width = stroke, cap = StrokeCap.Round))
            // Accumulating the start angle makes each segment begin where the previous one ended.
            start += sweep
        }
    }
}

/**
 * 收支趋势折线图：
 * - 按点数量等分 X 轴，再按 value / max 换算 Y 轴；
 * - 每个点画一条竖向辅助线，收入与支出各画一条折线。
 */
@Composable
fun TrendLineChart(points: List<TrendPoint>, modifier: Modifier = Modifier) {
    // The scale is the largest income or expense, floored at 1.0 so an empty list or tiny values
    // never divide by zero. Example: with a max of 500, a value of 250 sits at half height.
    val maxValue = points.flatMap { listOf(it.income, it.expense) }.maxOrNull()?.coerceAtLeast(1.0) ?: 1.0
    val incomeColor = Color(0xFF4CD964)
    val expenseColor = Color(0xFFFF6B6B)
    // Theme colors are read here because the Canvas draw lambda is not a composable scope.
    val backgroundColor = MaterialTheme.colorScheme.outline.copy(0.35f)
    Canvas(modifier) {
        if (points.isEmpty()) return@Canvas
        // Example: 5 points on a 400 px width give a step of 100, so x = 0, 100, ..., 400. A
        // single point gets step 0, and its path has only a moveTo, so no line shows.
        val xStep = if (points.size == 1) 0f else size.width / (points.size - 1)
        fun pathFor(values: List<Double>): Path = Path().apply {
            values.forEachIndexed { index, value ->
                val x = index * xStep
                // Y is flipped because the canvas origin is top-left: the max value maps to y = 0
                // and zero maps to the bottom edge.
                val y = size.height - (value / maxValue).toFloat() * size.height
                if (index == 0) moveTo(x, y) else lineTo(x, y)
            }
        }
        val income = pathFor(points.map { it.income })
        val expense = pathFor(points.map { it.expense })
        // Guide lines are drawn before the paths so the income and expense lines paint over them.
        points.indices.forEach { i ->
            val x = i * xStep
            drawLine(backgroundColor, Offset(x, 0f), Offset(x, size.height), 1f)
        }
        drawPath(income, incomeColor, style = Stroke(6f, cap = StrokeCap.Round))
        // Expense is drawn last, so it covers income wherever the two lines overlap.
        drawPath(expense, expenseColor, style = Stroke(6f, cap = StrokeCap.Round))
    }
}

/**
 * Top3 卡片：
 * - 取前三个分类，progress 用 category.amount / total 计算，total 的算法与饼图一致；
 * - 每张卡片显示序号、分类名、百分比、金额和进度条。
 */
@Composable
fun Top3Card(data: List<CategoryRatio>, modifier: Modifier = Modifier) {
    // Same total rule as PieChart, so each card's percentage matches its arc's share of the ring.
    val total = data.sumOf { it.amount }.takeIf { it > 0.0 } ?: 1.0
    Column(modifier, verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.Start) {
        // The placeholder card has no content, and return@Column stops before any ranked cards are
        // built.
        if (data.isEmpty()) {
            // 无数据时显示占位卡片。
            Card(
                shape = RoundedCornerShape(22.dp),
                colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.55f)),
            ) { }
            return@Column
        }
        // Only the first three items in the given order are shown; nothing is sorted here, so the
        // ranking follows the caller's list order.
        data.take(3).forEachIndexed { index, item ->
            val percent = item.amount / total
            Card(
                shape = RoundedCornerShape(24.dp),
                colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
            ) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp, vertical = 16.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Box(
                            modifier = Modifier
                                .size(46.dp)
                                .background(color = chartColors[index % chartColors.size].copy(alpha = 0.14f), shape = CircleShape),
                            contentAlignment = Alignment.Center,
                        ) {
                            Text(
                                text = "${index + 1}",
                                color = chartColors[index % chartColors.size],
                                style = MaterialTheme.typography.titleMedium,
                                fontWeight = FontWeight.Bold,
                            )
                        }
                        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                            Text(
                                text = item.categoryName,
                                color = MaterialTheme.colorScheme.onSurface,
                                style = MaterialTheme.typography.titleMedium,
                            )
                            Text(
                                text = "${String.format("%.1f", percent * 100)}%",
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                    }
                    Column(horizontalAlignment = Alignment.End, verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        Text(
                            text = moneyText(item.amount),
                            color = MaterialTheme.colorScheme.onSurface,
                            style = MaterialTheme.typography.titleMedium,
                            fontWeight = FontWeight.Bold,
                        )
                        Box(
                            modifier = Modifier
                                .size(width = 96.dp, height = 8.dp)
                                .background(color = MaterialTheme.colorScheme.surfaceVariant, shape = CircleShape),
                            contentAlignment = Alignment.TopStart,
                        ) {
                            Spacer(
                                modifier = Modifier
                                    .fillMaxWidth(percent.toFloat().coerceIn(0f, 1f))
                                    .height(8.dp)
                                    .background(color = chartColors[index % chartColors.size], shape = CircleShape),
                            )
                        }
                    }
                }
            }
        }
    }
}
