package com.calnovan.ledgerpro.ui

import androidx.lifecycle.ViewModel
import com.calnovan.ledgerpro.data.repo.LedgerRepository
import com.calnovan.ledgerpro.data.repo.SettingsRepository
import com.calnovan.ledgerpro.model.AiInsightCachePayload
import com.calnovan.ledgerpro.model.AiInsightsState
import com.calnovan.ledgerpro.model.BudgetOverview
import com.calnovan.ledgerpro.model.CategoryRatio
import com.calnovan.ledgerpro.model.MonthlySummary
import com.calnovan.ledgerpro.model.TrendPoint
import com.calnovan.ledgerpro.util.DateRange
import com.calnovan.ledgerpro.util.dayRange
import com.calnovan.ledgerpro.util.localDateOf
import com.calnovan.ledgerpro.util.monthRange
import com.calnovan.ledgerpro.util.weekRange
import com.calnovan.ledgerpro.util.yearRange
import kotlinx.coroutines.flow.MutableStateFlow

class LedgerViewModel : ViewModel() {
    private val ledgerRepository: LedgerRepository
    private val settingsRepository: SettingsRepository
    private val statsRange: MutableStateFlow<StatsRange>
    private val statsAnchorMillis: MutableStateFlow<Long>
    private val customStatsRange: MutableStateFlow<DateRange>
    private val pieDataFlow: MutableStateFlow<List<CategoryRatio>>
    private val trendDataFlow: MutableStateFlow<List<TrendPoint>>
    private val statsSummaryFlow: MutableStateFlow<MonthlySummary>
    private val budgetOverviewFlow: MutableStateFlow<BudgetOverview>
    private val aiInsightsFlow: MutableStateFlow<AiInsightsState>

    private suspend fun refreshStats() {
        val date = localDateOf(statsAnchorMillis.value)
        val range = when (statsRange.value) {
            StatsRange.DAY -> dayRange(date)
            StatsRange.WEEK -> weekRange(date)
            StatsRange.MONTH -> monthRange(date)
            StatsRange.YEAR -> yearRange(date)
            // CUSTOM ignores the anchor date computed above.
            StatsRange.CUSTOM -> customStatsRange.value
        }
        pieDataFlow.value = ledgerRepository.categoryExpense(range)
        // The trend always follows the anchor date, so a CUSTOM range changes the pie chart and
        // summary but not the trend.
        trendDataFlow.value = ledgerRepository.trendSixMonths(statsAnchorMillis.value)
        statsSummaryFlow.value = ledgerRepository.getSummary(range)
    }

    suspend fun refreshBudget() {
        budgetOverviewFlow.value = ledgerRepository.getBudgetOverview()
    }

    private suspend fun refreshLocalInsightsOnly() {
        val records = ledgerRepository.getRecentRecordItems(24)
        val budget = ledgerRepository.getBudgetOverview()
        val localCards = buildLocalInsights(records, budget)
        // Keeps the previous timestamp because these cards come from no new AI run.
        aiInsightsFlow.value = AiInsightsState(
            cards = localCards,
            updatedAt = aiInsightsFlow.value.updatedAt,
            preparingAi = false
        )
    }

    private suspend fun loadCachedAiInsights() {
        // With no cache, the current state is left unchanged.
        val cached = settingsRepository.getAiInsightCache() ?: return
        aiInsightsFlow.value = AiInsightsState(
            cards = cached.cards,
            updatedAt = cached.updatedAt,
            preparingAi = false
        )
    }

    suspend fun ensureAiInsightsFresh(force: Boolean = false) {
        val currentCache = settingsRepository.getAiInsightCache()
        if (!force && currentCache != null) {
            aiInsightsFlow.value = AiInsightsState(
                cards = currentCache.cards,
                updatedAt = currentCache.updatedAt,
                preparingAi = false
            )
            // A cache written today is still fresh.
            val updatedDate = localDateOf(currentCache.updatedAt)
            val today = localDateOf(System.currentTimeMillis())
            // Compared by local calendar date, not elapsed time: a cache written at 23:59 is stale
            // at 00:01.
            if (updatedDate == today) {
                return
            }
        }
        // Keeps the current cards, including a stale cache just shown, visible while new insights
        // are prepared.
        aiInsightsFlow.value = aiInsightsFlow.value.copy(preparingAi = true)

        val records = ledgerRepository.getRecentRecordItems(24)
        val budget = ledgerRepository.getBudgetOverview()
        val cards = try {
            generateAiInsights(records, budget)
        } catch (_: Throwable) {
            buildLocalInsights(records, budget)
        }
        val payload = AiInsightCachePayload(
            updatedAt = System.currentTimeMillis(),
            cards = cards
        )
        settingsRepository.saveAiInsightCache(payload)
        aiInsightsFlow.value = AiInsightsState(
            cards = payload.cards,
            updatedAt = payload.updatedAt,
            preparingAi = false
        )
    }

}
