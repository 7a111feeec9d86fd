package com.normerex.aicoach.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/** One day's water, water goal, habits and workout flag, keyed on `date`. */
@Entity(tableName = "daily_log")
data class DailyLog(
    @PrimaryKey val date: String,
    val waterL: Double,
    val waterGoalL: Double?,
    val habitsJson: String,
    val workoutDone: Boolean,
    val updatedAt: Long,
)
