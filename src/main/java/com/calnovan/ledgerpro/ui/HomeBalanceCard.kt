/*
 * Wraps the home balance section in a large-shaped Material card and passes the stored scope, view
 * model, context and state handles unchanged to HomeCardContent on each composition. The State
 * objects go through rather than their values, so the reads happen inside HomeCardContent.
 */
package com.calnovan.ledgerpro.ui

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.Color
import com.calnovan.ledgerpro.model.BudgetOverview
import com.calnovan.ledgerpro.model.MonthlySummary
import kotlinx.coroutines.CoroutineScope

internal class HomeBalanceCard(
    private val scope: CoroutineScope,
    private val viewModel: LedgerViewModel,
    private val showHomeBalance: State<Boolean>,
    private val context: Context,
    private val animatedBalance: State<Float>,
    private val summary: State<MonthlySummary>,
    private val budget: State<BudgetOverview>,
) {
    @Composable operator fun invoke(item: LazyItemScope) {
        Card(
            shape = MaterialTheme.shapes.large,
            colors = CardDefaults.cardColors(containerColor = Color.Transparent),
        ) {
            HomeCardContent(
                scope            = scope,
                viewModel        = viewModel,
                showHomeBalance  = showHomeBalance,
                context          = context,
                animatedBalance  = animatedBalance,
                summary          = summary,
                budget           = budget,
            )
        }
    }
}
