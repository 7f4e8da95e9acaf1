/*
 * Serializable record of user preferences carried in a backup.
 */
package com.calnovan.ledgerpro.model

import kotlinx.serialization.Serializable

/**
 * Each property has a default, so data missing a key still decodes.
 */
@Serializable
data class BackupSettings(
    val themeMode: String = "SYSTEM",
    val reminderEnabled: Boolean = false,
    val reminderHour: Int = 21,
    val reminderMinute: Int = 0,
    val budgetAlertThreshold: Double = 0.0,
    val displayName: String = "波普用户",
    val avatarDataUrl: String? = null,
    val showHomeBalance: Boolean = true,
    val storageMode: String = "LOCAL",
    val autoSyncEnabled: Boolean = false
)
