package com.normerex.aicoach.data

/**
 * For rows built by parseChats, idx is the message's position among the chat's kept messages, and
 * role is "user" or "coach".
 */
data class ChatMessageRow(val chatId: String, val idx: Int, val role: String, val text: String)
