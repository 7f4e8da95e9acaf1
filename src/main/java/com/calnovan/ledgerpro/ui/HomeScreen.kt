package com.calnovan.ledgerpro.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.blur
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavHostController
import androidx.paging.compose.collectAsLazyPagingItems
import com.airbnb.lottie.compose.LottieCompositionSpec
import com.airbnb.lottie.compose.LottieConstants
import com.airbnb.lottie.compose.animateLottieCompositionAsState
import com.airbnb.lottie.compose.rememberLottieComposition
import com.calnovan.ledgerpro.R
import com.calnovan.ledgerpro.model.CategoryRatio
import com.calnovan.ledgerpro.model.RecordItem
import com.calnovan.ledgerpro.model.RecordType
import com.calnovan.ledgerpro.util.dateText
import com.calnovan.ledgerpro.util.monthKey
import com.calnovan.ledgerpro.util.moneyText
import kotlinx.coroutines.delay
import kotlin.math.ceil

@Composable
fun HomeScreen(
    viewModel: LedgerViewModel,
    navController: NavHostController,
    padding: PaddingValues,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val records = viewModel.pagedRecords.collectAsLazyPagingItems()
    val summary by viewModel.monthSummary.collectAsStateWithLifecycle()
    val budgetOverview by viewModel.budgetOverview.collectAsStateWithLifecycle()
    val showBalance by viewModel.showHomeBalance.collectAsStateWithLifecycle()
    val quickAddUntil by viewModel.quickAddBannerUntil.collectAsStateWithLifecycle()
    val homeIntroPlayed by viewModel.homeIntroPlayed.collectAsStateWithLifecycle()
    val snapshotItems = records.itemSnapshotList.items
    // Re-keyed whenever the loaded snapshot changes, so the derivations below recompute only when
    // paging delivers new items.
    val pagedItems by remember(snapshotItems) { derivedStateOf { snapshotItems } }
    // Fixed on first composition, so a screen left open past midnight at month end keeps filtering
    // by the earlier month.
    val currentMonthKey = remember { monthKey() }
    // Builds the category breakdown from the loaded pages only. Records on pages not yet fetched
    // are left out, so the totals can grow as the user scrolls. Only expenses dated in the current
    // month count. A record with no category or icon falls into one shared fallback group. Every
    // group gets categoryId 0, so the id cannot tell groups apart.
    val categoryItems by remember(pagedItems) {
        derivedStateOf {
            pagedItems
                .filter { it.type == RecordType.EXPENSE && monthKey(it.dateMillis) == currentMonthKey }
                .groupBy { (it.categoryName ?: "未分类") to (it.categoryIconKey ?: "other") }
                .map { (key, values) ->
                    CategoryRatio(
                        categoryId = 0L,
                        categoryName = key.first,
                        iconKey = key.second,
                        amount = values.sumOf(RecordItem::amount),
                    )
                }
                .sortedByDescending { it.amount }
        }
    }
    val displayTotal by remember(categoryItems) {
        derivedStateOf { categoryItems.sumOf(CategoryRatio::amount) }
    }
    val recentItems by remember(pagedItems) {
        // The five newest loaded records, assuming the pager returns them newest first.
        derivedStateOf { pagedItems.take(5) }
    }
    val animatedBalance by animateFloatAsState(
        targetValue = summary.balance.toFloat(),
        animationSpec = tween(durationMillis = 900),
        label = "homeBalance",
    )
    val logoProgress = remember { Animatable(0f) }
    val onClearQuickAdd = remember(viewModel) { { viewModel.clearQuickAddBanner() } }
    // Lets the countdown effect call the latest callback without restarting when the lambda
    // changes.
    val clearQuickAdd by rememberUpdatedState(onClearQuickAdd)

    var quickAddVisible by remember { mutableStateOf(false) }
    var quickAddSecondsRemaining by remember { mutableIntStateOf(5) }

    // First visit: fade the logo in, hold it, then slide it into place.
    LaunchedEffect(homeIntroPlayed) {
        // The played flag is set only after the full sequence finishes. If the effect is cancelled
        // mid-way, the intro runs again on the next visit.
        if (homeIntroPlayed) {
            logoProgress.snapTo(1f)
        } else {
            logoProgress.snapTo(0f)
            // 0.34 matches the fade-in threshold in HomeBrandArea, so this step is the pure fade
            // and the hold keeps the logo centred.
            logoProgress.animateTo(0.34f, tween(900))
            delay(1000)
            logoProgress.animateTo(1f, tween(1100))
            viewModel.markHomeIntroPlayed()
        }
    }

    // quickAddUntil is an epoch-millis deadline. A value of 0 or less means no banner. A new
    // deadline restarts the countdown.
    LaunchedEffect(quickAddUntil) {
        if (quickAddUntil <= 0L) {
            quickAddVisible = false
            return@LaunchedEffect
        }
        val remaining = (quickAddUntil - System.currentTimeMillis()).coerceAtLeast(0L)
        if (remaining <= 0L) {
            quickAddVisible = false
            clearQuickAdd()
            return@LaunchedEffect
        }
        quickAddVisible = true
        // Rounds up so a partial second still shows. For example, 4200 ms left shows 5. At least 1
        // is shown on entry, so the banner never opens at 0.
        quickAddSecondsRemaining = ceil(remaining / 1000.0).toInt().coerceAtLeast(1)
        if (System.currentTimeMillis() >= quickAddUntil) {
            quickAddVisible = false
            clearQuickAdd()
            return@LaunchedEffect
        }
        // The first tick waits a full second because the starting value was just set above.
        delay(1000)
        while (true) {
            val secondsLeft = (quickAddUntil - System.currentTimeMillis()).coerceAtLeast(0L)
            // Inside the loop, 0 is allowed, since the banner is hidden on the same tick the
            // deadline passes.
            quickAddSecondsRemaining = ceil(secondsLeft / 1000.0).toInt().coerceAtLeast(0)
            if (System.currentTimeMillis() >= quickAddUntil) {
                quickAddVisible = false
                clearQuickAdd()
                return@LaunchedEffect
            }
            delay(1000)
        }
    }

    val contentPadding = PaddingValues(
        start = 18.dp,
        top = padding.calculateTopPadding() + 6.dp,
        end = 18.dp,
        bottom = padding.calculateBottomPadding() + 92.dp,
    )
    Box(modifier = Modifier.fillMaxSize()) {
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = contentPadding,
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            item { HomeIntroSection(logoProgress, navController, homeIntroPlayed) }
            item {
                HomeSummarySection(
                    scope,
                    viewModel,
                    showBalance,
                    context,
                    animatedBalance,
                    summary,
                    budgetOverview
                )
            }
            item { HomeCategorySection(categoryItems, displayTotal) }
            item { HomeRecentSection(recentItems, navController) }
        }
        QuickAddBanner(
            visible = quickAddVisible,
            secondsRemaining = quickAddSecondsRemaining,
            modifier = Modifier.align(Alignment.BottomCenter),
            bottomOffset = (padding.calculateBottomPadding() - 2.dp).coerceAtLeast(0.dp),
            onClick = { navController.navigate("editor") },
        )
    }
}

@Composable
fun HomeBrandArea(progress: Float, showAll: Boolean, modifier: Modifier = Modifier) {
    val rawProgress = if (showAll) 1f else progress.coerceIn(0f, 1f)
    // The first 34% of progress is the fade-in. For example, rawProgress 0.17 gives alpha 0.5 and
    // a blur of 7dp.
    val logoAlpha = (rawProgress / 0.34f).coerceIn(0f, 1f)
    // Ease-out curve over the last 66% of progress. For example, rawProgress 0.67 gives t = 0.5
    // and a move progress of 1 - 0.5² = 0.75.
    val logoMoveProgress = 1f - (1f - ((rawProgress - 0.34f) / 0.66f).coerceIn(0f, 1f)).let { it * it }
    val blurRadius = if (rawProgress < 0.34f) 14.dp * (1f - logoAlpha) else 0.dp
    BoxWithConstraints(
        modifier = modifier
            .fillMaxWidth()
            .height(56.dp)
            .graphicsLayer { clip = false },
        contentAlignment = Alignment.CenterStart,
    ) {
        val logoWidth = maxWidth * 0.46f
        // Starting offset that places the logo near the centre. For example, with maxWidth 360dp
        // the logo is 165.6dp wide and starts about 75.8dp from the left. It ends at 0 when move
        // progress reaches 1.
        val startOffset = (maxWidth - logoWidth) / 2f * 0.78f
        val logoOffset = startOffset * (1f - logoMoveProgress)
        Box(
            modifier = Modifier
                .offset { IntOffset(logoOffset.roundToPx(), 0) }
                .graphicsLayer { clip = false },
            contentAlignment = Alignment.TopStart,
        ) {
            Image(
                painter = painterResource(R.drawable.home_logo),
                contentDescription = "波普记账",
                modifier = Modifier
                    .padding(vertical = 6.dp)
                    .height(30.dp)
                    .alpha(logoAlpha)
                    .blur(blurRadius),
                contentScale = ContentScale.Fit,
            )
        }
    }
}

/**
 * Digits become '*' while the symbol and separators stay, so the masked text has the same length
 * and shape as the real amount.
 */
fun maskedMoneyText(amount: Double): String = moneyText(amount).map { if (it.isDigit()) '*' else it }.joinToString("")

@Composable
private fun QuickAddBanner(
    visible: Boolean,
    secondsRemaining: Int,
    modifier: Modifier = Modifier,
    bottomOffset: Dp,
    onClick: () -> Unit,
) {
    val lottieComposition by rememberLottieComposition(LottieCompositionSpec.RawRes(R.raw.quick_add_again))
    val lottieProgress by animateLottieCompositionAsState(
        composition = lottieComposition,
        iterations = LottieConstants.IterateForever,
    )

    AnimatedVisibility(
        visible = visible,
        modifier = modifier.padding(start = 18.dp, end = 18.dp, bottom = bottomOffset),
        enter = slideInVertically(animationSpec = tween(240)) { it / 2 } + fadeIn(animationSpec = tween(200)),
        exit = slideOutVertically(animationSpec = tween(200)) { it / 2 } + fadeOut(animationSpec = tween(160)),
    ) {
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(onClick = onClick),
            shape = MaterialTheme.shapes.large,
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.primary),
            elevation = CardDefaults.cardElevation(defaultElevation = 0.dp),
        ) {
            QuickAddBannerContent(
                secondsRemaining = secondsRemaining,
                lottieProgress = lottieProgress,
                lottieComposition = lottieComposition,
            )
        }
    }
}

@Composable fun HomePlaceholder(title: String, subtitle: String) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(title, style = MaterialTheme.typography.titleMedium, color = MaterialTheme.colorScheme.onSurface)
        Text(subtitle, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

@Composable fun CompactTransactionRow(item: RecordItem) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Row(
            modifier = Modifier.weight(1f),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            CategoryAvatar(item.categoryIconKey, Modifier.size(42.dp))
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(
                    item.categoryName ?: "未分类",
                    style = MaterialTheme.typography.titleMedium,
                    color = MaterialTheme.colorScheme.onSurface,
                )
                Text(
                    item.note.ifBlank { dateText(item.dateMillis) },
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
        Text(
            text = (if (item.type == RecordType.INCOME) "+" else "-") + moneyText(item.amount).removePrefix("¥"),
            color = if (item.type == RecordType.INCOME) Color(0xFF4CD964) else Color(0xFFFF3B30),
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.Bold,
        )
    }
}

@Composable fun CategoryLegendRow(index: Int, label: String, amount: Double, total: Double) {
    // Colours repeat by index, so the fifth row reuses the first colour.
    val colors = listOf(MaterialTheme.colorScheme.primary, Color(0xFF34C6FF), Color(0xFFFFB84D), Color(0xFF4CD964))
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(modifier = Modifier.size(10.dp).background(colors[index % colors.size], CircleShape))
            Text(label, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurface)
        }
        // A total of 0 or less shows 0% and avoids dividing by zero. Percentages are truncated,
        // for example 33.9 becomes 33, so the rows may add up to less than 100.
        val percent = if (total <= 0) 0 else ((amount / total) * 100).toInt()
        Text(
            "${moneyText(amount)} / $percent%",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}
