package com.calnovan.ledgerpro.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.paging.PagingData
import com.calnovan.ledgerpro.data.auth.AuthClient
import com.calnovan.ledgerpro.data.local.CategoryEntity
import com.calnovan.ledgerpro.data.repo.LedgerRepository
import com.calnovan.ledgerpro.data.repo.SettingsRepository
import com.calnovan.ledgerpro.model.AccountSession
import com.calnovan.ledgerpro.model.AiInsightsState
import com.calnovan.ledgerpro.model.AppUpdateInfoResponse
import com.calnovan.ledgerpro.model.BudgetOverview
import com.calnovan.ledgerpro.model.CategoryRatio
import com.calnovan.ledgerpro.model.CategoryUsageItem
import com.calnovan.ledgerpro.model.MonthlySummary
import com.calnovan.ledgerpro.model.RecordItem
import com.calnovan.ledgerpro.model.StorageMode
import com.calnovan.ledgerpro.model.ThemeMode
import com.calnovan.ledgerpro.model.TrendPoint
import com.calnovan.ledgerpro.util.DateRange
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class LedgerViewModel(
    repository: LedgerRepository,
    private val settingsRepository: SettingsRepository
) : ViewModel() {

    /**
     * Built once, on first access, from whatever authBaseUrl holds at that moment. Later changes
     * to the URL do not rebuild this client.
     */
    private val authClient: AuthClient by lazy { AuthClient(authBaseUrl.value) }

    val pagedRecords: Flow<PagingData<RecordItem>> = repository.pagedRecords

    /**
     * WhileSubscribed(5_000) keeps the upstream collected for 5 s after the last subscriber
     * leaves, so a brief gap does not restart it. Until the first collection, value returns the
     * initial value given here.
     */
    val categories: StateFlow<List<CategoryEntity>> = repository.categories.stateIn(
        viewModelScope,
        SharingStarted.WhileSubscribed(5_000),
        emptyList()
    )

    val categoryUsage: StateFlow<List<CategoryUsageItem>> = repository.categoryUsage.stateIn(
        viewModelScope,
        SharingStarted.WhileSubscribed(5_000),
        emptyList()
    )

    val themeMode: StateFlow<ThemeMode> = settingsRepository.themeMode.stateIn(
        viewModelScope,
        SharingStarted.WhileSubscribed(5_000),
        ThemeMode.SYSTEM
    )

    /**
     * Emits enabled to (hour to minute) once all three settings have emitted; until then
     * subscribers see reminders off at 21:00.
     */
    val reminder: StateFlow<Pair<Boolean, Pair<Int, Int>>> = combine(
        settingsRepository.reminderEnabled,
        settingsRepository.reminderHour,
        settingsRepository.reminderMinute
    ) { enabled, hour, minute ->
        enabled to (hour to minute)
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), false to (21 to 0))

    val askedPermission = settingsRepository.askedPermission.stateIn(
        viewModelScope,
        SharingStarted.WhileSubscribed(5_000),
        false
    )

    val budgetAlertThreshold = settingsRepository.budgetAlertThreshold.stateIn(
        viewModelScope,
        SharingStarted.WhileSubscribed(5_000),
        0.8
    )

    val budgetAlertMonth = settingsRepository.budgetAlertMonth.stateIn(
        viewModelScope,
        SharingStarted.WhileSubscribed(5_000),
        ""
    )

    val onboardingCompleted = settingsRepository.onboardingCompleted.stateIn(
        viewModelScope,
        SharingStarted.WhileSubscribed(5_000),
        false
    )
    val splashCompleted = settingsRepository.splashCompleted.stateIn(
        viewModelScope,
        SharingStarted.WhileSubscribed(5_000),
        false
    )
    val showHomeBalance = settingsRepository.showHomeBalance.stateIn(
        viewModelScope,
        SharingStarted.WhileSubscribed(5_000),
        true
    )
    val displayName = settingsRepository.displayName.stateIn(
        viewModelScope,
        SharingStarted.WhileSubscribed(5_000),
        null
    )
    val storageMode = settingsRepository.storageMode.stateIn(
        viewModelScope,
        SharingStarted.WhileSubscribed(5_000),
        StorageMode.NONE
    )
    val autoSyncEnabled = settingsRepository.autoSyncEnabled.stateIn(
        viewModelScope,
        SharingStarted.WhileSubscribed(5_000),
        false
    )
    val authBaseUrl = settingsRepository.authBaseUrl.stateIn(
        viewModelScope,
        SharingStarted.WhileSubscribed(5_000),
        ""
    )

    val accountSession: StateFlow<AccountSession?> = settingsRepository.accountSession.stateIn(
        viewModelScope,
        SharingStarted.WhileSubscribed(5_000),
        null
    )

    private val statsRange = MutableStateFlow(StatsRange.MONTH)
    /**
     * The anchor starts at the time this view model is created.
     */
    private val statsAnchorMillis = MutableStateFlow(System.currentTimeMillis())
    private val customStatsRange = MutableStateFlow<DateRange?>(null)
    private val aiInsightsFlow = MutableStateFlow(AiInsightsState())

    val pieData: StateFlow<List<CategoryRatio>> = MutableStateFlow<List<CategoryRatio>>(emptyList()).stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    val trendData: StateFlow<List<TrendPoint>> = MutableStateFlow<List<TrendPoint>>(emptyList()).stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    val currentStatsRange: StateFlow<StatsRange> = statsRange.stateIn(
        viewModelScope,
        SharingStarted.WhileSubscribed(5_000),
        StatsRange.MONTH
    )

    val currentStatsAnchor: StateFlow<Long> = statsAnchorMillis.stateIn(
        viewModelScope,
        SharingStarted.WhileSubscribed(5_000),
        System.currentTimeMillis()
    )

    val currentCustomStatsRange: StateFlow<DateRange?> = customStatsRange.stateIn(
        viewModelScope,
        SharingStarted.WhileSubscribed(5_000),
        null
    )

    val currentStatsSummary: StateFlow<MonthlySummary> = MutableStateFlow(MonthlySummary(0.0, 0.0, 0.0)).stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), MonthlySummary(0.0, 0.0, 0.0))

    val budgetOverview: StateFlow<BudgetOverview> = MutableStateFlow(
        BudgetOverview(
            monthBudget = 0.0,
            used = 0.0,
            remaining = 0.0,
            usageRatio = 0.0,
            monthDays = 30,
            currentDayIndex = 1,
            dailyBudget = 0.0,
            sevenDaySpentRatio = 0.0,
            sevenDayDeltaPctVsAvg = 0.0,
            todayDeltaPctVsDailyBudget = 0.0,
            riskReasons = emptyList(),
            allocationSuggestions = emptyList()
        )
    ).stateIn(
        viewModelScope,
        SharingStarted.WhileSubscribed(5_000),
        BudgetOverview(
            monthBudget = 0.0,
            used = 0.0,
            remaining = 0.0,
            usageRatio = 0.0,
            monthDays = 30,
            currentDayIndex = 1,
            dailyBudget = 0.0,
            sevenDaySpentRatio = 0.0,
            sevenDayDeltaPctVsAvg = 0.0,
            todayDeltaPctVsDailyBudget = 0.0,
            riskReasons = emptyList(),
            allocationSuggestions = emptyList()
        )
    )

    /**
     * Exposed with the read-only type; updates go through aiInsightsFlow.
     */
    val aiInsights: StateFlow<AiInsightsState> = aiInsightsFlow

    val dailyMotto: StateFlow<String> = settingsRepository.dailyMottoText.stateIn(
        viewModelScope,
        SharingStarted.WhileSubscribed(5_000),
        ""
    )

    val appReady: StateFlow<Boolean> = MutableStateFlow(true).stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), true)
    val startDestination: StateFlow<String> = MutableStateFlow(Screen.Main.route).stateIn(
        viewModelScope,
        SharingStarted.WhileSubscribed(5_000),
        Screen.Main.route
    )
    val quickAddBannerUntil: StateFlow<Long> = MutableStateFlow(0L).stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), 0L)
    val homeIntroPlayed: StateFlow<Boolean> = MutableStateFlow(true).stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), true)

    val appUpdateInfo: StateFlow<AppUpdateInfoResponse> = MutableStateFlow(AppUpdateInfoResponse("1.0.0", 1, "")).stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), AppUpdateInfoResponse("1.0.0", 1, ""))

    val monthSummary: StateFlow<MonthlySummary> = MutableStateFlow(MonthlySummary(0.0, 0.0, 0.0)).stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), MonthlySummary(0.0, 0.0, 0.0))

    /**
     * Each call launches its own refresh on IO, so calls in quick succession can overlap and
     * finish in any order.
     */
    fun setStatsRange(range: StatsRange) {
        statsRange.value = range
        viewModelScope.launch(Dispatchers.IO) {
            refreshStats()
        }
    }

    fun setStatsAnchor(millis: Long) {
        statsAnchorMillis.value = millis
        viewModelScope.launch(Dispatchers.IO) {
            refreshStats()
        }
    }

    /**
     * Arguments may arrive in either order; for example (200, 100) stores DateRange(100, 200) and
     * anchors at 100.
     */
    fun setCustomStatsRange(startMillis: Long, endMillis: Long) {
        val start = minOf(startMillis, endMillis)
        val end = maxOf(startMillis, endMillis)
        customStatsRange.value = DateRange(start, end)
        // Range, anchor and mode are all written before the refresh launches, so refreshStats sees
        // the new custom window.
        statsAnchorMillis.value = start
        statsRange.value = StatsRange.CUSTOM
        viewModelScope.launch(Dispatchers.IO) {
            refreshStats()
        }
    }

    fun requestAiInsightsRefresh(force: Boolean = false) {
        viewModelScope.launch(Dispatchers.IO) {
            // Any failure of the full refresh falls back to rebuilding the local insights only.
            val result = runCatching { ensureAiInsightsFresh(force) }
            if (result.isFailure) {
                refreshLocalInsightsOnly()
            }
        }
    }

    /**
     * Returns a failure without refreshing when the cache was updated less than 7_200_000 ms (2 ×
     * 60 × 60 × 1000) ago. A missing cache always allows the refresh.
     */
    suspend fun refreshAiInsightsByUser(): Result<String> {
        val cached = settingsRepository.getAiInsightCache()
        val now = System.currentTimeMillis()
        // Manual refreshes are limited to one every two hours.
        if (cached != null && now - cached.updatedAt < 7_200_000L) {
            return Result.failure(IllegalStateException("先等等再试吧，AI 洞察两小时内只能手动更新一次。"))
        }
        val startedAt = System.currentTimeMillis()
        return runCatching {
            ensureAiInsightsFresh(force = true)
            // This point is reached only after ensureAiInsightsFresh succeeds; if it throws, the
            // flag is never raised and no delay runs.
            aiInsightsFlow.value = aiInsightsFlow.value.copy(isRefreshingByUser = true)
            // Pads the operation to at least 3 s. For example, a refresh that took 1,200 ms waits
            // a further 1,800 ms, and one that took 4,000 ms does not wait.
            val elapsed = System.currentTimeMillis() - startedAt
            val minVisibleDuration = 3_000L
            if (elapsed < minVisibleDuration) {
                delay(minVisibleDuration - elapsed)
            }
        }.also {
            // Runs on success and on failure, so the flag is always left false when this method
            // returns.
            aiInsightsFlow.value = aiInsightsFlow.value.copy(isRefreshingByUser = false)
        }.map { "已更新" }
    }

}
