/*
 * Room row for one dated weight reading in kilograms; id 0 lets Room generate the key on insert.
 */
package com.normerex.aicoach.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "weight_entry")
data class WeightEntry(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val date: String,
    val weightKg: Double,
    val source: String,
    val createdAt: Long,
)
