/*
 * Reads back the theme names written by SetThemeEditBlock and emits one ThemeMode for each
 * preferences snapshot.
 */
package com.calnovan.ledgerpro.data.repo

import androidx.datastore.preferences.core.Preferences
import com.calnovan.ledgerpro.model.ThemeMode
import kotlinx.coroutines.flow.FlowCollector

class ThemeModeCollector(private val collector: FlowCollector<ThemeMode>) : FlowCollector<Preferences> {

    override suspend fun emit(value: Preferences) {
        val mode =
            when (value[SettingsRepository.Keys.theme]) {
                "LIGHT" -> ThemeMode.LIGHT
                "DARK" -> ThemeMode.DARK
                else -> ThemeMode.SYSTEM
            }
        collector.emit(mode)
    }



}
