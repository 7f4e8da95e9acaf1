/*
 * Holds one serializable backup snapshot of ledger categories, records, budgets, settings and chat
 * entries.
 */
package com.calnovan.ledgerpro.model

import kotlinx.serialization.Serializable

/**
 * Input may omit budgets, settings or smartChat, which then take their defaults; categories and
 * records are required.
 */
@Serializable
data class BackupPayload(
    val categories: List<BackupCategory>,
    val records: List<BackupRecord>,
    val budgets: List<BackupBudget> = emptyList(),
    val settings: BackupSettings? = null,
    val smartChat: List<SmartChatEntry> = emptyList(),   // 对话记录
)
