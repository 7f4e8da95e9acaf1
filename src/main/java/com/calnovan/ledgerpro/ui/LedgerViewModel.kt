/*
 * Holds the ledger app's screen state and routes user actions to the ledger and settings
 * repositories, keeping the derived views current. Repository flows are exposed as StateFlows,
 * while stats, budget, AI insight cards, the daily motto and the start route live in private
 * MutableStateFlows that the refresh helpers rewrite. Most write actions follow one path: validate
 * the input, write through a repository, rerun the stats, budget and local-insight refreshes, then
 * call scheduleSnapshotSync. Cloud login, upload and restore go through authClient and share
 * lastSyncedSnapshotSignature, which lets unchanged snapshots be skipped. The init block loads
 * settings, picks the first screen and only then marks the app ready.
 */
package com.calnovan.ledgerpro.ui

import android.content.Context
import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.paging.PagingData
import androidx.paging.cachedIn
import com.calnovan.ledgerpro.BuildConfig
import com.calnovan.ledgerpro.data.ai.VolcengineClient
import com.calnovan.ledgerpro.data.auth.AuthClient
import com.calnovan.ledgerpro.data.local.CategoryEntity
import com.calnovan.ledgerpro.data.local.RecordEntity
import com.calnovan.ledgerpro.data.repo.LedgerRepository
import com.calnovan.ledgerpro.data.repo.SettingsRepository
import com.calnovan.ledgerpro.model.AccountSession
import com.calnovan.ledgerpro.model.AiInsightCachePayload
import com.calnovan.ledgerpro.model.AiInsightCard
import com.calnovan.ledgerpro.model.AiInsightTone
import com.calnovan.ledgerpro.model.AiInsightsState
import com.calnovan.ledgerpro.model.AppUpdateInfoResponse
import com.calnovan.ledgerpro.model.BudgetOverview
import com.calnovan.ledgerpro.model.CategoryRatio
import com.calnovan.ledgerpro.model.CategoryUsageItem
import com.calnovan.ledgerpro.model.MonthlySummary
import com.calnovan.ledgerpro.model.RecordItem
import com.calnovan.ledgerpro.model.RecordType
import com.calnovan.ledgerpro.model.SmartChatEntry
import com.calnovan.ledgerpro.model.StorageMode
import com.calnovan.ledgerpro.model.ThemeMode
import com.calnovan.ledgerpro.model.TrendPoint
import com.calnovan.ledgerpro.model.toAccountSession
import com.calnovan.ledgerpro.util.DateRange
import com.calnovan.ledgerpro.util.TOTAL_BUDGET_CATEGORY_ID
import com.calnovan.ledgerpro.util.dateText
import com.calnovan.ledgerpro.util.dateTimeText
import com.calnovan.ledgerpro.util.dayRange
import com.calnovan.ledgerpro.util.isItemCategory
import com.calnovan.ledgerpro.util.localDateOf
import com.calnovan.ledgerpro.util.moneyText
import com.calnovan.ledgerpro.util.monthKey
import com.calnovan.ledgerpro.util.monthRange
import com.calnovan.ledgerpro.util.weekRange
import com.calnovan.ledgerpro.util.yearRange
import java.util.Locale
import kotlin.math.abs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * Takes both repositories through its constructor and owns every coroutine it starts through
 * viewModelScope, so pending syncs and refreshes end when the ViewModel is cleared.
 */
class LedgerViewModel(
    private val ledgerRepository: LedgerRepository,
    private val settingsRepository: SettingsRepository
) : ViewModel() {

    /**
     * cachedIn keeps the loaded pages in viewModelScope, so collectors that resubscribe, for
     * example after a configuration change, reuse them instead of reloading.
     */
    val pagedRecords: Flow<PagingData<RecordItem>> = ledgerRepository.pagingFlow.cachedIn(viewModelScope)

    /**
     * Started eagerly because moveCategory, addCategoryAndReturnId, processSmartText and
     * processImageLedger read categories.value directly, with no UI collector guaranteed to be
     * active.
     */
    val categories: StateFlow<List<CategoryEntity>> = ledgerRepository.categoriesFlow
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /**
     * WhileSubscribed(5_000) keeps the upstream alive for five seconds after the last collector
     * leaves, so a quick screen switch does not restart the query.
     */
    val categoryUsage: StateFlow<List<CategoryUsageItem>> = ledgerRepository.categoryUsageFlow
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    val themeMode: StateFlow<ThemeMode> = settingsRepository.themeFlow
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), ThemeMode.SYSTEM)

    /**
     * The value is (enabled, (hour, minute)); until the stored value arrives it reads as disabled
     * at 21:00.
     */
    val reminder: StateFlow<Pair<Boolean, Pair<Int, Int>>> = settingsRepository.reminderFlow
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), false to (21 to 0))

    /**
     * Null means the stored flag has not been read yet, which keeps it apart from a stored false.
     */
    val askedPermission: StateFlow<Boolean?> = settingsRepository.askedPermissionFlow
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)

    val budgetAlertThreshold: StateFlow<Double> = settingsRepository.budgetAlertThresholdFlow
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), 0.0)

    val budgetAlertMonth: StateFlow<String?> = settingsRepository.budgetAlertMonthFlow
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)

    val onboardingCompleted: StateFlow<Boolean> = settingsRepository.onboardingCompletedFlow
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), false)

    val splashCompleted: StateFlow<Boolean> = settingsRepository.splashCompletedFlow
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), false)

    val showHomeBalance: StateFlow<Boolean> = settingsRepository.showHomeBalanceFlow
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), true)

    /**
     * This and the next four are started eagerly because cloud and sync methods read their .value
     * synchronously; a lazily started flow would still hold its initial value there.
     */
    val displayName: StateFlow<String> = settingsRepository.displayNameFlow
        .stateIn(viewModelScope, SharingStarted.Eagerly, "")
    val storageMode: StateFlow<StorageMode> = settingsRepository.storageModeFlow
        .stateIn(viewModelScope, SharingStarted.Eagerly, StorageMode.LOCAL)
    val autoSyncEnabled: StateFlow<Boolean> = settingsRepository.autoSyncEnabledFlow
        .stateIn(viewModelScope, SharingStarted.Eagerly, false)
    /**
     * Until the stored value loads, the build's default auth address is used.
     */
    val authBaseUrl: StateFlow<String> = settingsRepository.authBaseUrlFlow
        .stateIn(viewModelScope, SharingStarted.Eagerly, BuildConfig.DEFAULT_AUTH_BASE_URL)
    /**
     * A null session means signed out; every cloud method checks this before doing anything.
     */
    val accountSession: StateFlow<AccountSession?> = settingsRepository.accountSessionFlow
        .stateIn(viewModelScope, SharingStarted.Eagerly, null)

    /**
     * Both clients are created on first use; LazyThreadSafetyMode.NONE adds no locking around that
     * creation.
     */
    private val aiClient: VolcengineClient by lazy(LazyThreadSafetyMode.NONE) { VolcengineClient() }
    private val authClient: AuthClient by lazy(LazyThreadSafetyMode.NONE) { AuthClient() }

    /**
     * The range kind, anchor time and custom range are the three inputs that refreshStats reads to
     * choose its date window.
     */
    private val statsRange = MutableStateFlow(StatsRange.MONTH)
    private val statsAnchorMillis = MutableStateFlow(System.currentTimeMillis())
    private val customStatsRange = MutableStateFlow<DateRange>(dayRange())
    private val pieDataFlow = MutableStateFlow<List<CategoryRatio>>(emptyList())
    private val trendDataFlow = MutableStateFlow<List<TrendPoint>>(emptyList())
    private val statsSummaryFlow = MutableStateFlow(MonthlySummary(0.0, 0.0))
    /**
     * Starts as the current month key with no budget and zero spending until refreshBudget
     * replaces it.
     */
    private val budgetOverviewFlow = MutableStateFlow(BudgetOverview(monthKey(), null, 0.0, emptyList()))
    private val aiInsightsFlow = MutableStateFlow(AiInsightsState())
    private val appReadyFlow = MutableStateFlow(false)
    /**
     * A placeholder motto shown until refreshDailyMotto replaces it with the cached or generated
     * one.
     */
    private val dailyMottoFlow = MutableStateFlow("认真记账，生活会更清晰")
    /**
     * Null until init picks a route; after that the mark and reset methods near the end move it
     * between onboarding, splash and home.
     */
    private val startDestinationFlow = MutableStateFlow<String?>(null)
    /**
     * Epoch millis until which the quick-add banner should show; 0 means hidden.
     */
    private val quickAddBannerUntilFlow = MutableStateFlow(0L)
    private val homeIntroPlayedFlow = MutableStateFlow(false)
    private val appUpdateInfoFlow = MutableStateFlow<AppUpdateInfoResponse?>(null)

    /**
     * Signature of the snapshot last known to match the cloud copy; null makes the next sync
     * upload whatever it builds.
     */
    private var lastSyncedSnapshotSignature: Int? = null
    /**
     * The pending debounced sync; each scheduleSnapshotSync call cancels it before starting a new
     * one.
     */
    private var snapshotSyncJob: Job? = null

    /**
     * Read-only views over the private mutable flows, so only this class can write them.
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

    /**
     * Assigned in init from monthRange() with no argument, so the range is fixed at construction
     * time and is not recomputed later.
     */
    val monthSummary: StateFlow<MonthlySummary>

    init {
        monthSummary = ledgerRepository.observeMonthlySummary(monthRange())
            .stateIn(
                viewModelScope,
                SharingStarted.WhileSubscribed(5_000),
                MonthlySummary(income = 0.0, expense = 0.0)
            )

        // Startup sequence on the IO dispatcher; the steps run one after another, and appReady
        // turns true only if all of them finish without throwing.
        viewModelScope.launch(Dispatchers.IO) {
            // first() suspends until the settings store emits its stored value, so the route below
            // uses real settings and not the StateFlow defaults.
            val onboardingDone = settingsRepository.onboardingCompletedFlow.first()
            val splashDone = settingsRepository.splashCompletedFlow.first()
            // Load the remaining settings once before the first screen is chosen; the values are not needed here
            settingsRepository.displayNameFlow.first()
            settingsRepository.storageModeFlow.first()
            settingsRepository.accountSessionFlow.first()
            // Onboarding takes priority over splash; for example, onboarding done with splash not
            // done gives "splash", and both done gives "home".
            startDestinationFlow.value = when {
                !onboardingDone -> "onboarding"
                !splashDone -> "splash"
                else -> "home"
            }
            // Default categories are ensured before the first stats and budget refresh, so those
            // read a populated category table.
            ledgerRepository.ensureDefaultCategories()
            refreshStats()
            refreshBudget()
            loadCachedAiInsights()
            refreshDailyMotto()
            settingsRepository.touchOpenTime()
            appReadyFlow.value = true
        }
    }

    /**
     * The new range is stored first so the launched refreshStats reads it; every call launches its
     * own refresh, each reading whatever values are current when it runs.
     */
    fun setStatsRange(range: StatsRange) {
        statsRange.value = range
        viewModelScope.launch(Dispatchers.IO) {
            refreshStats()
        }
    }

    /**
     * Moves the stats window to the period around this time; refreshStats derives the day, week,
     * month or year from it.
     */
    fun setStatsAnchor(millis: Long) {
        statsAnchorMillis.value = millis
        viewModelScope.launch(Dispatchers.IO) {
            refreshStats()
        }
    }

    /**
     * Arguments given in either order are normalised; for example (500, 100) stores DateRange(100,
     * 500), anchors at 100 and switches to CUSTOM.
     */
    fun setCustomStatsRange(startMillis: Long, endMillis: Long) {
        val start = minOf(startMillis, endMillis)
        val end = maxOf(startMillis, endMillis)
        customStatsRange.value = DateRange(start, end)
        statsAnchorMillis.value = start
        statsRange.value = StatsRange.CUSTOM
        viewModelScope.launch(Dispatchers.IO) {
            refreshStats()
        }
    }

    /**
     * Fire and forget: if ensureAiInsightsFresh throws, the cards are rebuilt locally and the last
     * AI timestamp is kept.
     */
    fun requestAiInsightsRefresh(force: Boolean = false) {
        viewModelScope.launch(Dispatchers.IO) {
            val result = runCatching { ensureAiInsightsFresh(force) }
            if (result.isFailure) {
                refreshLocalInsightsOnly()
            }
        }
    }

    /**
     * User-triggered refresh that is rejected while the cache is younger than two hours; for
     * example a cache written 3,600,000 ms ago fails because 3,600,000 < 7,200,000.
     */
    suspend fun refreshAiInsightsByUser(): Result<String> {
        val cached = settingsRepository.getAiInsightCache()
        val now = System.currentTimeMillis()
        // Manual refreshes are limited to one every two hours.
        if (cached != null && now - cached.updatedAt < 7_200_000L) {
            return Result.failure(IllegalStateException("先等等再试吧，AI 洞察两小时内只能手动更新一次。"))
        }
        // The start time is taken before the refresh so the minimum display time below counts the
        // network call too.
        val startedAt = System.currentTimeMillis()
        // Any exception from the refresh becomes a failure; also() then clears isLoading on
        // success and failure alike, and map swaps the success value for a fixed message.
        return runCatching {
            ensureAiInsightsFresh(force = true)
            aiInsightsFlow.value = aiInsightsFlow.value.copy(isLoading = true)
            val elapsed = System.currentTimeMillis() - startedAt
            // Keeps the loading state for at least three seconds; for example a refresh that took
            // 1,200 ms is followed by a 1,800 ms delay.
            val minVisibleDuration = 3_000L
            if (elapsed < minVisibleDuration) {
                delay(minVisibleDuration - elapsed)
            }
        }.also {
            aiInsightsFlow.value = aiInsightsFlow.value.copy(isLoading = false)
        }.map { "已更新" }
    }

    /**
     * Builds the date window from the selected range kind and the anchor, then runs three
     * repository reads in sequence and publishes each result.
     */
    private suspend fun refreshStats() {
        val date = localDateOf(statsAnchorMillis.value)
        val range = when (statsRange.value) {
            StatsRange.DAY -> dayRange(date)
            StatsRange.WEEK -> weekRange(date)
            StatsRange.MONTH -> monthRange(date)
            StatsRange.YEAR -> yearRange(date)
            // CUSTOM ignores the anchor and uses the stored range directly; setCustomStatsRange
            // keeps the anchor on its start.
            StatsRange.CUSTOM -> customStatsRange.value
        }
        pieDataFlow.value = ledgerRepository.categoryExpense(range)
        // The trend is always computed from the anchor alone, so it does not follow the pie and
        // summary window.
        trendDataFlow.value = ledgerRepository.trendSixMonths(statsAnchorMillis.value)
        statsSummaryFlow.value = ledgerRepository.getSummary(range)
    }

    /**
     * Public so screens can reload the budget; called after every write that can change spending
     * or categories.
     */
    suspend fun refreshBudget() {
        budgetOverviewFlow.value = ledgerRepository.getBudgetOverview()
    }

    /**
     * Rebuilds cards from the 24 most recent records without any network call or cache write, and
     * keeps the previous updatedAt so the shown time still reflects the last AI refresh.
     */
    private suspend fun refreshLocalInsightsOnly() {
        val records = ledgerRepository.getRecentRecordItems(24)
        val budget = ledgerRepository.getBudgetOverview()
        val localCards = buildLocalInsights(records, budget)
        aiInsightsFlow.value = AiInsightsState(
            cards = localCards,
            updatedAt = aiInsightsFlow.value.updatedAt,
            isLoading = false
        )
    }

    /**
     * With no cache stored it returns and leaves the default empty state untouched.
     */
    private suspend fun loadCachedAiInsights() {
        val cached = settingsRepository.getAiInsightCache() ?: return
        aiInsightsFlow.value = AiInsightsState(
            cards = cached.cards,
            updatedAt = cached.updatedAt,
            isLoading = false
        )
    }

    /**
     * Without force, a cached result is published at once and kept when it was written today,
     * local date; otherwise fresh cards are generated, saved to the cache and published.
     */
    suspend fun ensureAiInsightsFresh(force: Boolean = false) {
        val currentCache = settingsRepository.getAiInsightCache()
        if (!force && currentCache != null) {
            aiInsightsFlow.value = AiInsightsState(
                cards = currentCache.cards,
                updatedAt = currentCache.updatedAt,
                isLoading = false
            )
            // A cache written today is still fresh.
            val updatedDate = localDateOf(currentCache.updatedAt)
            val today = localDateOf(System.currentTimeMillis())
            // Compares calendar days, not elapsed time; a cache from 23:59 is regenerated at 00:01
            // the next day.
            if (updatedDate == today) {
                return
            }
        }
        // The loading flag is set only once generation is actually going ahead.
        aiInsightsFlow.value = aiInsightsFlow.value.copy(isLoading = true)

        val records = ledgerRepository.getRecentRecordItems(24)
        val budget = ledgerRepository.getBudgetOverview()
        // Any Throwable from the AI path falls back to locally built cards, so a result is still
        // saved and published.
        val cards = try {
            generateAiInsights(records, budget)
        } catch (_: Throwable) {
            buildLocalInsights(records, budget)
        }
        // The timestamp is taken after generation, so the same-day and two-hour checks count from
        // completion.
        val payload = AiInsightCachePayload(
            updatedAt = System.currentTimeMillis(),
            cards = cards
        )
        settingsRepository.saveAiInsightCache(payload)
        aiInsightsFlow.value = AiInsightsState(
            cards = payload.cards,
            updatedAt = payload.updatedAt,
            isLoading = false
        )
    }

    /**
     * One motto per calendar day: the cached pair holds (motto, day text) and is reused when the
     * day text matches today's.
     */
    private suspend fun refreshDailyMotto() {
        val today = dateText(System.currentTimeMillis())
        val cached = settingsRepository.getDailyMotto()
        if (cached != null && cached.second == today) {
            dailyMottoFlow.value = cached.first
            return
        }
        // A failed or blank AI reply turns into a fixed fallback line, which is also saved, so the
        // same day makes no new request.
        val generated = runCatching {
            aiClient.generateDailyMotto()
        }.getOrNull().orEmpty().ifBlank {
            "认真记账，慢慢靠近理想生活"
        }
        settingsRepository.saveDailyMotto(generated, today)
        dailyMottoFlow.value = generated
    }

    /**
     * Uploads only when signed in, in CLOUD mode and with auto sync on; context is passed through
     * to the snapshot builder.
     */
    internal suspend fun syncSnapshotIfNeeded(context: Context? = null) {
        val session = accountSession.value ?: return
        if (storageMode.value != StorageMode.CLOUD || !autoSyncEnabled.value) return
        val encoded = buildEncodedSnapshot(context)
        // The signature is taken over the encoded text, the same form used by
        // uploadSnapshotInternal and applyCloudSnapshot, so their values compare.
        val signature = CloudSyncSupport.signatureOf(encoded)
        // Skip the upload when the snapshot is unchanged since the last successful sync.
        if (lastSyncedSnapshotSignature == signature) return
        val result = authClient.uploadSnapshot(
            session.baseUrl,
            session.accessToken,
            encoded,
        )
        // The signature is stored only on success, so a failed upload is retried on the next sync
        // even if nothing changed.
        result.onSuccess {
            lastSyncedSnapshotSignature = signature
        }
    }

    /**
     * Debounces uploads: each call cancels the pending job, so for example three saves within 1.2
     * s give one upload 1.2 s after the last. The same gate as syncSnapshotIfNeeded is checked
     * here too, to avoid launching when no upload could happen.
     */
    private fun scheduleSnapshotSync(context: Context? = null, delayMs: Long = 1_200L) {
        if (accountSession.value == null) return
        if (storageMode.value != StorageMode.CLOUD || !autoSyncEnabled.value) return
        snapshotSyncJob?.cancel()
        snapshotSyncJob = viewModelScope.launch(Dispatchers.IO) {
            delay(delayMs)
            // Errors from the delayed sync are swallowed; a cancelled job simply never uploads.
            runCatching { syncSnapshotIfNeeded(context) }
        }
    }

    /**
     * A snapshot combines the repository's backup payload with the settings backup and the smart
     * chat history, then encodes it to one string.
     */
    private suspend fun buildEncodedSnapshot(context: Context? = null): String {
        return ledgerRepository.encodePayload(
            ledgerRepository.backupPayload(
                context,
                settingsRepository.getSettingsBackup(),
                ledgerRepository.getSmartChatHistoryOnce(),
            ),
        )
    }

    /**
     * The session is saved before the display name; a non-blank server nickname wins, else the
     * fallback is used, and when both are blank the display name stays as it was.
     */
    private suspend fun persistAccountSession(session: AccountSession, fallbackDisplayName: String? = null) {
        settingsRepository.saveAccountSession(session)
        val nextDisplayName = session.nickname?.takeIf { it.isNotBlank() } ?: fallbackDisplayName
        if (!nextDisplayName.isNullOrBlank()) {
            settingsRepository.setDisplayName(nextDisplayName)
        }
    }

    /**
     * Fetches the current user and rebuilds the session with the same base URL and token; a
     * failure is returned as-is and nothing is persisted.
     */
    private suspend fun refreshAccountProfileInternal(session: AccountSession): Result<AccountSession> {
        return authClient.getCurrentUser(session.baseUrl, session.accessToken).map { profile ->
            profile.user.toAccountSession(session.baseUrl, session.accessToken)
                .also { persistAccountSession(it, fallbackDisplayName = "波普用户") }
        }
    }

    private suspend fun uploadSnapshotInternal(
        session: AccountSession,
        encodedPayload: String,
    ): Result<String> {
        // 把快照上传到云端，并把上传结果和提示文案一起带回来。
        return authClient.uploadSnapshot(
            baseUrl = session.baseUrl,
            accessToken = session.accessToken,
            payload = encodedPayload,
        ).map { response ->
            // 上传成功后记住这份快照签名。
            lastSyncedSnapshotSignature = CloudSyncSupport.signatureOf(encodedPayload)
            // The server's own message is preferred, with a fixed success line when it sends none.
            response.message ?: "云端同步成功"
        }
    }

    private suspend fun applyCloudSnapshot(
        context: Context,
        payloadText: String,
        session: AccountSession,
    ) {
        // 把云端快照真正写回本机数据库与偏好设置。
        val payload = ledgerRepository.decodePayload(payloadText)
        // The snapshot is restored before default categories are ensured, so a snapshot without
        // categories still ends up with the defaults.
        ledgerRepository.restorePayload(context, payload)
        ledgerRepository.ensureDefaultCategories()
        // Settings are applied only when the snapshot carries a settings backup.
        payload.settings?.let { settingsRepository.applySettingsBackup(it) }
        // 写回后把存储模式切换为 CLOUD，并开启自动同步。
        settingsRepository.setStorageMode(StorageMode.CLOUD)
        settingsRepository.setAutoSyncEnabled(true)
        // 从云端拉下的数据视为已同步版本，记住其签名。
        lastSyncedSnapshotSignature = CloudSyncSupport.signatureOf(payloadText)
        // Derived flows are rebuilt from the restored data; the result of the profile refresh is
        // ignored.
        refreshStats()
        refreshBudget()
        refreshLocalInsightsOnly()
        refreshAccountProfileInternal(session)
    }

    /**
     * Always computes the local cards first as the fallback, then asks the AI only when there are
     * at least four records.
     */
    private suspend fun generateAiInsights(records: List<RecordItem>, budget: BudgetOverview): List<AiInsightCard> {
        val local = buildLocalInsights(records, budget)
        if (records.size < 4) return local

        // The prompt lists the current time, each record with date, income or expense, amount,
        // category and any note, then this month's budget, spending and remainder, showing a fixed
        // placeholder for unset values.
        val summary = buildString {
            append("当前时间：${dateTimeText(System.currentTimeMillis())}\n")
            append("最近账单：\n")
            records.forEachIndexed { index, item ->
                append("${index + 1}. ${dateTimeText(item.dateMillis)} / ")
                append(if (item.type == RecordType.INCOME) "收入" else "支出")
                append(" / ${moneyText(item.amount)} / 分类 ${item.categoryName ?: "未分类"}")
                if (item.note.isNotBlank()) append(" / 备注 ${item.note}")
                append("\n")
            }
            append("预算信息：\n")
            append("本月总预算：${budget.totalBudget?.let { moneyText(it) } ?: "未设置"}\n")
            append("本月总支出：${moneyText(budget.totalExpense)}\n")
            append("本月预算剩余：${budget.totalRemain?.let { moneyText(it) } ?: "未设置"}\n")
        }

        // Fewer than three AI cards or a null reply means the local cards are used; for example
        // five AI cards are cut to the first three.
        val aiOutput = aiClient.generateInsights(summary)?.takeIf { it.size >= 3 } ?: return local
        return aiOutput.take(3)
    }

    /**
     * Returns three cards in every branch, so the AI and local paths give lists of the same size.
     */
    private fun buildLocalInsights(records: List<RecordItem>, budget: BudgetOverview): List<AiInsightCard> {
        val expenseRecords = records.filter { it.type == RecordType.EXPENSE }
        // Too small a sample means fewer than four records or fewer than three expenses; three
        // fixed guidance cards are returned instead, the middle one worded by whether a budget is
        // set.
        if (records.size < 4 || expenseRecords.size < 3) {
            return listOf(
                AiInsightCard(
                    title = "账单样本不足",
                    summary = "再记几笔就能获得完整分析",
                    detail = "连续记录几天收支和备注后，AI 洞察会更准确。",
                    tone = AiInsightTone.NEUTRAL
                ),
                AiInsightCard(
                    title = "预算目标",
                    summary = budget.totalBudget?.let { "本月预算已设置为 ${moneyText(it)}" } ?: "还没有设置本月总预算",
                    detail = budget.totalBudget?.let { "继续记账后会自动判断预算风险。" } ?: "先去“我的”页面设置总预算，分析会更完整。",
                    tone = AiInsightTone.BUDGET
                ),
                AiInsightCard(
                    title = "继续记录",
                    summary = "备注越完整，洞察越贴近真实消费",
                    detail = "试着写上商户、地点和用途，后续分析会更贴近你的消费习惯。",
                    tone = AiInsightTone.POSITIVE
                )
            )
        }

        // A zero total is replaced by 1.0 so the ratio below never divides by zero.
        val expenseTotal = expenseRecords.sumOf { it.amount }.takeIf { it > 0 } ?: 1.0
        // Records without a category are grouped under one fixed label, and the group with the
        // largest summed amount wins.
        val topCategory = expenseRecords
            .groupBy { it.categoryName ?: "未分类" }
            .maxByOrNull { (_, items) -> items.sumOf { record -> record.amount } }
        val topCategoryAmount = topCategory?.value?.sumOf { record -> record.amount } ?: 0.0
        // The share is truncated to a whole percent and raised to at least 1; for example 37.5 of
        // 150 gives 25.
        val topCategoryRatio = ((topCategoryAmount / expenseTotal) * 100).toInt().coerceAtLeast(1)

        // Compare the last 7 days with the 7 days before them
        val now = System.currentTimeMillis()
        // The recent window holds records less than 7 days old, the previous one those 7 to under
        // 14 days old; records with future times have a negative age and land in the recent
        // window.
        val recentWeek = expenseRecords.filter { now - it.dateMillis < 604_800_000L }.sumOf { it.amount }
        val previousWeek = expenseRecords.filter {
            val delta = now - it.dateMillis
            delta >= 604_800_000L && delta < 604_800_000L * 2
        }.sumOf { it.amount }
        // With no spending in the previous week the growth is 0; for example previous 200 and
        // recent 150 give (150 - 200) / 200 * 100 = -25.
        val growthPercent = if (previousWeek <= 0) 0 else ((recentWeek - previousWeek) / previousWeek * 100).toInt()

        // The positive card needs real prior spending and no increase; equal weeks show a 0% drop,
        // and no prior spending always gives the warning card.
        val spendingCard = if (previousWeek > 0 && recentWeek <= previousWeek) {
            AiInsightCard(
                title = "进展良好",
                summary = "近 7 天支出下降 ${abs(growthPercent)}%",
                detail = "近期消费更稳了，继续保持当前节奏。",
                tone = AiInsightTone.POSITIVE
            )
        } else {
            AiInsightCard(
                title = "高消费警报",
                summary = if (previousWeek > 0) "近 7 天支出上升 ${abs(growthPercent)}%" else "最近支出开始集中增加",
                detail = "建议优先回看高频支出分类，压住非必要开销。",
                tone = AiInsightTone.WARNING
            )
        }

        // Three cases: no budget set, within budget (a null remainder counts as 0 and so as
        // within), or over budget, showing the absolute overspend.
        val budgetCard = when {
            budget.totalBudget == null -> AiInsightCard(
                title = "预算目标",
                summary = "还没有设置本月预算",
                detail = "设置后可以自动判断剩余额度和预警风险。",
                tone = AiInsightTone.BUDGET
            )

            (budget.totalRemain ?: 0.0) >= 0.0 -> AiInsightCard(
                title = "预算目标",
                summary = "已用月预算 ${"%.0f".format(budget.totalUsedRate * 100)}%",
                detail = "本月还可以支出 ${moneyText(budget.totalRemain ?: 0.0)}。",
                tone = AiInsightTone.BUDGET
            )

            else -> AiInsightCard(
                title = "预算警报",
                summary = "已超预算 ${moneyText(abs(budget.totalRemain ?: 0.0))}",
                detail = "建议优先控制高频支出分类，避免继续扩大超额。",
                tone = AiInsightTone.WARNING
            )
        }

        // The card order is fixed: top category, weekly trend, then budget.
        return listOf(
            AiInsightCard(
                title = "高消费提醒",
                summary = "${topCategory?.key ?: "当前"}支出占比达到 $topCategoryRatio%",
                detail = "这一类已花费 ${moneyText(topCategoryAmount)}，可以单独关注后续变化。",
                tone = AiInsightTone.WARNING
            ),
            spendingCard,
            budgetCard
        )
    }

    /**
     * Checks run in this order: numeric amount, amount above 0, note at most 50 characters, a
     * positive category id; blank text fails the numeric check first.
     */
    suspend fun saveRecord(
        context: Context? = null,
        id: Long?,
        type: RecordType,
        amountText: String,
        categoryId: Long,
        note: String,
        dateMillis: Long,
        imageUri: String?
    ): Result<Unit> {
        val amount = amountText.toDoubleOrNull()
            ?: return Result.failure(IllegalArgumentException("金额必须是数字"))
        if (amount <= 0) return Result.failure(IllegalArgumentException("金额不能为空"))
        if (note.length > 50) return Result.failure(IllegalArgumentException("备注最多 50 个字"))
        if (categoryId <= 0) return Result.failure(IllegalArgumentException("请选择分类"))
        return runCatching {
            val entity = RecordEntity(
                id = id ?: 0,
                type = type,
                // Round to two decimals before storing
                amount = String.format(Locale.US, "%.2f", amount).toDouble(),
                categoryId = categoryId,
                note = note,
                dateMillis = dateMillis,
                imageUri = imageUri
            )
            // A null id inserts a new row; any other id updates that row.
            if (id == null) {
                ledgerRepository.insertRecord(entity)
            } else {
                ledgerRepository.updateRecord(entity)
            }
            // The refreshes and sync scheduling run inside runCatching, so an exception from any
            // of them is returned as a failure.
            refreshStats()
            refreshBudget()
            refreshLocalInsightsOnly()
            scheduleSnapshotSync(context)
        }
    }

    suspend fun getRecord(id: Long): RecordEntity? = ledgerRepository.getRecord(id)

    /**
     * Not wrapped in a Result, so repository exceptions reach the caller; the derived flows
     * refresh and a sync is scheduled after the delete.
     */
    suspend fun deleteRecord(id: Long, context: Context) {
        ledgerRepository.deleteRecord(id)
        refreshStats()
        refreshBudget()
        refreshLocalInsightsOnly()
        scheduleSnapshotSync(context)
    }

    /**
     * The name is trimmed and must not be blank; stats and budget refresh, but no cloud sync is
     * scheduled here.
     */
    suspend fun addCategory(
        name: String,
        icon: String,
        parentId: Long? = null,
        nodeType: String = "ITEM"
    ): Result<Unit> {
        val trimmed = name.trim()
        if (trimmed.isBlank()) {
            return Result.failure(IllegalArgumentException("分类名称不能为空"))
        }
        ledgerRepository.addCategory(
            name = trimmed,
            iconKey = icon,
            parentId = parentId,
            nodeType = nodeType
        )
        refreshStats()
        refreshBudget()
        return Result.success(Unit)
    }

    /**
     * The derived flows refresh only when the repository reports success; a failure is returned
     * unchanged.
     */
    suspend fun resetCategoriesToDefaults(): Result<Unit> {
        return ledgerRepository.resetCategoriesToDefaults().onSuccess {
            refreshStats()
            refreshBudget()
            refreshLocalInsightsOnly()
        }
    }

    // Reuses an existing category matching the name before creating a new one.
    private suspend fun addCategoryAndReturnId(
        name: String,
        icon: String,
        parentId: Long? = null
    ): Result<Long> {
        // The blank check uses the trimmed name, while the lookup below passes the untrimmed name
        // as both model category and raw text.
        val trimmed = name.trim()
        if (trimmed.isBlank()) {
            return Result.failure(IllegalArgumentException("分类名称不能为空"))
        }
        // When an existing category matches, its id is returned and nothing is inserted or
        // refreshed.
        SmartLedgerSupport.resolveCategory(
            categories = categories.value,
            modelCategory = name,
            rawText = name
        )?.let {
            return Result.success(it.id)
        }
        // The repository returns the new row's id, which callers use to file the pending record.
        val id = ledgerRepository.addCategory(
            name = trimmed,
            iconKey = icon,
            parentId = parentId,
            nodeType = "ITEM"
        )
        refreshStats()
        refreshBudget()
        return Result.success(id)
    }

    /**
     * Saves a copy with the trimmed name and rejects names that are blank once trimmed.
     */
    suspend fun updateCategory(category: CategoryEntity): Result<Unit> {
        val trimmed = category.name.trim()
        if (trimmed.isBlank()) {
            return Result.failure(IllegalArgumentException("分类名称不能为空"))
        }
        ledgerRepository.updateCategory(category.copy(name = trimmed))
        refreshStats()
        refreshBudget()
        return Result.success(Unit)
    }

    /**
     * Stats and budget refresh whatever the outcome, and the repository's result is returned
     * unchanged.
     */
    suspend fun deleteCategory(category: CategoryEntity): Result<Unit> {
        val result = ledgerRepository.deleteCategory(category)
        refreshStats()
        refreshBudget()
        return result
    }

    /**
     * The category is looked up in categories.value; ids not present there fail, and GROUP nodes
     * may not be moved.
     */
    suspend fun moveCategory(categoryId: Long, newParentId: Long?): Result<Unit> {
        val category = categories.value.firstOrNull { it.id == categoryId }
            ?: return Result.failure(IllegalArgumentException("未找到分类"))
        if (category.nodeType == "GROUP") {
            return Result.failure(IllegalArgumentException("大类不能移动到其他分类下"))
        }

        // The new parent is written as given, without a check here that it exists or is a group.
        ledgerRepository.updateCategory(category.copy(parentId = newParentId))
        refreshStats()
        refreshBudget()
        return Result.success(Unit)
    }

    /**
     * Zero is allowed; negatives and non-numeric text are rejected. The amount is saved for the
     * current month only.
     */
    suspend fun setTotalBudget(amountText: String, context: Context? = null): Result<Unit> {
        val amount = amountText.toDoubleOrNull() ?: return Result.failure(IllegalArgumentException("预算金额格式错误"))
        if (amount < 0.0) return Result.failure(IllegalArgumentException("预算金额不能小于 0"))

        // -1 marks the total budget rather than a per-category one
        ledgerRepository.setBudget(monthKey(), TOTAL_BUDGET_CATEGORY_ID, amount)
        refreshBudget()
        refreshLocalInsightsOnly()
        scheduleSnapshotSync(context)
        return Result.success(Unit)
    }

    /**
     * A direct pass-through to the repository; nothing is refreshed after an export.
     */
    suspend fun exportData(context: Context, uri: Uri): Result<Unit> {
        return ledgerRepository.exportJson(context, uri)
    }

    /**
     * The refreshes and sync run even when the import failed, and the import's result is returned
     * after them.
     */
    suspend fun importData(context: Context, uri: Uri): Result<Unit> {
        val result = ledgerRepository.importJson(context, uri)
        refreshStats()
        refreshBudget()
        refreshLocalInsightsOnly()
        scheduleSnapshotSync(context)
        return result
    }

    /**
     * Each settings write below is followed by scheduleSnapshotSync so the cloud copy picks up the
     * change.
     */
    suspend fun setTheme(mode: ThemeMode, context: Context? = null) {
        settingsRepository.setTheme(mode)
        scheduleSnapshotSync(context)
    }

    suspend fun setReminder(enabled: Boolean, hour: Int, minute: Int, context: Context? = null) {
        settingsRepository.setReminder(enabled, hour, minute)
        scheduleSnapshotSync(context)
    }

    suspend fun markPermissionAsked() {
        settingsRepository.markPermissionAsked()
    }

    suspend fun saveSmartChatHistory(history: List<SmartChatEntry>) {
        ledgerRepository.saveSmartChatHistory(history)
    }

    suspend fun getSmartChatHistoryOnce(): List<SmartChatEntry> {
        return ledgerRepository.getSmartChatHistoryOnce()
    }

    /**
     * Schedules a sync without a context, so the snapshot is built with a null context.
     */
    suspend fun clearSmartChatHistory() {
        ledgerRepository.clearSmartChatHistory()
        scheduleSnapshotSync()
    }

    /**
     * Clears records and the AI cache, then resets the insight state to its empty default instead
     * of rebuilding local cards; any Throwable is returned as a failure.
     */
    suspend fun clearAllLocalContent(): Result<Unit> = try {
        ledgerRepository.clearAllContent()
        settingsRepository.clearAiInsightCache()
        // Refresh in-memory derived states
        refreshStats()
        refreshBudget()
        aiInsightsFlow.value = AiInsightsState()
        scheduleSnapshotSync()
        Result.success(Unit)
    } catch (error: Throwable) {
        Result.failure(error)
    }
    /**
     * Same parsing rules as setTotalBudget: non-numeric text and negatives are rejected, zero is
     * accepted.
     */
    suspend fun setBudgetAlertThreshold(amountText: String, context: Context? = null): Result<Unit> {
        val amount = amountText.toDoubleOrNull() ?: return Result.failure(IllegalArgumentException("阈值金额格式错误"))
        if (amount < 0.0) return Result.failure(IllegalArgumentException("阈值不能小于 0"))
        settingsRepository.setBudgetAlertThreshold(amount)
        scheduleSnapshotSync(context)
        return Result.success(Unit)
    }
    suspend fun markBudgetAlertMonth(monthKey: String) { settingsRepository.markBudgetAlertMonth(monthKey) }
    /**
     * Each mark or reset also moves the start route: splash completion leads home, onboarding
     * completion leads to splash.
     */
    suspend fun markSplashCompleted() { settingsRepository.markSplashCompleted(); startDestinationFlow.value = "home" }
    suspend fun markOnboardingCompleted() { settingsRepository.markOnboardingCompleted(); startDestinationFlow.value = "splash" }
    /**
     * Resetting the splash leaves the route alone while onboarding is still pending, so onboarding
     * keeps priority.
     */
    suspend fun resetSplashCompleted() { settingsRepository.resetSplashCompleted(); if (startDestinationFlow.value != "onboarding") startDestinationFlow.value = "splash" }
    suspend fun resetOnboardingCompleted() { settingsRepository.resetOnboardingCompleted(); startDestinationFlow.value = "onboarding" }
    suspend fun setShowHomeBalance(enabled: Boolean, context: Context? = null) { settingsRepository.setShowHomeBalance(enabled); scheduleSnapshotSync(context) }
    /**
     * The banner stays visible for five seconds from now; screens compare the stored time with the
     * clock.
     */
    fun triggerQuickAddBanner() { quickAddBannerUntilFlow.value = System.currentTimeMillis() + 5000L }
    fun clearQuickAddBanner() { quickAddBannerUntilFlow.value = 0L }

    suspend fun checkAppUpdate(baseUrl: String? = null): Result<AppUpdateInfoResponse> {
        // An explicit baseUrl wins over the stored one; a blank result falls back to the build's
        // default address.
        val effectiveUrl = (baseUrl ?: authBaseUrl.value).ifBlank { BuildConfig.DEFAULT_AUTH_BASE_URL }
        val result = authClient.getLatestAppUpdate(effectiveUrl)
        // Only a successful result replaces the stored update info; a failure leaves the previous
        // value in place.
        if (result.isSuccess) appUpdateInfoFlow.value = result.getOrThrow()
        return result
    }

    suspend fun getInstallId(): String = settingsRepository.getOrCreateInstallId()

    /**
     * The blank check runs on the raw email and the trimmed email is sent; the success text joins
     * the server message with that email.
     */
    suspend fun sendEmailCode(baseUrl: String, email: String): Result<String> {
        return if (email.isBlank()) {
            Result.failure(IllegalArgumentException("请输入邮箱地址"))
        } else {
            val normalizedEmail = email.trim()
            authClient.sendEmailCode(baseUrl = baseUrl, email = normalizedEmail).fold(
                onSuccess = { response ->
                    Result.success("${response.message}：$normalizedEmail")
                },
                onFailure = { throwable -> Result.failure<String>(throwable) },
            )
        }
    }

    // Reports the installed version once; later calls for the same version code return early.
    suspend fun trackAppActivation(context: Context) {
        // The version code is read from the installed package and narrowed to Int for storage and
        // comparison.
        val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
        val versionCode = packageInfo.longVersionCode.toInt()
        // Returns early when this version code was already reported.
        if (settingsRepository.getLastActivatedVersionCode() == versionCode) return
        val installId = settingsRepository.getOrCreateInstallId()
        // A blank stored base URL falls back to the build's default address.
        val resolvedBaseUrl = authBaseUrl.value.ifBlank { BuildConfig.DEFAULT_AUTH_BASE_URL }
        authClient.reportAppActivation(
            baseUrl = resolvedBaseUrl,
            installId = installId,
            versionName = packageInfo.versionName ?: "1.0.5",
            versionCode = versionCode,
        ).onSuccess {
            // The version is marked only after a successful report, so a failed report is retried
            // on the next call.
            settingsRepository.markActivatedVersionCode(versionCode)
        }
    }

    fun markHomeIntroPlayed() {
        homeIntroPlayedFlow.value = true
    }

    suspend fun setAuthBaseUrl(url: String) {
        settingsRepository.setAuthBaseUrl(url)
    }

    suspend fun setDisplayName(name: String) {
        settingsRepository.setDisplayName(name)
    }

    /**
     * CLOUD needs a signed-in session, while LOCAL is always allowed. The local setting is written
     * first; the server profile update is best effort and its failure does not change the returned
     * success.
     */
    suspend fun setStorageMode(mode: StorageMode): Result<Unit> {
        if (mode == StorageMode.CLOUD && accountSession.value == null) {
            return Result.failure(IllegalStateException("请先登录云端账户"))
        }

        settingsRepository.setStorageMode(mode)
        val session = accountSession.value
        if (session != null) {
            val profileResult = authClient.updateProfile(
                baseUrl = session.baseUrl,
                accessToken = session.accessToken,
                storageMode = mode,
                autoSyncEnabled = autoSyncEnabled.value,
            )
            profileResult.onSuccess { response ->
                persistAccountSession(
                    session = response.user.toAccountSession(
                        baseUrl = session.baseUrl,
                        accessToken = session.accessToken,
                    ),
                    fallbackDisplayName = displayName.value,
                )
            }
        }
        return Result.success(Unit)
    }

    /**
     * Enabling needs a session, while disabling does not. It follows the same local-first,
     * best-effort server update as setStorageMode, and enabling also schedules a sync.
     */
    suspend fun setAutoSyncEnabled(enabled: Boolean): Result<Unit> {
        if (enabled && accountSession.value == null) {
            return Result.failure(IllegalStateException("请先登录云端账户"))
        }

        settingsRepository.setAutoSyncEnabled(enabled)
        val session = accountSession.value
        if (session != null) {
            val profileResult = authClient.updateProfile(
                baseUrl = session.baseUrl,
                accessToken = session.accessToken,
                storageMode = storageMode.value,
                autoSyncEnabled = enabled,
            )
            profileResult.onSuccess { response ->
                persistAccountSession(
                    session = response.user.toAccountSession(
                        baseUrl = session.baseUrl,
                        accessToken = session.accessToken,
                    ),
                    fallbackDisplayName = displayName.value,
                )
            }
        }
        if (enabled) {
            scheduleSnapshotSync()
        }
        return Result.success(Unit)
    }

    // Email-code sign-in: checks the input, logs in, stores the session, switches the profile to
    // cloud storage, and then either restores the cloud snapshot or uploads the local one.
    suspend fun loginWithEmailCode(
        context: Context,
        baseUrl: String,
        email: String,
        code: String,
    ): Result<String> {
        // Both inputs are trimmed before checking, so " 123456 " passes the code check.
        val normalizedEmail = email.trim()
        val normalizedCode = code.trim()
        if (normalizedEmail.isBlank()) {
            return Result.failure(IllegalArgumentException("请输入邮箱地址"))
        }
        // matches() needs the whole string to be exactly six digits; for example "12345" and
        // "12345a" are both rejected.
        if (!normalizedCode.matches(Regex("\\d{6}"))) {
            return Result.failure(IllegalArgumentException("请输入 6 位数字验证码"))
        }

        // Used as the nickname on first login and as the display name when the server user has
        // none.
        val defaultNickname = "波普用户"
        // The first attempt sends the default nickname; recoverCatching retries without it only
        // when the error message contains the given text, and any other error or a failed retry
        // stays a failure.
        val loginAttempt = authClient.loginWithEmailCode(
            baseUrl = baseUrl,
            email = normalizedEmail,
            code = normalizedCode,
            nickname = defaultNickname,
        ).recoverCatching { throwable ->
            // Servers that reject the nickname field get a second attempt without it.
            if (throwable.message?.contains("property nickname should not exist", ignoreCase = true) == true) {
                authClient.loginWithEmailCode(
                    baseUrl = baseUrl,
                    email = normalizedEmail,
                    code = normalizedCode,
                    nickname = null,
                ).getOrThrow()
            } else {
                throw throwable
            }
        }

        // A failed login returns at once, before any session is stored.
        val loginResponse = loginAttempt.getOrElse { return Result.failure(it) }
        // Declared var because a successful profile update below replaces it with the server's
        // updated user.
        var session = loginResponse.user.toAccountSession(
            baseUrl = baseUrl,
            accessToken = loginResponse.accessToken,
        )
        val loginNickname = loginResponse.user.nickname?.takeIf { it.isNotBlank() } ?: defaultNickname
        persistAccountSession(session, loginNickname)

        // The nickname is sent only when the server user has none. If the update fails, storage
        // mode and auto sync are still switched on locally, so the device moves to cloud either
        // way.
        authClient.updateProfile(
            baseUrl = session.baseUrl,
            accessToken = session.accessToken,
            nickname = if (loginResponse.user.nickname.isNullOrBlank()) defaultNickname else null,
            storageMode = StorageMode.CLOUD,
            autoSyncEnabled = true,
        ).onSuccess { profileResponse ->
            session = profileResponse.user.toAccountSession(
                baseUrl = session.baseUrl,
                accessToken = session.accessToken,
            )
            persistAccountSession(session, loginNickname)
        }.onFailure {
            settingsRepository.setStorageMode(StorageMode.CLOUD)
            settingsRepository.setAutoSyncEnabled(true)
        }
        ledgerRepository.ensureDefaultCategories()

        // A failed meta request becomes null and is passed to hasMeaningfulCloudPayload; the
        // snapshot is downloaded whether or not the meta request worked.
        val cloudMeta = authClient.getSnapshotMeta(
            baseUrl = session.baseUrl,
            accessToken = session.accessToken,
        ).getOrNull()
        val hasCloudSnapshot = CloudSyncSupport.hasMeaningfulCloudPayload(cloudMeta)
        val cloudPayload = authClient.downloadSnapshot(
            baseUrl = session.baseUrl,
            accessToken = session.accessToken,
        ).getOrNull()?.payload
        // The cloud ledger is restored only when the meta says it has content and the downloaded
        // text is not blank; in every other case the local data is uploaded instead.
        if (hasCloudSnapshot && !cloudPayload.isNullOrBlank()) {
            applyCloudSnapshot(context, cloudPayload, session)
            return Result.success("登录成功，已切换到云端并恢复已有账本")
        }

        val encodedPayload = buildEncodedSnapshot(context)
        val uploadResult = uploadSnapshotInternal(session, encodedPayload)
        // Login counts as successful even when the first upload fails; only the message differs.
        return if (uploadResult.isSuccess) {
            Result.success("登录成功，已切换到云端并完成首次同步")
        } else {
            Result.success("登录成功，已切换到云端。首次同步失败，可稍后在账户中心手动同步。")
        }
    }

    /**
     * The signature is cleared so that a later sign-in uploads before any comparison can skip it.
     */
    suspend fun logoutAccount() {
        lastSyncedSnapshotSignature = null
        settingsRepository.clearAccountSession()
        settingsRepository.setStorageMode(StorageMode.LOCAL)
        settingsRepository.setAutoSyncEnabled(false)
    }

    /**
     * Returns a fixed message on success; the refreshed session is already persisted by
     * refreshAccountProfileInternal.
     */
    suspend fun refreshAccountProfile(): Result<String> {
        val session = accountSession.value ?: return Result.failure(IllegalStateException("请先登录云端账户"))
        val refreshed = refreshAccountProfileInternal(session).getOrElse { return Result.failure(it) }
        return Result.success("账户资料已更新")
    }

    /**
     * Null arguments are passed through to the server update as they are; the follow-up profile
     * refresh's result does not change the returned value.
     */
    suspend fun updateAccountProfile(
        nickname: String? = null,
        avatarDataUrl: String? = null,
        storageMode: StorageMode? = null,
        autoSyncEnabled: Boolean? = null
    ): Result<String> {
        val session = accountSession.value ?: return Result.failure(IllegalStateException("请先登录云端账户"))
        val updated = authClient.updateProfile(
            baseUrl = session.baseUrl,
            accessToken = session.accessToken,
            nickname = nickname,
            avatarDataUrl = avatarDataUrl,
            storageMode = storageMode,
            autoSyncEnabled = autoSyncEnabled
        ).getOrElse { return Result.failure(it) }
        persistAccountSession(
            session = updated.user.toAccountSession(session.baseUrl, session.accessToken),
            fallbackDisplayName = displayName.value
        )
        // The outcome of this refresh does not affect the returned result
        refreshAccountProfileInternal(session)
        return Result.success("资料已更新")
    }

    /**
     * A manual upload needs only a session: it ignores storage mode, auto sync and the stored
     * signature, and always sends the current snapshot.
     */
    suspend fun uploadCloudSnapshot(context: Context): Result<String> {
        val session = accountSession.value ?: return Result.failure(IllegalStateException("请先登录云端账户"))
        val encodedPayload = buildEncodedSnapshot(context)
        return uploadSnapshotInternal(session, encodedPayload)
    }

    /**
     * The meta check runs first, so an empty cloud fails before any download. A download failure
     * is returned, while a missing payload throws an IllegalStateException from this method.
     */
    suspend fun downloadCloudSnapshot(context: Context): Result<String> {
        val session = accountSession.value ?: return Result.failure(IllegalArgumentException("请先登录云端账户"))
        val metaResult = authClient.getSnapshotMeta(session.baseUrl, session.accessToken)
        if (!CloudSyncSupport.hasMeaningfulCloudPayload(metaResult.getOrNull())) {
            return Result.failure(IllegalStateException("云端暂无可恢复的账本内容"))
        }
        val payloadText = authClient.downloadSnapshot(session.baseUrl, session.accessToken)
            .getOrElse { return Result.failure(it) }
            .payload
            ?: throw IllegalStateException("云端暂无可恢复的账本内容")
        // The text is decoded here only to count records and categories for the message;
        // applyCloudSnapshot decodes it again to restore.
        val backup = ledgerRepository.decodePayload(payloadText)
        applyCloudSnapshot(context, payloadText, session)
        return Result.success("已恢复云端账本，共恢复 ${backup.records.size} 笔账单、${backup.categories.size} 个分类")
    }

    /**
     * The server clear must succeed first; only then is the same local reset as logoutAccount
     * applied.
     */
    suspend fun clearCloudAccountData(): Result<String> {
        val session = accountSession.value ?: return Result.failure(IllegalStateException("请先登录云端账户"))
        authClient.clearCloudAccountData(session.baseUrl, session.accessToken)
            .getOrElse { return Result.failure(it) }
        lastSyncedSnapshotSignature = null
        settingsRepository.clearAccountSession()
        settingsRepository.setStorageMode(StorageMode.LOCAL)
        settingsRepository.setAutoSyncEnabled(false)
        return Result.success("云端数据已清除，已切回本地存储")
    }

    /**
     * Turns free text into one SmartLedgerAction: guidance, a request for the amount, a request to
     * create a category, or the result of saving.
     */
    suspend fun processSmartText(
        text: String,
        pendingDraft: SmartLedgerDraft? = null,
    ): SmartLedgerAction {
        val input = text.trim()
        if (input.isBlank()) {
            return SmartLedgerAction.Guidance("请输入一笔交易信息，例如“昨天下午两点在汉堡王花了 20 元”。")
        }

        // A pending draft's raw text is put before the new input, so a follow-up such as just an
        // amount is read together with the earlier sentence.
        val mergedInput = listOfNotNull(pendingDraft?.rawText, input).joinToString(" ").trim()
        // An AI failure gives a null intent, and normalizeIntent still builds a draft from the
        // text and any pending draft.
        val intent = runCatching {
            aiClient.extractIntent(
                userText = mergedInput,
                availableCategories = categories.value.filter { it.isItemCategory() }.map { it.name },
            )
        }.getOrNull()

        val draft = SmartLedgerSupport.normalizeIntent(mergedInput, intent, pendingDraft)
        // An explicit "not a ledger" answer from the model or a failed local check both reject the input
        val looksLikeLedger = intent?.isLedger != false && SmartLedgerSupport.looksLikeLedger(mergedInput)
        // With a pending draft the ledger check is skipped, so short follow-up replies are
        // accepted.
        if (!looksLikeLedger && pendingDraft == null) {
            return SmartLedgerAction.Guidance("您说的好像不是账单内容，请告诉我金额、时间、商户或分类，例如“今天午饭 25 元”。")
        }

        // A missing amount counts as 0; the reply carries the draft so the next message can supply
        // the amount.
        val amount = draft.amount ?: 0.0
        if (amount <= 0.0) {
            val typeLabel = if (draft.type == RecordType.INCOME) "收入" else "支出"
            val categoryHint = draft.categoryName?.let { "，分类可能是“$it”" }.orEmpty()
            return SmartLedgerAction.NeedMoreAmount(
                message = "我已经识别到这是一笔$typeLabel$categoryHint，但还缺少金额。请直接回复金额，例如“20 元”。",
                draft = draft,
            )
        }

        // Matching runs against all cached categories, using both the draft's category name and
        // the merged text.
        val resolvedCategory = SmartLedgerSupport.resolveCategory(
            categories = categories.value,
            modelCategory = draft.categoryName,
            rawText = mergedInput,
        )
        // With no match, a suggested name and icon become a NeedCategoryCreate prompt carrying the
        // updated draft; with no suggestion only guidance is returned.
        if (resolvedCategory == null) {
            val suggested = SmartLedgerSupport.suggestCategory(draft.categoryName, mergedInput)
            if (suggested != null) {
                val pending = draft.copy(
                    categoryName = suggested.first,
                    iconKey = suggested.second,
                )
                return SmartLedgerAction.NeedCategoryCreate(
                    message = "当前还没有“${suggested.first}”这个分类。要现在创建它并继续自动记账吗？回复“是”或“否”即可。",
                    draft = pending,
                )
            }
            return SmartLedgerAction.Guidance("我还没判断出合适分类。你可以告诉我这笔消费更像餐饮、交通、购物，或者直接说想创建的新分类名。")
        }

        // A draft without a recognised time is recorded at the current time.
        val date = draft.timeMillis ?: System.currentTimeMillis()
        return saveDraft(
            draft = draft.copy(categoryName = resolvedCategory.name),
            categoryId = resolvedCategory.id,
            occurredAtMillis = date,
        )
    }

    /**
     * The suggestion is worked out again from the draft. addCategoryAndReturnId may reuse an
     * existing category, and the save action is then mapped onto a Result.
     */
    suspend fun confirmCreateCategory(draft: SmartLedgerDraft): Result<String> {
        val suggested = SmartLedgerSupport.suggestCategory(draft.categoryName, draft.rawText)
            ?: return Result.failure(IllegalArgumentException("还没有足够信息创建分类"))
        val categoryId = addCategoryAndReturnId(
            name = suggested.first,
            icon = suggested.second,
            parentId = suggested.third,
        ).getOrElse { return Result.failure(it) }
        val saved = saveDraft(
            draft.copy(categoryName = suggested.first),
            categoryId,
            draft.timeMillis ?: System.currentTimeMillis(),
        )
        return when (saved) {
            is SmartLedgerAction.Saved -> Result.success(saved.message)
            is SmartLedgerAction.Error -> Result.failure(IllegalStateException(saved.message))
            else -> Result.failure(IllegalStateException("创建分类后记账失败"))
        }
    }

    // Asks the AI for a ledger intent from an image, turns it into a draft and saves it.
    suspend fun processImageLedger(imageDataUrl: String): Result<String> {
        // Each error() call below throws inside runCatching, so its message becomes the failure
        // returned to the caller.
        return runCatching {
            val categoryNames = categories.value.filter { it.isItemCategory() }.map { it.name }
            val parsed = aiClient.extractIntentFromImage(imageDataUrl, categoryNames)
                ?: error("暂时没有识别到账单内容")

            // Only an explicit false rejects the image; a null flag goes on to the amount checks.
            if (parsed.isLedger == false) {
                error("这张图片看起来不是账单或支付截图，请换一张更清晰的票据图片。")
            }
            // The recognised note serves as the draft's raw text, and there is no pending draft.
            val normalized = SmartLedgerSupport.normalizeIntent(parsed.note ?: "", parsed, null)
            val amount = normalized.amount
                ?: error("没有识别到有效金额")
            if (amount <= 0) {
                error("没有识别到有效金额")
            }
            val category = SmartLedgerSupport.resolveCategory(
                categories = categories.value,
                modelCategory = normalized.categoryName,
                rawText = normalized.rawText
            ) ?: run {
                // A missing category is created from a suggestion; when the eager category list
                // does not yet hold the new id, a minimal entity with that id, name and icon is
                // used.
                val suggestion = SmartLedgerSupport.suggestCategory(normalized.categoryName, normalized.rawText)
                    ?: error("没有找到合适分类，请补充更明确的交易内容。")
                val createdId = addCategoryAndReturnId(suggestion.first, suggestion.second, suggestion.third)
                    .getOrThrow()
                categories.value.firstOrNull { it.id == createdId }
                    ?: CategoryEntity(createdId, suggestion.first, suggestion.second)
            }
            val occurredAtMillis = normalized.timeMillis ?: System.currentTimeMillis()
            val action = saveDraft(
                normalized.copy(categoryName = category.name),
                category.id,
                occurredAtMillis
            )
            when (action) {
                is SmartLedgerAction.Saved -> action.message
                is SmartLedgerAction.Error -> error(action.message)
                else -> error("票据记账失败")
            }
        }
    }

    /**
     * Saves through saveRecord, so the same amount, note and category checks apply; no context is
     * passed, so the scheduled sync builds its snapshot without one.
     */
    private suspend fun saveDraft(
        draft: SmartLedgerDraft,
        categoryId: Long,
        occurredAtMillis: Long
    ): SmartLedgerAction {
        val result = saveRecord(
            id = null,
            type = draft.type,
            amountText = "%.2f".format(draft.amount ?: 0.0),
            categoryId = categoryId,
            note = draft.note,
            dateMillis = occurredAtMillis,
            imageUri = null
        )
        // The confirmation text is built from the draft's type, amount, category name and the time
        // used; a failure carries the save error's message or a fixed fallback.
        return if (result.isSuccess) {
            SmartLedgerAction.Saved(
                message = buildString {
                    append("已完成记账：")
                    append(if (draft.type == RecordType.INCOME) "收入" else "支出")
                    append(" ")
                    append(moneyText(draft.amount ?: 0.0))
                    append("，分类 ")
                    append(draft.categoryName ?: "未分类")
                    append("，时间 ")
                    append(dateTimeText(occurredAtMillis))
                    append("。")
                }
            )
        } else {
            SmartLedgerAction.Error(result.exceptionOrNull()?.message ?: "记账失败，请稍后重试")
        }
    }
}
