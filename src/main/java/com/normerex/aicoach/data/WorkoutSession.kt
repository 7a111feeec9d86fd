/*
 * Room entity for a logged workout session; the default id 0 lets Room generate one, and
 * completedAt is non-null.
 */
package com.normerex.aicoach.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "workout_session")
data class WorkoutSession(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val date: String,
    val focus: String?,
    val source: String,
    val note: String?,
    val completedAt: Long
)
