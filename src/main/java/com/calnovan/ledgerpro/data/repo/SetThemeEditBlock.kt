/*
 * Acts as a DataStore edit transform that stores the chosen theme under its enum constant name and
 * overwrites any earlier value.
 */
package com.calnovan.ledgerpro.data.repo

import androidx.datastore.preferences.core.MutablePreferences
import com.calnovan.ledgerpro.model.ThemeMode

internal class SetThemeEditBlock(private val mode: ThemeMode) : suspend (MutablePreferences) -> Unit {

    override suspend fun invoke(preferences: MutablePreferences) {
        preferences[SettingsRepository.Keys.theme] = mode.name
    }


}
