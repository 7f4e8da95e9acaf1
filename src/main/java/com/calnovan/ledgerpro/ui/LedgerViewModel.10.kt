package com.calnovan.ledgerpro.ui

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.calnovan.ledgerpro.data.repo.SettingsRepository
import com.calnovan.ledgerpro.model.AccountSession
import com.calnovan.ledgerpro.model.StorageMode
import com.calnovan.ledgerpro.model.toAccountSession
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn

class LedgerViewModel(
    private val settingsRepository: SettingsRepository,
) : ViewModel() {
    /**
     * Eagerly started so the setters can read current values synchronously via .value; until the
     * first emission these hold the given defaults, e.g. no session.
     */
    val displayName: StateFlow<String> = settingsRepository.displayName
        .stateIn(viewModelScope, SharingStarted.Eagerly, "")
    val storageMode: StateFlow<StorageMode> = settingsRepository.storageMode
        .stateIn(viewModelScope, SharingStarted.Eagerly, StorageMode.LOCAL)
    val autoSyncEnabled: StateFlow<Boolean> = settingsRepository.autoSyncEnabled
        .stateIn(viewModelScope, SharingStarted.Eagerly, false)
    val authBaseUrl: StateFlow<String> = settingsRepository.authBaseUrl
        .stateIn(viewModelScope, SharingStarted.Eagerly, "")
    val accountSession: StateFlow<AccountSession?> = settingsRepository.accountSession
        .stateIn(viewModelScope, SharingStarted.Eagerly, null)
    private val homeIntroPlayedFlow = MutableStateFlow(false)

    suspend fun sendEmailCode(baseUrl: String, email: String): Result<String> {
        // Blank input is rejected before any request; otherwise the address is trimmed and the
        // trimmed form is both sent and appended to the success message.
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
        val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
        val versionCode = packageInfo.longVersionCode.toInt()
        if (settingsRepository.getLastActivatedVersionCode() == versionCode) return
        val installId = settingsRepository.getOrCreateInstallId()
        // A blank stored base URL falls back to a fixed default host.
        val resolvedBaseUrl = authBaseUrl.value.ifBlank { "https://ledger-auth.example" }
        authClient.reportAppActivation(
            baseUrl = resolvedBaseUrl,
            installId = installId,
            versionName = packageInfo.versionName ?: "1.0.5",
            versionCode = versionCode,
        ).onSuccess {
            // Marked only on success, so a failed report is retried on the next call.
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

    suspend fun setStorageMode(mode: StorageMode): Result<Unit> {
        // Only CLOUD needs a session; LOCAL is allowed while signed out.
        if (mode == StorageMode.CLOUD && accountSession.value == null) {
            return Result.failure(IllegalStateException("请先登录云端账户"))
        }

        // Saved locally first; a failed profile update is ignored and the call still succeeds.
        settingsRepository.setStorageMode(mode)
        val session = accountSession.value
        if (session != null) {
            val profileResult = authClient.updateProfile(
                baseUrl = session.baseUrl,
                accessToken = session.accessToken,
                storageMode = mode,
                autoSyncEnabled = autoSyncEnabled.value,
            )
            // The server's user record replaces the stored session, keeping the existing base URL
            // and access token.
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

    suspend fun setAutoSyncEnabled(enabled: Boolean): Result<Unit> {
        // Enabling needs a session; disabling is always allowed.
        if (enabled && accountSession.value == null) {
            return Result.failure(IllegalStateException("请先登录云端账户"))
        }

        settingsRepository.setAutoSyncEnabled(enabled)
        val session = accountSession.value
        if (session != null) {
            // Sends the current storage mode with the new flag, since the profile update takes
            // both.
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
        // Scheduled whenever sync is enabled, even if the profile update failed.
        if (enabled) {
            scheduleSnapshotSync()
        }
        return Result.success(Unit)
    }

}
