/*
 * Maps each preferences snapshot to a display name, substituting a fixed default when the stored
 * name is missing, empty or only whitespace.
 */
package com.calnovan.ledgerpro.data.repo

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class DisplayNameCollector(private val collector: FlowCollector<String>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
            collector.emit(
                (value[SettingsRepository.Keys.displayName] ?: "").ifBlank { "波普用户" }
            )
    }
}
