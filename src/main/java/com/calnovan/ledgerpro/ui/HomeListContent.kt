/*
 * Packs every input the home screen list needs into one object that is itself a (LazyListScope) ->
 * Unit, so it can stand in for a lazy list content block. Calling it hands all stored values, plus
 * the scope it receives, to buildHomeList, which builds the list items.
 */
package com.calnovan.ledgerpro.ui

import android.content.Context
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.State
import androidx.navigation.NavHostController
import com.calnovan.ledgerpro.model.BudgetOverview
import com.calnovan.ledgerpro.model.CategoryRatio
import com.calnovan.ledgerpro.model.MonthlySummary
import com.calnovan.ledgerpro.model.RecordItem
import kotlinx.coroutines.CoroutineScope

class HomeListContent(
    val logoProgress: Animatable<Float, AnimationVector1D>,
    val navController: NavHostController,
    val homeIntroPlayed: State<Boolean>,
    val scope: CoroutineScope,
    val viewModel: LedgerViewModel,
    val showHomeBalance: State<Boolean>,
    val context: Context,
    val animatedBalance: State<Float>,
    val summary: State<MonthlySummary>,
    val budget: State<BudgetOverview>,
    val categoryData: State<List<CategoryRatio>>,
    val categoryTotal: State<Double>,
    val recentRecords: State<List<RecordItem>>
) : (LazyListScope) -> Unit {
    /**
     * Arguments follow constructor order with the list scope added last, so a new constructor
     * property must also be passed here and added to buildHomeList's parameters.
     */
    override fun invoke(listScope: LazyListScope) {
        buildHomeList(this.logoProgress, this.navController, this.homeIntroPlayed, this.scope, this.viewModel, this.showHomeBalance, this.context, this.animatedBalance, this.summary, this.budget, this.categoryData, this.categoryTotal, this.recentRecords, listScope)
    }
}
