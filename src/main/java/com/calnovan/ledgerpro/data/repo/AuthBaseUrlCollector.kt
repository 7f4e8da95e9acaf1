/*
 * Maps each preferences snapshot to the stored auth base URL, and uses a built-in default when
 * that entry is missing or blank.
 */
package com.calnovan.ledgerpro.data.repo

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class AuthBaseUrlCollector(private val collector: FlowCollector<String>) : FlowCollector<Preferences> {

    override suspend fun emit(value: Preferences) {
        collector.emit(value[SettingsRepository.Keys.authBaseUrl].orEmpty().ifBlank { "https://auth.example" })
    }



}
