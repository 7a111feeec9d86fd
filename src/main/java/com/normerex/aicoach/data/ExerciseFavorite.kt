/*
 * A favorited exercise: one row per exercise id, with the time it was added.
 */
package com.normerex.aicoach.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "exercise_favorite")
data class ExerciseFavorite(
    @PrimaryKey val exerciseId: String,
    val createdAt: Long,
)
