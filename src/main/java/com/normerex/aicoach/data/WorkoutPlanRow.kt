package com.normerex.aicoach.data

/**
 * Nullable completedAt and sessionId let a plan exist without either value.
 */
data class WorkoutPlanRow(
    val id: Long = 0,
    val title: String,
    val source: String,
    val goal: String?,
    val createdAt: Long,
    val completedAt: Long?,
    val sessionId: Long?
)
