/*
 * Turns each stored preferences snapshot into a complete account session, or into null, and passes
 * it downstream with one output per snapshot. A session needs a token, a user id and an email; the
 * profile fields, the storage mode and the auto-sync flag are optional.
 */
package com.calnovan.ledgerpro.data.repo

import androidx.datastore.preferences.core.Preferences
import com.calnovan.ledgerpro.model.AccountSession
import com.calnovan.ledgerpro.model.StorageMode
import kotlinx.coroutines.flow.FlowCollector

class AccountSessionCollector(
    private val collector: FlowCollector<AccountSession?>,
    private val repository: SettingsRepository,
) : FlowCollector<Preferences> {

    override suspend fun emit(value: Preferences) {
        val token = value[SettingsRepository.Keys.authToken].orEmpty()
        val userId = value[SettingsRepository.Keys.authUserId].orEmpty()
        val email = value[SettingsRepository.Keys.authEmail].orEmpty()
        // A missing or blank base URL is replaced by a built-in default address before the check
        // below.
        val baseUrl = value[SettingsRepository.Keys.authBaseUrl].orEmpty().ifBlank {
            "https://auth.example"
        }
        // No session unless all credentials are stored.
        val session =
            if (token.isBlank() || userId.isBlank() || email.isBlank() || baseUrl.isBlank()) {
                null
            } else {
                AccountSession(
                    userId = userId,
                    email = email,
                    accessToken = token,
                    baseUrl = baseUrl,
                    nickname = value[SettingsRepository.Keys.authNickname].orEmpty().ifBlank { null },
                    avatarDataUrl = value[SettingsRepository.Keys.authAvatarDataUrl].orEmpty().ifBlank { null },
                    avatarLocalUri = value[SettingsRepository.Keys.authAvatarLocalUri].orEmpty().ifBlank { null },
                    storageMode =
                        runCatching { StorageMode.valueOf(value[SettingsRepository.Keys.storageMode].orEmpty().ifBlank { StorageMode.LOCAL.name }) }
                            .getOrDefault(StorageMode.LOCAL),
                    autoSyncEnabled = (value[SettingsRepository.Keys.autoSyncEnabled] ?: 0) == 1,
                )
            }
        // emit suspends until the downstream collector has handled the session, so a slow consumer
        // delays handling of the next snapshot.
        collector.emit(session)
    }



}
