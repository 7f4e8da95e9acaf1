/*
 * Maps each preferences snapshot to a storage mode and forwards it downstream. It parses the
 * stored name exactly as AccountSessionCollector does, so both readers agree.
 */
package com.calnovan.ledgerpro.data.repo

import androidx.datastore.preferences.core.Preferences
import com.calnovan.ledgerpro.model.StorageMode
import kotlinx.coroutines.flow.FlowCollector

class StorageModeCollector(
    private val collector: FlowCollector<StorageMode>,
    private val repository: SettingsRepository,
) : FlowCollector<Preferences> {

    /**
     * valueOf is case-sensitive, so a stored name that differs only in letter case also ends up as
     * LOCAL.
     */
    override suspend fun emit(value: Preferences) {
        // Unknown or missing stored values fall back to LOCAL.
        collector.emit(
            runCatching { StorageMode.valueOf(value[SettingsRepository.Keys.storageMode].orEmpty().ifBlank { StorageMode.LOCAL.name }) }
                .getOrDefault(StorageMode.LOCAL),
        )
    }



}
