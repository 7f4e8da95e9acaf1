/*
 * Stores the AI insight cache payload as one JSON string under a single key, replacing any earlier
 * cached value.
 */
package com.calnovan.ledgerpro.data.repo

import androidx.datastore.preferences.core.MutablePreferences

import com.calnovan.ledgerpro.data.repo.SettingsRepository.Keys
import com.calnovan.ledgerpro.model.AiInsightCachePayload

internal fun MutablePreferences.saveAiInsightCachePrefs(payload: AiInsightCachePayload) {
    this[Keys.aiInsightCache] = json.encodeToString(AiInsightCachePayload.serializer(), payload)
}
