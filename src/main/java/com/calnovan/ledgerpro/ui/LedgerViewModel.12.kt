package com.calnovan.ledgerpro.ui

import android.content.Context
import androidx.lifecycle.ViewModel
import com.calnovan.ledgerpro.data.repo.LedgerRepository
import com.calnovan.ledgerpro.data.repo.SettingsRepository
import com.calnovan.ledgerpro.model.AccountSession
import com.calnovan.ledgerpro.model.StorageMode
import com.calnovan.ledgerpro.model.toAccountSession
import kotlinx.coroutines.flow.StateFlow

class LedgerViewModel(
    private val ledgerRepository: LedgerRepository,
    private val settingsRepository: SettingsRepository,
    private val displayName: StateFlow<String>,
    private val accountSession: StateFlow<AccountSession?>
) : ViewModel() {

    /**
     * Null when no signature is held; cleared on logout.
     */
    private var lastSyncedSnapshotSignature: Int? = null


    suspend fun logoutAccount() {
        // Besides dropping the session, logout reverts storage to LOCAL and turns off auto sync.
        lastSyncedSnapshotSignature = null
        settingsRepository.clearAccountSession()
        settingsRepository.setStorageMode(StorageMode.LOCAL)
        settingsRepository.setAutoSyncEnabled(false)
    }

    suspend fun refreshAccountProfile(): Result<String> {
        // With no session, fails without any network call.
        val session = accountSession.value ?: return Result.failure(IllegalStateException("请先登录云端账户"))
        val refreshed = refreshAccountProfileInternal(session).getOrElse { return Result.failure(it) }
        return Result.success("账户资料已更新")
    }

    suspend fun updateAccountProfile(
        nickname: String? = null,
        avatarDataUrl: String? = null,
        storageMode: StorageMode? = null,
        autoSyncEnabled: Boolean? = null
    ): Result<String> {
        val session = accountSession.value ?: return Result.failure(IllegalStateException("请先登录云端账户"))
        val updated = getAuthClient().updateProfile(
            baseUrl = session.baseUrl,
            accessToken = session.accessToken,
            nickname = nickname,
            avatarDataUrl = avatarDataUrl,
            storageMode = storageMode,
            autoSyncEnabled = autoSyncEnabled
        ).getOrElse { return Result.failure(it) }
        // Keeps the current base URL and access token; only the user fields come from the
        // response.
        persistAccountSession(
            session = updated.user.toAccountSession(session.baseUrl, session.accessToken),
            fallbackDisplayName = displayName.value
        )
        // The outcome of this refresh does not affect the returned result
        refreshAccountProfileInternal(session)
        return Result.success("资料已更新")
    }

    suspend fun uploadCloudSnapshot(context: Context): Result<String> {
        val session = accountSession.value ?: return Result.failure(IllegalStateException("请先登录云端账户"))
        val encodedPayload = buildEncodedSnapshot(context)
        return uploadSnapshotInternal(session, encodedPayload)
    }

    suspend fun downloadCloudSnapshot(context: Context): Result<String> {
        val session = accountSession.value ?: return Result.failure(IllegalArgumentException("请先登录云端账户"))
        val metaResult = getAuthClient().getSnapshotMeta(session.baseUrl, session.accessToken)
        // A failed meta request reaches this check as null, so its error is never returned to the
        // caller.
        if (!CloudSyncSupport.hasMeaningfulCloudPayload(metaResult.getOrNull())) {
            return Result.failure(IllegalStateException("云端暂无可恢复的账本内容"))
        }
        val payloadText = getAuthClient().downloadSnapshot(session.baseUrl, session.accessToken)
            .getOrElse { return Result.failure(it) }
            .payload
            ?: throw IllegalStateException("云端暂无可恢复的账本内容")
        // Decoded before applying so the counts in the message come from this payload; if decoding
        // throws, the snapshot is never applied.
        val backup = ledgerRepository.decodePayload(payloadText)
        applyCloudSnapshot(context, payloadText, session)
        return Result.success("已恢复云端账本，共恢复 ${backup.records.size} 笔账单、${backup.categories.size} 个分类")
    }

}
