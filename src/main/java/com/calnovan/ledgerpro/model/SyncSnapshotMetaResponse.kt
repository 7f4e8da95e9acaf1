/*
 * Serializable reply that wraps SyncSnapshotMeta; only success is required, and absent fields
 * decode as false or null.
 */
package com.calnovan.ledgerpro.model

import kotlinx.serialization.Serializable

@Serializable
data class SyncSnapshotMetaResponse(
    val success: Boolean,
    val hasPayload: Boolean = false,
    val updatedAt: String? = null,
    val meta: SyncSnapshotMeta? = null
)
