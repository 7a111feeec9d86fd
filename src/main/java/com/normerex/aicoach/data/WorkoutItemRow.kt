/*
 * Room entity storing one exercise entry of a workout plan, keyed by plan id and position idx.
 */
package com.normerex.aicoach.data

import androidx.room.Entity
import androidx.room.ForeignKey

/**
 * Deleting a workout_plan row cascades to all its item rows.
 */
@Entity(
    tableName = "workout_item",
    primaryKeys = ["planId", "idx"],
    foreignKeys = [ForeignKey(entity = WorkoutPlanRow::class, parentColumns = ["id"], childColumns = ["planId"], onDelete = ForeignKey.CASCADE)],
)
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
