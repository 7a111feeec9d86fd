package com.normerex.aicoach.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Nullable completedAt and sessionId let a plan exist without either value.
 */
@Entity(tableName = "workout_plan")
data class WorkoutPlanRow(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val title: String,
    val source: String,
    val goal: String?,
    val createdAt: Long,
    val completedAt: Long?,
    val sessionId: Long?
)
