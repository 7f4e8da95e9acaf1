/*
 * Builds the home screen's list sections: brand row, balance card, category breakdown and recent
 * records. Two paths reach the same four card pieces. The ...Section composables take plain values
 * and wrap each one in rememberUpdatedState. buildHomeList takes State holders directly and adds
 * the four items to a LazyListScope in a fixed order. Either way the pieces read .value while they
 * compose, so a new value recomposes only the code that reads it. HomeCardContent draws the
 * balance card's body, and QuickAddBannerContent draws the banner row from a countdown and
 * animation progress that the caller supplies.
 */
package com.calnovan.ledgerpro.ui

import android.content.Context
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavHostController
import com.airbnb.lottie.LottieComposition
import com.airbnb.lottie.compose.LottieAnimation
import com.calnovan.ledgerpro.model.BudgetOverview
import com.calnovan.ledgerpro.model.CategoryRatio
import com.calnovan.ledgerpro.model.MonthlySummary
import com.calnovan.ledgerpro.model.RecordItem
import com.calnovan.ledgerpro.util.moneyText
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** The home sections HomeScreen places one per list item; each hands its values to the card pieces as State. */

@Composable
internal fun LazyItemScope.HomeIntroSection(
    logoProgress: Animatable<Float, AnimationVector1D>,
    navController: NavHostController,
    homeIntroPlayed: Boolean,
) {
    // rememberUpdatedState keeps one State object across recompositions and puts the newest
    // homeIntroPlayed into it each time, so HomeBrandRow sees the current flag without being
    // handed a new holder.
    val introPlayed = rememberUpdatedState(homeIntroPlayed)
    // HomeBrandRow returns a function of the item scope, and passing this runs it inside the
    // current list item.
    HomeBrandRow(logoProgress, navController, introPlayed)(this)
}

/**
 * The balance card gets the same wrapping: each of the four plain values becomes an updated State,
 * while scope, viewModel and context pass through as they are.
 */
@Composable
internal fun LazyItemScope.HomeSummarySection(
    scope: CoroutineScope,
    viewModel: LedgerViewModel,
    showBalance: Boolean,
    context: Context,
    animatedBalance: Float,
    summary: MonthlySummary,
    budgetOverview: BudgetOverview,
) {
    HomeBalanceCard(
        scope = scope,
        viewModel = viewModel,
        showHomeBalance = rememberUpdatedState(showBalance),
        context = context,
        animatedBalance = rememberUpdatedState(animatedBalance),
        summary = rememberUpdatedState(summary),
        budget = rememberUpdatedState(budgetOverview),
    )(this)
}

@Composable
internal fun LazyItemScope.HomeCategorySection(categoryItems: List<CategoryRatio>, displayTotal: Double) {
    // Unlike the brand row and balance card, the category piece is called directly rather than
    // through an item-scope function. displayTotal is passed alongside the ratios and is not
    // summed from them here.
    HomeScreenCategoryItem(
        categoryData = rememberUpdatedState(categoryItems),
        categoryTotal = rememberUpdatedState(displayTotal),
    )
}

@Composable
internal fun LazyItemScope.HomeRecentSection(recentItems: List<RecordItem>, navController: NavHostController) {
    // A tapped record opens the editor route built from its id, so id 42 gives editor/42.
    // buildHomeList builds the same route text, so a change to the route must be made in both
    // places.
    HomeScreenRecentItem(
        recentRecords = rememberUpdatedState(recentItems),
        onRecordClick = { navController.navigate("editor/${it.id}") },
    )
}

/**
 * The same home list as HomeScreen's, built on a LazyListScope from State holders (HomeListContent's
 * order). The last three are the category breakdown, its total and the recent records.
 */
internal fun buildHomeList(
    logoProgress: Animatable<Float, AnimationVector1D>,
    navController: NavHostController,
    homeIntroPlayed: State<Boolean>,
    scope: CoroutineScope,
    viewModel: LedgerViewModel,
    showHomeBalance: State<Boolean>,
    context: Context,
    animatedBalance: State<Float>,
    summary: State<MonthlySummary>,
    budget: State<BudgetOverview>,
    categoryData: State<List<CategoryRatio>>,
    categoryTotal: State<Double>,
    recentRecords: State<List<RecordItem>>,
    listScope: LazyListScope,
) {
    // There are four items, none with a key, in the same order as the Section composables: brand
    // row, balance card, categories, recent records. Reordering them here changes the order on
    // screen.
    listScope.item { HomeBrandRow(logoProgress, navController, homeIntroPlayed)(this) }
    listScope.item {
        // The balance card's arguments are positional here, so their order must match
        // HomeBalanceCard's parameter order.
        HomeBalanceCard(scope, viewModel, showHomeBalance, context, animatedBalance, summary, budget)(this)
    }
    listScope.item {
        HomeScreenCategoryItem(categoryData, categoryTotal)
    }
    listScope.item {
        HomeScreenRecentItem(recentRecords) { navController.navigate("editor/${it.id}") }
    }
}

/**
 * The balance card: month balance, income, expense and the budget left (digits masked with '*'
 * while hidden), the eye that switches them, and the daily motto.
 */
@Composable
internal fun HomeCardContent(
    scope: CoroutineScope,
    viewModel: LedgerViewModel,
    showHomeBalance: State<Boolean>,
    context: Context,
    animatedBalance: State<Float>,
    summary: State<MonthlySummary>,
    budget: State<BudgetOverview>,
) {
    // collectAsStateWithLifecycle stops collecting the motto while the lifecycle is below STARTED,
    // and the Text at the bottom shows the last value it held.
    val motto by viewModel.dailyMotto.collectAsStateWithLifecycle()
    // The lambda reads showHomeBalance.value each time it is called during composition, so one
    // toggle recomposes all four amounts at once. For example, an income of 1200.0 goes through
    // moneyText while shown and through maskedMoneyText while hidden.
    val amountText: (Double) -> String = { if (showHomeBalance.value) moneyText(it) else maskedMoneyText(it) }
    // background comes before padding in the chain, so the gradient fills the whole card,
    // including the 22dp inset. The last gradient stop is a fixed blue that does not follow the
    // theme.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(
                Brush.linearGradient(
                    listOf(
                        MaterialTheme.colorScheme.primary,
                        MaterialTheme.colorScheme.primary.copy(alpha = 0.88f),
                        Color(0xFF4FB0FF),
                    )
                )
            )
            .padding(22.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            Text("本月结余", style = MaterialTheme.typography.labelLarge, color = Color.White.copy(alpha = 0.86f))
            // clip comes before clickable, so the touch ripple is bounded to the circle. padding
            // comes after clickable, so the tap area is 4dp larger than the icon on each side.
            Box(
                modifier = Modifier
                    .clip(CircleShape)
                    .clickable { scope.launch { toggleHomeBalance(viewModel, showHomeBalance, context) } }
                    .padding(4.dp),
            ) {
                // The icon is handed the same State holder as the amounts, so it can follow the
                // same switch.
                BalanceVisibilityIcon(showHomeBalance)()
            }
        }
        // The balance is the animated Float widened to Double, so the number drawn follows the
        // caller's animation frame by frame; summary's own fields are not used for this line.
        Text(
            amountText(animatedBalance.value.toDouble()),
            color = Color.White,
            fontSize = 34.sp,
            fontWeight = FontWeight.Bold,
        )
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            // Each of the three figures gets weight 1f, so the row splits into equal thirds
            // whatever the text widths.
            HomeBalanceFigure("本月收入", amountText(summary.value.income), Modifier.weight(1f))
            HomeBalanceFigure("本月支出", amountText(summary.value.expense), Modifier.weight(1f))
            // No total budget set means nothing is left to show.
            HomeBalanceFigure("预算剩余", budget.value.totalRemain?.let(amountText) ?: "未设置", Modifier.weight(1f))
        }
        // The motto is drawn as received and is not masked when the amounts are hidden.
        Text(motto, style = MaterialTheme.typography.bodySmall, color = Color.White.copy(alpha = 0.86f))
    }
}

@Composable
private fun HomeBalanceFigure(label: String, value: String, modifier: Modifier) {
    Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(label, style = MaterialTheme.typography.bodySmall, color = Color.White.copy(alpha = 0.78f))
        Text(value, style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.Bold, color = Color.White)
    }
}

/** The quick-add banner's content: the animation, the prompt and the seconds left. */
@Composable
internal fun QuickAddBannerContent(
    secondsRemaining: Int,
    lottieProgress: Float,
    lottieComposition: LottieComposition?,
) {
    // Nothing here counts down or advances the animation. secondsRemaining and lottieProgress are
    // drawn as given, so the caller drives both and recomposes this content when either changes.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // progress is passed as a lambda, as LottieAnimation takes it, and returns the value
        // captured in this composition. The nullable composition is handed on unchanged.
        LottieAnimation(
            composition = lottieComposition,
            progress = { lottieProgress },
            modifier = Modifier.size(40.dp),
        )
        // weight(1f) gives the two texts all the width left after the fixed 40dp animation and the
        // 12dp gap.
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(
                "记账成功，再记一笔",
                style = MaterialTheme.typography.titleSmall,
                fontWeight = FontWeight.Bold,
                color = MaterialTheme.colorScheme.onPrimary,
            )
            Text(
                "$secondsRemaining 秒后自动收起",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onPrimary.copy(alpha = 0.8f),
            )
        }
    }
}
