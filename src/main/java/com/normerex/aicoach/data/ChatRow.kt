package com.normerex.aicoach.data

/**
 * When built by parseChats, updatedAt comes from the chat's "at" field, or 0 if it is missing.
 */
data class ChatRow(val id: String, val title: String, val updatedAt: Long)
