package com.calnovan.ledgerpro.model

import kotlinx.serialization.Serializable

/**
 * A category row of a backup; parentId is null for a group.
 */
@Serializable
data class BackupCategory(
    val id: Long,
    val name: String,
    val iconKey: String,
    val parentId: Long? = null,
    val sortOrder: Int = 0,
    val nodeType: String = "ITEM"
)
