/*
 * Holds one Room row per chat id; chat_message rows point to this id.
 */
package com.normerex.aicoach.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "chat")
data class ChatRow(@PrimaryKey val id: String, val title: String, val updatedAt: Long)
