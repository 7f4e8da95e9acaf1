/*
 * Builds the statistics screen as one scrolling list: a header, range chips with income, expense
 * and balance totals, AI insight cards, a category pie, a trend chart, and per-group expense
 * details. Every figure comes from the view model's flows, collected with lifecycle awareness.
 * Range and custom-date choices, pie selection and refresh requests go back through view-model
 * calls. The screen keeps a few pieces of UI state (open dialogs, feedback text, selected pie
 * group) and hands them to the panels as values plus change callbacks. A date-range dialog, a
 * loading dialog and a status dialog are layered over the list.
 */
package com.calnovan.ledgerpro.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DateRangePicker
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import android.content.Context
import androidx.compose.material3.rememberDateRangePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.airbnb.lottie.compose.LottieAnimation
import com.airbnb.lottie.compose.LottieCompositionSpec
import com.airbnb.lottie.compose.animateLottieCompositionAsState
import com.airbnb.lottie.compose.rememberLottieComposition
import com.calnovan.ledgerpro.R
import com.calnovan.ledgerpro.model.AiInsightCard
import com.calnovan.ledgerpro.model.AiInsightTone
import com.calnovan.ledgerpro.model.AiInsightsState
import com.calnovan.ledgerpro.model.CategoryRatio
import com.calnovan.ledgerpro.model.MonthlySummary
import com.calnovan.ledgerpro.model.TrendPoint
import com.calnovan.ledgerpro.ui.components.PieChart
import com.calnovan.ledgerpro.util.dateText
import com.calnovan.ledgerpro.util.dateTimeText
import com.calnovan.ledgerpro.util.dayRange
import com.calnovan.ledgerpro.util.localDateOf
import com.calnovan.ledgerpro.util.moneyText
import com.calnovan.ledgerpro.util.pickerDateOf
import com.calnovan.ledgerpro.util.pickerMillisOf
import com.calnovan.ledgerpro.util.weekRange
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Entry composable; focusSection "category" makes the list scroll to the category pie once the
 * screen is shown.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun StatsScreen(
    viewModel: LedgerViewModel,
    padding: PaddingValues,
    focusSection: String? = null
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // These flows drive recomposition; each panel below receives plain values, not the flows.
    val statsRange by viewModel.currentStatsRange.collectAsStateWithLifecycle()
    val statsAnchor by viewModel.currentStatsAnchor.collectAsStateWithLifecycle()
    val customRange by viewModel.currentCustomStatsRange.collectAsStateWithLifecycle()
    val pieData by viewModel.pieData.collectAsStateWithLifecycle()
    val trendData by viewModel.trendData.collectAsStateWithLifecycle()
    val monthlySummary by viewModel.currentStatsSummary.collectAsStateWithLifecycle()
    val aiInsights by viewModel.aiInsights.collectAsStateWithLifecycle()
    val listState = rememberLazyListState()
    // Holds the selected pie group outside the lazy item, so selection survives the category item
    // being disposed when it scrolls off.
    var pendingAnchor by remember { mutableStateOf<String?>(null) }
    var showDatePicker by remember { mutableStateOf(false) }
    // Saveable, so after a configuration change the restored value stays false and the insight
    // icons show their final frame instead of replaying.
    var playInsightIcon by rememberSaveable { mutableStateOf(true) }
    var showStatusFeedback by remember { mutableStateOf(false) }
    // Initial text matches the dialog title; it is overwritten before the dialog is first shown.
    var feedbackText by remember { mutableStateOf("已更新") }

    // Runs once when the screen enters composition, passing false; the resulting loading state
    // shows up through aiInsights.isLoading.
    LaunchedEffect(Unit) {
        viewModel.requestAiInsightsRefresh(false)
    }

    // Keyed on focusSection, so it runs again whenever a new focus target arrives.
    LaunchedEffect(focusSection) {
        if (focusSection == "category") {
            // Index 3 is the StatsCategoryPanel item (0 header, 1 range panel, 2 AI panel, 3
            // category), so reordering or inserting items above it changes where this lands.
            listState.animateScrollToItem(3)
        }
    }
    // Let the insight icon animation play once, then freeze it on its last frame.
    LaunchedEffect(Unit) {
        // The wait is meant to cover one run of the icon animation; after it every InsightCardItem
        // switches to progress 1f.
        delay(1600)
        playInsightIcon = false
    }

    // Top and bottom padding add the caller's insets to the list's own spacing, so the first and
    // last items clear any bars the caller reserves space for.
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        state = listState,
        contentPadding = PaddingValues(
            start = 18.dp,
            top = padding.calculateTopPadding() + 14.dp,
            end = 18.dp,
            bottom = padding.calculateBottomPadding() + 26.dp
        ),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        // Item order matters: the scroll target index above counts these items.
        item { StatsHeader() }
        item {
            StatsRangePanel(
                statsRange = statsRange,
                statsAnchor = statsAnchor,
                viewModel = viewModel,
                onShowDatePickerChange = { showDatePicker = it },
                monthlySummary = monthlySummary
            )
        }
        item {
            StatsAiPanel(
                scope = scope,
                viewModel = viewModel,
                context = context,
                aiInsights = aiInsights,
                playInsightIcon = playInsightIcon,
                onFeedbackTextChange = { feedbackText = it },
                onShowStatusFeedbackChange = { showStatusFeedback = it }
            )
        }
        item {
            StatsCategoryPanel(
                pieData = pieData,
                pendingAnchor = pendingAnchor,
                onPendingAnchorChange = { pendingAnchor = it }
            )
        }
        item { StatsTrendPanel(trendData = trendData) }
        item { StatsDetailPanel(pieData = pieData) }
    }

    // The picker state is created inside this branch, so it is dropped when the dialog closes and
    // reseeded from the current custom range every time it reopens.
    if (showDatePicker) {
        val pickerState = rememberDateRangePickerState(
            initialSelectedStartDateMillis = pickerMillisOf(customRange.start),
            initialSelectedEndDateMillis = pickerMillisOf(customRange.end)
        )
        // Confirming with only a start date selected leaves the range unchanged but still closes
        // the dialog.
        AlertDialog(
            onDismissRequest = { showDatePicker = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        val start = pickerState.selectedStartDateMillis
                        val end = pickerState.selectedEndDateMillis
                        if (start != null && end != null) {
                            // The range spans the chosen days whole, in local time.
                            viewModel.setCustomStatsRange(dayRange(pickerDateOf(start)).start, dayRange(pickerDateOf(end)).end)
                        }
                        showDatePicker = false
                    }
                ) { DatePickerConfirmLabel() }
            },
            dismissButton = {
                TextButton(onClick = { showDatePicker = false }) { DatePickerCancelLabel() }
            },
            title = { DatePickerTitle() },
            text = {
                DateRangePicker(state = pickerState)
            }
        )
    }

    // Shown for any refresh in progress, whether from the first-entry request or the refresh
    // button.
    AppLoadingDialog(visible = aiInsights.isLoading, message = "正在更新 AI 洞察…")
    // The title is fixed, while the message holds either the refresh result or the failure reason.
    StatusFeedbackDialog(
        visible = showStatusFeedback,
        title = "已更新",
        message = feedbackText,
        onDismiss = { showStatusFeedback = false }
    )
}

/**
 * A selected chip uses the primary color with white text; an unselected one uses a translucent
 * surface variant with onSurface text.
 */
@Composable
private fun StatsRangeChip(
    selected: Boolean,
    label: String,
    onClick: () -> Unit
) {
    val background = if (selected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.8f)
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(18.dp))
            .background(background)
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 10.dp),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = label,
            color = if (selected) Color.White else MaterialTheme.colorScheme.onSurface,
            style = MaterialTheme.typography.bodyMedium
        )
    }
}

/**
 * Renders the insight card with a title, a subtitle and a refresh action; below it sits either a
 * loading placeholder or the list of cards.
 */
@Composable
private fun AiInsightsPanel(
    cards: List<AiInsightCard>,
    updatedAt: Long?,
    isLoading: Boolean,
    playInsightIcon: Boolean,
    onRefresh: () -> Unit
) {
    AppCard {
        // When updatedAt is null the subtitle falls back to the fixed refresh-schedule text;
        // otherwise it shows the last update time.
        SectionTitle(
            title = "AI 智能洞察",
            subtitle = updatedAt?.let { "最近更新 ${dateTimeText(it)}" } ?: "每天 00:00 自动刷新，也可手动更新。"
        ) {
            AiInsightsRefreshAction(
                isLoading = isLoading,
                onRefresh = onRefresh
            )
        }
        // The placeholder appears only on a first load with no cards; a refresh with existing
        // cards keeps them visible, and no loading with no cards shows nothing under the title.
        if (isLoading && cards.isEmpty()) {
            StatsPlaceholder(
                title = "AI 正在整理最近账单",
                message = "这次会结合预算和近期开销生成更可执行的分析。"
            )
        } else {
            cards.forEach { card ->
                InsightCardItem(card = card, playInsightIcon = playInsightIcon)
            }
        }
    }
}

/**
 * Colors one insight card by its tone and shows an animated icon beside the title, summary and
 * detail.
 */
@Composable
private fun InsightCardItem(card: AiInsightCard, playInsightIcon: Boolean) {
    // The triple holds, in order, the card background, the icon circle tint (drawn at 40% alpha)
    // and the text color.
    val colors = when (card.tone) {
        AiInsightTone.WARNING -> Triple(Color(0xFFFFF4E8), Color(0xFFFFB15A), Color(0xFFFF6A00))
        AiInsightTone.POSITIVE -> Triple(Color(0xFFE9FBF0), Color(0xFF9BE8BB), Color(0xFF11A75C))
        AiInsightTone.BUDGET -> Triple(Color(0xFFF7EEFF), Color(0xFFD7B0FF), Color(0xFF8C4CFF))
        AiInsightTone.NEUTRAL -> Triple(Color(0xFFF4F6FA), Color(0xFFD8DFEA), Color(0xFF5B6474))
    }
    // Each card loads the composition and runs its own single pass of the animation.
    val iconComposition by rememberLottieComposition(LottieCompositionSpec.RawRes(R.raw.ai_insight_icon))
    val iconProgress by animateLottieCompositionAsState(iconComposition, iterations = 1)
    Card(
        shape = RoundedCornerShape(24.dp),
        colors = CardDefaults.cardColors(containerColor = colors.first)
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 18.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top
        ) {
            Box(
                modifier = Modifier
                    .size(42.dp)
                    .background(colors.second.copy(alpha = 0.4f), CircleShape),
                contentAlignment = Alignment.Center
            ) {
                // The lambda reads playInsightIcon, so once the screen flips it to false the icon
                // jumps to its final frame regardless of its own progress.
                LottieAnimation(
                    composition = iconComposition,
                    progress = { if (playInsightIcon) iconProgress else 1f },
                    modifier = Modifier.size(24.dp)
                )
            }
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text(
                    text = card.title,
                    color = colors.third,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleMedium
                )
                Text(
                    text = card.summary,
                    color = colors.third,
                    style = MaterialTheme.typography.bodyLarge
                )
                Text(
                    text = card.detail,
                    color = colors.third.copy(alpha = 0.88f),
                    style = MaterialTheme.typography.bodyMedium
                )
            }
        }
    }
}

/**
 * Two-line text block used in place of content while there is nothing to show yet.
 */
@Composable
private fun StatsPlaceholder(title: String, message: String) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
        Text(
            text = title,
            color = MaterialTheme.colorScheme.onSurface,
            style = MaterialTheme.typography.titleMedium
        )
        Text(
            text = message,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall
        )
    }
}

/**
 * Produces the heading text for the current range from its anchor time; the custom range yields a
 * fixed label, not its dates.
 */
private fun statsRangeText(range: StatsRange, anchorMillis: Long): String {
    // Only the week, month and year cases use this local date; the day case formats the raw millis
    // directly.
    val anchorDate = localDateOf(anchorMillis)
    return when (range) {
        StatsRange.DAY -> dateText(anchorMillis)
        StatsRange.WEEK -> {
            // The heading spans the week computed from the anchor date, start and end formatted
            // the same way as a single day.
            val weekRange = weekRange(anchorDate)
            "${dateText(weekRange.start)} - ${dateText(weekRange.end)}"
        }
        // Month and year show only those fields of the anchor, via patterns yyyy-MM and yyyy.
        StatsRange.MONTH -> anchorDate.format(DateTimeFormatter.ofPattern("yyyy-MM"))
        StatsRange.YEAR -> anchorDate.format(DateTimeFormatter.ofPattern("yyyy"))
        StatsRange.CUSTOM -> "自定义时间范围"
    }
}

/**
 * Static title and description at the top of the list.
 */
@Composable
private fun StatsHeader() {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(
            text = "收支统计",
            color = MaterialTheme.colorScheme.onSurface,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.headlineSmall
        )
        Text(
            text = "按日、周、月、年或自定义范围查看收支。",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium
        )
    }
}

/**
 * Range chips and the income, expense and balance of the selected range. The custom chip only
 * opens the date picker; the range becomes CUSTOM when the picker is confirmed.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun StatsRangePanel(
    statsRange: StatsRange,
    statsAnchor: Long,
    viewModel: LedgerViewModel,
    onShowDatePickerChange: (Boolean) -> Unit,
    monthlySummary: MonthlySummary
) {
    // The heading reflects statsRange and statsAnchor as stored in the view model, so it changes
    // only after the view model updates them.
    AppCard {
        Text(
            text = statsRangeText(statsRange, statsAnchor),
            modifier = Modifier.fillMaxWidth(),
            color = MaterialTheme.colorScheme.onSurface,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.titleMedium
        )
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // The four fixed ranges switch directly through the view model; their selection
            // follows statsRange as it comes back.
            listOf(
                StatsRange.DAY to "日",
                StatsRange.WEEK to "周",
                StatsRange.MONTH to "月",
                StatsRange.YEAR to "年"
            ).forEach { (range, label) ->
                StatsRangeChip(selected = statsRange == range, label = label) {
                    viewModel.setStatsRange(range)
                }
            }
            // Tapping this chip while already on CUSTOM opens the picker again to edit the range.
            StatsRangeChip(selected = statsRange == StatsRange.CUSTOM, label = "自定义") {
                onShowDatePickerChange(true)
            }
        }
        // Each cell has weight 1f, so the three totals share the row width equally.
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            StatsTotalCell("收入", monthlySummary.income, Color(0xFF4CD964), Modifier.weight(1f))
            StatsTotalCell("支出", monthlySummary.expense, Color(0xFFFF6B6B), Modifier.weight(1f))
            StatsTotalCell("结余", monthlySummary.balance, MaterialTheme.colorScheme.primary, Modifier.weight(1f))
        }
    }
}

/**
 * One labeled total: a tinted rounded box with the label above the amount, both formatted by
 * moneyText.
 */
@Composable
private fun StatsTotalCell(label: String, amount: Double, color: Color, modifier: Modifier) {
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(18.dp))
            .background(color.copy(alpha = 0.1f))
            .padding(horizontal = 10.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        Text(text = label, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        Text(text = moneyText(amount), color = color, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleSmall)
    }
}

/**
 * The refresh button asks for a manual refresh and reports its result, or the reason it failed,
 * in the status dialog.
 */
@Composable
private fun StatsAiPanel(
    scope: CoroutineScope,
    viewModel: LedgerViewModel,
    context: Context,
    aiInsights: AiInsightsState,
    playInsightIcon: Boolean,
    onFeedbackTextChange: (String) -> Unit,
    onShowStatusFeedbackChange: (Boolean) -> Unit
) {
    // Passes the state fields through unchanged; only the refresh handler is added here.
    AiInsightsPanel(
        cards = aiInsights.cards,
        updatedAt = aiInsights.updatedAt,
        isLoading = aiInsights.isLoading,
        playInsightIcon = playInsightIcon,
        onRefresh = {
            scope.launch {
                val result = viewModel.refreshAiInsightsByUser()
                // A success value is shown as is; a failure shows its message, or the fallback
                // text when the message is null.
                onFeedbackTextChange(result.getOrElse { it.message ?: "更新失败，请稍后再试" })
                onShowStatusFeedbackChange(true)
            }
        }
    )
}

/**
 * Disabled while loading, which keeps a second refresh from being launched on top of one in
 * progress.
 */
@Composable
private fun AiInsightsRefreshAction(isLoading: Boolean, onRefresh: () -> Unit) {
    TextButton(onClick = onRefresh, enabled = !isLoading) {
        Text(text = "立即更新")
    }
}

/**
 * The selected group lives in the screen (pendingAnchor), so it survives this item leaving the
 * lazy list; the MutableState handed to PieCardItem reports every change back there.
 */
@Composable
private fun LazyItemScope.StatsCategoryPanel(
    pieData: List<CategoryRatio>,
    pendingAnchor: String?,
    onPendingAnchorChange: (String?) -> Unit
) {
    // Wraps the list in a State that always holds the latest pieData, so PieCardItem reads fresh
    // data without a new state object.
    val pieState = rememberUpdatedState(pieData)
    // Seeded from pendingAnchor only when this item enters composition; later changes to
    // pendingAnchor from outside are not copied in.
    val selectedCategory = remember { mutableStateOf(pendingAnchor) }
    // Runs after each selection change; on first composition the two values match, so nothing is
    // reported.
    LaunchedEffect(selectedCategory.value) {
        if (selectedCategory.value != pendingAnchor) onPendingAnchorChange(selectedCategory.value)
    }
    PieCardItem(pieData = pieState, selectedCategory = selectedCategory)
}

/**
 * Hands the trend points to TrendCardItem wrapped in an always-current State.
 */
@Composable
private fun LazyItemScope.StatsTrendPanel(trendData: List<TrendPoint>) {
    TrendCardItem(trend = rememberUpdatedState(trendData))
}

/** The top three groups, then every group with the items it is made of. */
@Composable
private fun LazyItemScope.StatsDetailPanel(pieData: List<CategoryRatio>) {
    // The top-three card and the full breakdown share one lazy item, so they scroll together.
    Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
        Top3CardItem(pieData = rememberUpdatedState(pieData))
        AppCard {
            SectionTitle("支出明细", "各分组及其明细项的支出金额。")
            // The group loop below draws nothing for an empty list, so this text is the only
            // content in that case.
            if (pieData.isEmpty()) {
                Text(
                    text = "当前范围暂无支出记录",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium
                )
            }
            // Each group row shows its avatar, name and total, followed by its child items.
            pieData.forEach { group ->
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    CategoryAvatar(group.iconKey)
                    Text(
                        text = group.categoryName,
                        modifier = Modifier.weight(1f),
                        color = MaterialTheme.colorScheme.onSurface,
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.titleSmall
                    )
                    Text(
                        text = moneyText(group.amount),
                        color = MaterialTheme.colorScheme.onSurface,
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.titleSmall
                    )
                }
                group.childItems.forEach { child ->
                    StatsItemRow(child)
                }
            }
        }
    }
}

/**
 * Row for one child item, with name and amount at opposite ends; the 52dp start padding indents it
 * under its group.
 */
@Composable
private fun StatsItemRow(item: CategoryRatio) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 52.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = item.categoryName,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium
        )
        Text(
            text = moneyText(item.amount),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium
        )
    }
}

/**
 * The pie of the groups, a pill per group, and the items of the selected group. Tapping the
 * selected pill again clears the selection.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun PieCardContent(
    pieData: State<List<CategoryRatio>>,
    selectedCategory: MutableState<String?>
) {
    // Read once per composition; the selected group is looked up by name, so a name missing from
    // the current data means no selection.
    val data = pieData.value
    // After a range change that drops the chosen group, selected is null while selectedCategory
    // still holds the old name, so the center falls back to the total.
    val selected = data.firstOrNull { it.categoryName == selectedCategory.value }
    SectionTitle("支出构成", "按分组查看当前范围的支出，点选分组查看明细项。")
    Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
        PieChart(data, Modifier.size(180.dp))
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Text(
                text = selected?.categoryName ?: "总支出",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall
            )
            // With groups of 30 and 70 and none selected, the center shows 100; selecting the 70
            // group shows 70.
            Text(
                text = moneyText(selected?.amount ?: data.sumOf { it.amount }),
                color = MaterialTheme.colorScheme.onSurface,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleMedium
            )
        }
    }
    // The chart and the center total still render for empty data; only the pills and child rows
    // are skipped.
    if (data.isEmpty()) {
        Text(
            text = "当前范围暂无支出记录",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium
        )
        return
    }
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        data.forEach { group ->
            FilterPill(
                selected = group.categoryName == selectedCategory.value,
                label = group.categoryName
            ) {
                // Tapping an unselected pill selects it; tapping the selected one sets null. The
                // change reaches pendingAnchor through StatsCategoryPanel's effect.
                selectedCategory.value = if (group.categoryName == selectedCategory.value) null else group.categoryName
            }
        }
    }
    // Child rows appear only for a selected group that is present in the current data.
    selected?.childItems?.forEach { child ->
        StatsItemRow(child)
    }
}

/**
 * Title text for the date range dialog.
 */
@Composable
private fun DatePickerTitle() {
    Text(text = "选择时间范围")
}

@Composable
private fun DatePickerConfirmLabel() {
    Text(text = "确定")
}

@Composable
private fun DatePickerCancelLabel() {
    Text(text = "取消")
}
