package com.calnovan.ledgerpro.ui

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.calnovan.ledgerpro.data.repo.LedgerRepository
import com.calnovan.ledgerpro.data.repo.SettingsRepository
import com.calnovan.ledgerpro.model.AiInsightsState
import com.calnovan.ledgerpro.model.AppUpdateInfoResponse
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn

class LedgerViewModel(
    private val ledgerRepository: LedgerRepository,
    private val settingsRepository: SettingsRepository
) : ViewModel() {
    /**
     * Eagerly started with the stored default, so checkAppUpdate can read .value synchronously
     * before any UI collects it.
     */
    private val authBaseUrl: StateFlow<String> = settingsRepository.authBaseUrlFlow.stateIn(
        scope = viewModelScope,
        started = SharingStarted.Eagerly,
        initialValue = settingsRepository.defaultAuthBaseUrl
    )

    private val aiInsightsFlow = MutableStateFlow(AiInsightsState())

    private val quickAddBannerUntilFlow = MutableStateFlow(0L)
    private val startDestinationFlow = MutableStateFlow("home")

    private val appUpdateInfoFlow = MutableStateFlow(AppUpdateInfoResponse())

    /**
     * Storage is cleared before the refresh calls so derived state reads emptied data, and the
     * sync runs last to reflect it. A throw partway leaves earlier steps applied.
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
    suspend fun setBudgetAlertThreshold(amountText: String, context: Context? = null): Result<Unit> {
        val amount = amountText.toDoubleOrNull() ?: return Result.failure(IllegalArgumentException("阈值金额格式错误"))
        // Zero is accepted; nothing is stored when parsing or this check fails.
        if (amount < 0.0) return Result.failure(IllegalArgumentException("阈值不能小于 0"))
        settingsRepository.setBudgetAlertThreshold(amount)
        scheduleSnapshotSync(context)
        return Result.success(Unit)
    }
    suspend fun markBudgetAlertMonth(monthKey: String) { settingsRepository.markBudgetAlertMonth(monthKey) }
    suspend fun markSplashCompleted() { settingsRepository.markSplashCompleted(); startDestinationFlow.value = "home" }
    suspend fun markOnboardingCompleted() { settingsRepository.markOnboardingCompleted(); startDestinationFlow.value = "splash" }
    suspend fun resetSplashCompleted() { settingsRepository.resetSplashCompleted(); startDestinationFlow.value = "splash" }
    suspend fun resetOnboardingCompleted() { settingsRepository.resetOnboardingCompleted(); startDestinationFlow.value = "onboarding" }
    suspend fun setShowHomeBalance(enabled: Boolean, context: Context? = null) { settingsRepository.setShowHomeBalance(enabled); scheduleSnapshotSync(context) }
    /**
     * Holds an absolute deadline, e.g. a trigger at 1_000 ms keeps the banner until 6_000 ms; 0
     * means hidden.
     */
    fun triggerQuickAddBanner() { quickAddBannerUntilFlow.value = System.currentTimeMillis() + 5000L }
    fun clearQuickAddBanner() { quickAddBannerUntilFlow.value = 0L }

    suspend fun checkAppUpdate(baseUrl: String? = null): Result<AppUpdateInfoResponse> {
        // An explicit baseUrl wins over the stored one; a blank result falls back to the built-in
        // host.
        val effectiveUrl = (baseUrl ?: authBaseUrl.value).ifBlank { "https://ledger-api.example" }
        val result = getAuthClient().getLatestAppUpdate(effectiveUrl)
        // A failed check keeps the previously shown update info.
        if (result.isSuccess) appUpdateInfoFlow.value = result.getOrThrow()
        return result
    }

    suspend fun getInstallId(): String = settingsRepository.getOrCreateInstallId()
}
