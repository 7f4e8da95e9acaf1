package com.calnovan.ledgerpro.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.paging.PagingData
import androidx.paging.cachedIn
import com.calnovan.ledgerpro.data.ai.VolcengineClient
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
import com.calnovan.ledgerpro.util.dayRange
import com.calnovan.ledgerpro.util.monthKey
import com.calnovan.ledgerpro.util.monthRange
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class LedgerViewModel(
    private val ledgerRepository: LedgerRepository,
    private val settingsRepository: SettingsRepository
) : ViewModel() {

    /**
     * cachedIn keeps loaded pages in viewModelScope, so collectors that resubscribe, for example
     * after a configuration change, reuse them instead of reloading.
     */
    val pagedRecords: Flow<PagingData<RecordItem>> = ledgerRepository.pagingFlow.cachedIn(viewModelScope)

    val categories: StateFlow<List<CategoryEntity>> = ledgerRepository.categoriesFlow
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    val categoryUsage: StateFlow<List<CategoryUsageItem>> = ledgerRepository.categoryUsageFlow
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    val themeMode: StateFlow<ThemeMode> = settingsRepository.themeFlow
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), ThemeMode.SYSTEM)

    val reminder: StateFlow<Pair<Boolean, Pair<Int, Int>>> = settingsRepository.reminderFlow
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), false to (21 to 0))

    val askedPermission: StateFlow<Boolean> = settingsRepository.askedPermissionFlow
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), false)

    val budgetAlertThreshold: StateFlow<Double> = settingsRepository.budgetAlertThresholdFlow
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), 0.0)

    val budgetAlertMonth: StateFlow<String> = settingsRepository.budgetAlertMonthFlow
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), "")

    val onboardingCompleted: StateFlow<Boolean> = settingsRepository.onboardingCompletedFlow
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), false)

    val splashCompleted: StateFlow<Boolean> = settingsRepository.splashCompletedFlow
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), false)

    val showHomeBalance: StateFlow<Boolean> = settingsRepository.showHomeBalanceFlow
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), true)

    val displayName: StateFlow<String> = settingsRepository.displayNameFlow
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), "波普用户")

    val storageMode: StateFlow<StorageMode> = settingsRepository.storageModeFlow
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), StorageMode.LOCAL)

    val autoSyncEnabled: StateFlow<Boolean> = settingsRepository.autoSyncEnabledFlow
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), false)

    val authBaseUrl: StateFlow<String> = settingsRepository.authBaseUrlFlow
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), "https://ledger-sync.example")

    val accountSession: StateFlow<AccountSession?> = settingsRepository.accountSessionFlow
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)

    /**
     * Built on first use. NONE does no locking, so first access from two threads at once can
     * create two instances.
     */
    private val aiClient: VolcengineClient by lazy(LazyThreadSafetyMode.NONE) { VolcengineClient() }
    private val authClient: AuthClient by lazy(LazyThreadSafetyMode.NONE) { AuthClient() }

    private val statsRange = MutableStateFlow(StatsRange.MONTH)
    /**
     * The anchor is captured at construction and only moves when it is set again.
     */
    private val statsAnchorMillis = MutableStateFlow(System.currentTimeMillis())
    private val customStatsRange = MutableStateFlow<DateRange>(dayRange())
    private val pieDataFlow = MutableStateFlow<List<CategoryRatio>>(emptyList())
    private val trendDataFlow = MutableStateFlow<List<TrendPoint>>(emptyList())
    private val statsSummaryFlow = MutableStateFlow(MonthlySummary(0.0, 0.0))
    /**
     * Starts on the current month with no budget and a zero amount until refreshBudget() replaces
     * it.
     */
    private val budgetOverviewFlow = MutableStateFlow(BudgetOverview(monthKey(), null, 0.0, emptyList()))
    private val aiInsightsFlow = MutableStateFlow(AiInsightsState())
    private val appReadyFlow = MutableStateFlow(false)
    private val dailyMottoFlow = MutableStateFlow("认真记账，生活会更清晰")
    private val startDestinationFlow = MutableStateFlow<String?>(null)
    private val quickAddBannerUntilFlow = MutableStateFlow(0L)
    private val homeIntroPlayedFlow = MutableStateFlow(false)
    private val appUpdateInfoFlow = MutableStateFlow<AppUpdateInfoResponse?>(null)

    private var lastSyncedSnapshotSignature: Int? = null
    private var snapshotSyncJob: Job? = null

    /**
     * Read-only views of the private mutable flows, so only this class writes them.
     */
    val pieData: StateFlow<List<CategoryRatio>> = pieDataFlow
    val trendData: StateFlow<List<TrendPoint>> = trendDataFlow
    val currentStatsRange: StateFlow<StatsRange> = statsRange
    val currentStatsAnchor: StateFlow<Long> = statsAnchorMillis
    val currentCustomStatsRange: StateFlow<DateRange> = customStatsRange
    val currentStatsSummary: StateFlow<MonthlySummary> = statsSummaryFlow
    val budgetOverview: StateFlow<BudgetOverview> = budgetOverviewFlow
    val aiInsights: StateFlow<AiInsightsState> = aiInsightsFlow
    val dailyMotto: StateFlow<String> = dailyMottoFlow
    val appReady: StateFlow<Boolean> = appReadyFlow
    val startDestination: StateFlow<String?> = startDestinationFlow
    val quickAddBannerUntil: StateFlow<Long> = quickAddBannerUntilFlow
    val homeIntroPlayed: StateFlow<Boolean> = homeIntroPlayedFlow
    val appUpdateInfo: StateFlow<AppUpdateInfoResponse?> = appUpdateInfoFlow

    val monthSummary: StateFlow<MonthlySummary>

    init {
        // monthRange() is evaluated once, when the ViewModel is built. If the ViewModel outlives
        // the month, this summary keeps the old month's range.
        monthSummary = ledgerRepository.observeMonthlySummary(monthRange())
            .stateIn(
                viewModelScope,
                SharingStarted.WhileSubscribed(5_000),
                MonthlySummary(incomeTotal = 0.0, expenseTotal = 0.0)
            )

        // Startup order matters: the start destination is published first, so navigation can begin
        // while defaults, stats, budget, cached AI insights and the motto load. appReady is set
        // only after all of these steps, so anything waiting on it sees them done. If a step
        // throws, appReady stays false.
        viewModelScope.launch(Dispatchers.IO) {
            // first() suspends until the settings store emits its current value, so the stored
            // flags are read rather than the stateIn defaults below.
            val onboardingDone = settingsRepository.onboardingCompletedFlow.first()
            val splashDone = settingsRepository.splashCompletedFlow.first()
            // Load the remaining settings once before the first screen is chosen; the values are not needed here
            settingsRepository.displayNameFlow.first()
            settingsRepository.storageModeFlow.first()
            settingsRepository.accountSessionFlow.first()
            // Onboarding wins over splash. startDestination stays null until the settings reads
            // above have returned.
            startDestinationFlow.value = when {
                !onboardingDone -> "onboarding"
                !splashDone -> "splash"
                else -> "home"
            }
            ledgerRepository.ensureDefaultCategories()
            refreshStats()
            refreshBudget()
            loadCachedAiInsights()
            refreshDailyMotto()
            settingsRepository.touchOpenTime()
            appReadyFlow.value = true
        }
    }

}
