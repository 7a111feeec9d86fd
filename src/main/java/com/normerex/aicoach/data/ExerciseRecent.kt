package com.normerex.aicoach.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/** The last view of one exercise; a new view of the same id replaces it. */
@Entity(tableName = "exercise_recent")
data class ExerciseRecent(
    @PrimaryKey val exerciseId: String,
    val viewedAt: Long,
)
