/*
 * Serializable sync result: a success flag with payload, updatedAt and message, which default to
 * null when absent.
 */
package com.calnovan.ledgerpro.model

import kotlinx.serialization.Serializable

@Serializable
data class SyncSnapshotResponse(
    val success: Boolean,
    val payload: String? = null,
    val updatedAt: String? = null,
    val message: String? = null
)
