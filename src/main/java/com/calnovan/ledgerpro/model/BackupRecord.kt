/*
 * Holds one entry's id, type, amount, category id, note, timestamp and two optional image strings
 * as a kotlinx-serializable value.
 */
package com.calnovan.ledgerpro.model

import kotlinx.serialization.Serializable

/**
 * Because imageUri and imageDataUrl default to null, decoding input that omits them still
 * succeeds.
 */
@Serializable
data class BackupRecord(
    val id: Long,
    val type: String,
    val amount: Double,
    val categoryId: Long,
    val note: String,
    val dateMillis: Long,
    val imageUri: String? = null,
    val imageDataUrl: String? = null,
)
