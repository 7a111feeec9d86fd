package com.normerex.aicoach.data

/**
 * Unlike a plan row, a session always carries a completedAt value.
 */
data class WorkoutSession(
    val id: Long = 0,
    val date: String,
    val focus: String?,
    val source: String,
    val note: String?,
    val completedAt: Long
)
