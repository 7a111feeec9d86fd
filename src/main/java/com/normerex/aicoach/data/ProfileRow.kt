package com.normerex.aicoach.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/** Single profile row; `json` keeps the full blob. */
@Entity(tableName = "profile")
data class ProfileRow(
    @PrimaryKey val id: Int = 1,
    val name: String?,
    val age: Int?,
    val sex: String?,
    val heightCm: Double?,
    val weightKg: Double?,
    val goal: String?,
    val diet: String?,
    val waterTargetL: Double?,
    val stepsTarget: Int?,
    val json: String,
    val updatedAt: Long,
)
