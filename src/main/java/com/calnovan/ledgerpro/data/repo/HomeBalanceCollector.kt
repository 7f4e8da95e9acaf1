/*
 * Turns each preferences snapshot into a show-balance flag: a missing key counts as 1 and gives
 * true, while any other stored number, such as 0, gives false.
 */
package com.calnovan.ledgerpro.data.repo

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class HomeBalanceCollector(private val collector: FlowCollector<Boolean>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit((value[SettingsRepository.Keys.showHomeBalance] ?: 1) == 1) // 默认显示
    }
}
