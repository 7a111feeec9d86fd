/*
 * Room row for one logged meal; id 0 lets Room assign one, and calories or protein may be null.
 */
package com.normerex.aicoach.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "meal_log")
data class MealLog(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val date: String,
    val meal: String,
    val description: String,
    val calories: Int?,
    val proteinG: Double?,
    val createdAt: Long,
)
