package com.calnovan.ledgerpro.ui

import android.app.Application
import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.calnovan.ledgerpro.data.repo.LedgerRepository
import com.calnovan.ledgerpro.data.repo.SettingsRepository
import com.calnovan.ledgerpro.model.AccountSession
import com.calnovan.ledgerpro.model.StorageMode
import com.calnovan.ledgerpro.model.toAccountSession
import com.calnovan.ledgerpro.util.dateText
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class LedgerViewModel(application: Application) : ViewModel() {
    private var lastSyncedSnapshotSignature: Int? = null
    private var snapshotSyncJob: Job? = null
    private val ledgerRepository = LedgerRepository(LedgerDatabase.getInstance(application))
    private val settingsRepository = SettingsRepository(application)

    /**
     * Before the stored value arrives, these defaults (LOCAL, false, null) make every sync check
     * return early.
     */
    private val storageMode = settingsRepository.storageMode.stateIn(
        viewModelScope,
        SharingStarted.Eagerly,
        StorageMode.LOCAL,
    )
    private val autoSyncEnabled = settingsRepository.autoSyncEnabled.stateIn(
        viewModelScope,
        SharingStarted.Eagerly,
        false,
    )
    private val accountSession = settingsRepository.accountSession.stateIn(
        viewModelScope,
        SharingStarted.Eagerly,
        null,
    )
    private val dailyMottoFlow = MutableStateFlow("认真记账，慢慢靠近理想生活")

    private suspend fun refreshDailyMotto() {
        val today = dateText(System.currentTimeMillis())
        val cached = settingsRepository.getDailyMotto()
        // The cache is a (motto, date) pair and is reused only when it was saved today.
        if (cached != null && cached.second == today) {
            dailyMottoFlow.value = cached.first
            return
        }
        // A failed or blank generation falls back to the default motto, which is still cached for
        // today, so generation is not retried until the date changes.
        val generated = runCatching {
            aiClient.generateDailyMotto()
        }.getOrNull().orEmpty().ifBlank {
            "认真记账，慢慢靠近理想生活"
        }
        settingsRepository.saveDailyMotto(generated, today)
        dailyMottoFlow.value = generated
    }

    private suspend fun syncSnapshotIfNeeded(context: Context? = null) {
        val session = accountSession.value ?: return
        if (storageMode.value != StorageMode.CLOUD || !autoSyncEnabled.value) return
        val encoded = buildEncodedSnapshot(context)
        val signature = CloudSyncSupport.signatureOf(encoded)
        // Skip the upload when the snapshot is unchanged since the last successful sync.
        if (lastSyncedSnapshotSignature == signature) return
        val result = authClient.uploadSnapshot(
            session.baseUrl,
            session.accessToken,
            encoded,
        )
        // The signature is recorded only on success, so a failed upload is retried at the next
        // scheduled sync.
        result.onSuccess {
            lastSyncedSnapshotSignature = signature
        }
    }

    private fun scheduleSnapshotSync(context: Context? = null, delayMs: Long = 1_200L) {
        if (accountSession.value == null) return
        if (storageMode.value != StorageMode.CLOUD || !autoSyncEnabled.value) return
        // Cancelling the pending job debounces bursts of edits, so only the last call within 1,200
        // ms builds and uploads a snapshot.
        snapshotSyncJob?.cancel()
        snapshotSyncJob = viewModelScope.launch(Dispatchers.IO) {
            delay(delayMs)
            runCatching { syncSnapshotIfNeeded(context) }
        }
    }

    private suspend fun buildEncodedSnapshot(context: Context? = null): String {
        return ledgerRepository.encodePayload(
            ledgerRepository.backupPayload(
                context,
                settingsRepository.getSettingsBackup(),
                ledgerRepository.getSmartChatHistoryOnce(),
            ),
        )
    }

    private suspend fun persistAccountSession(session: AccountSession, fallbackDisplayName: String? = null) {
        settingsRepository.saveAccountSession(session)
        // A blank nickname uses the fallback; if both are blank, the stored display name is left
        // unchanged.
        val nextDisplayName = session.nickname?.takeIf { it.isNotBlank() } ?: fallbackDisplayName
        if (!nextDisplayName.isNullOrBlank()) {
            settingsRepository.setDisplayName(nextDisplayName)
        }
    }

    private suspend fun refreshAccountProfileInternal(session: AccountSession): Result<AccountSession> {
        // The refreshed session keeps the current base URL and token and is saved only when the
        // profile call succeeds.
        return authClient.getCurrentUser(session.baseUrl, session.accessToken).map { profile ->
            profile.user.toAccountSession(session.baseUrl, session.accessToken)
                .also { persistAccountSession(it, fallbackDisplayName = "波普用户") }
        }
    }

}
