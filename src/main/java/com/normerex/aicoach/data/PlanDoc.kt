package com.normerex.aicoach.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/** Plan docs stored as JSON, keyed on `kind`. */
@Entity(tableName = "plan_doc")
data class PlanDoc(
    @PrimaryKey val kind: String,
    val json: String,
    val updatedAt: Long,
)
