/*
 * Holds optional ledger entry fields for serialization; each defaults to null, so payloads missing
 * any key still decode.
 */
package com.calnovan.ledgerpro.data.ai

import kotlinx.serialization.Serializable

@Serializable
data class ParsedLedgerIntent(
    val amount: Double? = null,
    val type: String? = null,
    val category: String? = null,
    val note: String? = null,
    val icon: String? = null,
    val timeText: String? = null,
    val isLedger: Boolean? = null,
)
