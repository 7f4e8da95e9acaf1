/*
 * Maps one categories row as a node of the tree built by MIGRATION_3_4. nodeType tells GROUP from
 * ITEM, parentId links an item to its group, and the defaults make an unparented EXPENSE item.
 */
package com.calnovan.ledgerpro.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "categories")
data class CategoryEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val name: String,
    val iconKey: String,
    val isDefault: Boolean = false,
    val parentId: Long? = null,
    val sortOrder: Int = 0,
    val nodeType: String = "ITEM",
    // Read by the DAO's ordering; added in version 5.
    val type: String = "EXPENSE"
)
