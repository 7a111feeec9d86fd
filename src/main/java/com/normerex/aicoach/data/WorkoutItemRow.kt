package com.normerex.aicoach.data

/**
 * No check keeps doneSets within sets; callers must enforce any limit.
 */
data class WorkoutItemRow(
    val planId: Long,
    val idx: Int,
    val exerciseId: String,
    val exerciseName: String,
    val sets: Int,
    val reps: String,
    val restSec: Int,
    val doneSets: Int
)
