/*
 * Writes the values of one BackupSettings into a DataStore MutablePreferences, so a restored
 * backup replaces these stored settings in one edit. Booleans are stored as 1 or 0 ints, and the
 * budget threshold is stored as its string form.
 */
package com.calnovan.ledgerpro.data.repo

import androidx.datastore.preferences.core.MutablePreferences
import com.calnovan.ledgerpro.data.repo.SettingsRepository.Keys
import com.calnovan.ledgerpro.model.BackupSettings
import com.calnovan.ledgerpro.util.ImageSyncCodec

internal class SettingsRepositoryApplySettingsBackup(
    private val settings: BackupSettings,
    private val repository: SettingsRepository
) {
    suspend operator fun invoke(preferences: MutablePreferences) {
        preferences[Keys.theme] = settings.themeMode
        preferences[Keys.reminderEnabled] = if (settings.reminderEnabled) 1 else 0
        preferences[Keys.reminderHour] = settings.reminderHour
        preferences[Keys.reminderMinute] = settings.reminderMinute
        preferences[Keys.budgetAlertThreshold] = settings.budgetAlertThreshold.toString()
        preferences[Keys.displayName] = settings.displayName
        preferences[Keys.showHomeBalance] = if (settings.showHomeBalance) 1 else 0
        preferences[Keys.storageMode] = settings.storageMode
        preferences[Keys.autoSyncEnabled] = if (settings.autoSyncEnabled) 1 else 0
        // When the backup has no avatar, neither avatar key is touched, so any avatar already
        // stored stays as it is.
        settings.avatarDataUrl?.let { preferences[Keys.authAvatarDataUrl] = it }
        settings.avatarDataUrl?.let { avatar ->
            ImageSyncCodec.writeDataUrlToAppFile(repository.context, avatar, "settings-avatar")?.let {
                preferences[Keys.authAvatarLocalUri] = it
            }
        }
    }
}
