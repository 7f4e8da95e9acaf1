/*
 * A stored chat message. The caller sets its id, which also fixes the order in which messages are
 * read back.
 */
package com.calnovan.ledgerpro.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "smart_chat_messages")
data class SmartChatMessageEntity(
    @PrimaryKey val id: Long,
    val role: String,
    val content: String,
)
