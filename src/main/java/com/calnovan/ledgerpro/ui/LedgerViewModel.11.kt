package com.calnovan.ledgerpro.ui

import android.content.Context
import androidx.lifecycle.ViewModel
import com.calnovan.ledgerpro.data.repo.LedgerRepository
import com.calnovan.ledgerpro.data.repo.SettingsRepository
import com.calnovan.ledgerpro.model.StorageMode
import com.calnovan.ledgerpro.model.toAccountSession

class LedgerViewModel(
    private val ledgerRepository: LedgerRepository,
    private val settingsRepository: SettingsRepository,
) : ViewModel() {

    // Email-code sign-in: checks the input, logs in, stores the session, switches the profile to
    // cloud storage, and then either restores the cloud snapshot or uploads the local one.
    suspend fun loginWithEmailCode(
        context: Context,
        baseUrl: String,
        email: String,
        code: String,
    ): Result<String> {
        val normalizedEmail = email.trim()
        val normalizedCode = code.trim()
        if (normalizedEmail.isBlank()) {
            return Result.failure(IllegalArgumentException("请输入邮箱地址"))
        }
        // The code must be exactly six digits after trimming, since matches() checks the whole
        // string.
        if (!normalizedCode.matches(Regex("\\d{6}"))) {
            return Result.failure(IllegalArgumentException("请输入 6 位数字验证码"))
        }

        val defaultNickname = "波普用户"
        val loginAttempt = getAuthClient().loginWithEmailCode(
            baseUrl = baseUrl,
            email = normalizedEmail,
            code = normalizedCode,
            nickname = defaultNickname,
        ).recoverCatching { throwable ->
            // Servers that reject the nickname field get a second attempt without it.
            if (throwable.message?.contains("property nickname should not exist", ignoreCase = true) == true) {
                getAuthClient().loginWithEmailCode(
                    baseUrl = baseUrl,
                    email = normalizedEmail,
                    code = normalizedCode,
                    nickname = null,
                ).getOrThrow()
            } else {
                throw throwable
            }
        }

        // A failed login returns here, before anything has been persisted.
        val loginResponse = loginAttempt.getOrElse { return Result.failure(it) }
        var session = loginResponse.user.toAccountSession(
            baseUrl = baseUrl,
            accessToken = loginResponse.accessToken,
        )
        val loginNickname = loginResponse.user.nickname?.takeIf { it.isNotBlank() } ?: defaultNickname
        // The session is stored before the profile update, so the user stays signed in even if
        // later calls fail.
        persistAccountSession(session, loginNickname)

        // A nickname is sent only when the server returned none. A null value here leaves the
        // existing nickname as it is.
        getAuthClient().updateProfile(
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
            // If the profile update fails, cloud mode and auto-sync are still switched on locally,
            // so the device ends up in the same state as on success.
            settingsRepository.setStorageMode(StorageMode.CLOUD)
            settingsRepository.setAutoSyncEnabled(true)
        }
        ledgerRepository.ensureDefaultCategories()

        val cloudMeta = getAuthClient().getSnapshotMeta(
            baseUrl = session.baseUrl,
            accessToken = session.accessToken,
        ).getOrNull()
        val hasCloudSnapshot = CloudSyncSupport.hasMeaningfulCloudPayload(cloudMeta)
        val cloudPayload = getAuthClient().downloadSnapshot(
            baseUrl = session.baseUrl,
            accessToken = session.accessToken,
        ).getOrNull()?.payload
        // The cloud copy is restored only if the metadata counts as meaningful and the download is
        // non-blank. In every other case the local ledger is uploaded.
        if (hasCloudSnapshot && !cloudPayload.isNullOrBlank()) {
            applyCloudSnapshot(context, cloudPayload, session)
            return Result.success("登录成功，已切换到云端并恢复已有账本")
        }

        val encodedPayload = buildEncodedSnapshot(context)
        val uploadResult = uploadSnapshotInternal(session, encodedPayload)
        // A failed first upload still returns success, because the login itself is already
        // complete.
        return if (uploadResult.isSuccess) {
            Result.success("登录成功，已切换到云端并完成首次同步")
        } else {
            Result.success("登录成功，已切换到云端。首次同步失败，可稍后在账户中心手动同步。")
        }
    }

}
