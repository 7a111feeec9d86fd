/*
 * Stores each chat message as a Room row keyed by its chat id plus position, so deleting a chat
 * also deletes its messages.
 */
package com.normerex.aicoach.data

import androidx.room.Entity
import androidx.room.ForeignKey

@Entity(
    tableName = "chat_message",
    primaryKeys = ["chatId", "idx"],
    foreignKeys = [ForeignKey(entity = ChatRow::class, parentColumns = ["id"], childColumns = ["chatId"], onDelete = ForeignKey.CASCADE)],
)
data class ChatMessageRow(val chatId: String, val idx: Int, val role: String, val text: String)
