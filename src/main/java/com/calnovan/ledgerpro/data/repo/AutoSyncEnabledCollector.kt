/*
 * Reduces each preferences snapshot to a flag that is true only when the stored auto-sync value
 * equals 1. A missing value reads as false.
 */
package com.calnovan.ledgerpro.data.repo

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class AutoSyncEnabledCollector(private val collector: FlowCollector<Boolean>) : FlowCollector<Preferences> {

    override suspend fun emit(value: Preferences) {
        collector.emit((value[SettingsRepository.Keys.autoSyncEnabled] ?: 0) == 1)
    }



}
