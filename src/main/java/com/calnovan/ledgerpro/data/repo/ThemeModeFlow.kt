/*
 * Presents stored preferences as a theme mode flow: each collector gets its own upstream
 * subscription and one ThemeMode per snapshot, with SYSTEM as the default.
 */
package com.calnovan.ledgerpro.data.repo

import androidx.datastore.preferences.core.Preferences
import com.calnovan.ledgerpro.model.ThemeMode
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ThemeModeFlow(private val upstream: kotlinx.coroutines.flow.Flow<Preferences>) : Flow<ThemeMode> {

    override suspend fun collect(collector: FlowCollector<ThemeMode>) {
        upstream.collect(ThemeModeCollector(collector))
    }



}
