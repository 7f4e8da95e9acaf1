/*
 * Provides the storage mode as a cold flow: each collect subscribes to the upstream preferences
 * and passes every snapshot through StorageModeCollector, which parses the stored name.
 */
package com.calnovan.ledgerpro.data.repo

import com.calnovan.ledgerpro.model.StorageMode
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class StorageModeFlow(
    private val upstream: kotlinx.coroutines.flow.Flow<androidx.datastore.preferences.core.Preferences>,
    private val repository: SettingsRepository,
) : Flow<StorageMode> {

    override suspend fun collect(collector: FlowCollector<StorageMode>) {
        upstream.collect(StorageModeCollector(collector, repository))
    }



}
