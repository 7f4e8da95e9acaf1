/*
 * Removes the sign-in keys from a MutablePreferences: token, user id, email, nickname, and both
 * the inline and local-file avatar. Other settings are left alone.
 */
package com.calnovan.ledgerpro.data.repo

import androidx.datastore.preferences.core.MutablePreferences
import com.calnovan.ledgerpro.data.repo.SettingsRepository.Keys

internal class SettingsRepositoryClearAccountSession {
    suspend operator fun invoke(preferences: MutablePreferences) {
        preferences.remove(Keys.authToken)
        preferences.remove(Keys.authUserId)
        preferences.remove(Keys.authEmail)
        preferences.remove(Keys.authNickname)
        preferences.remove(Keys.authAvatarDataUrl)
        preferences.remove(Keys.authAvatarLocalUri)
    }
}
