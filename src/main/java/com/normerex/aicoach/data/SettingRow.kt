package com.normerex.aicoach.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/** One setting; keys and allowed values are listed in [Settings]. */
@Entity(tableName = "setting")
data class SettingRow(
    @PrimaryKey val key: String,
    val value: String,
)
