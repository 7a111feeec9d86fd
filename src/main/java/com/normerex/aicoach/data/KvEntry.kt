package com.normerex.aicoach.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Keyed on `key`; a second row with the same key collides.
 */
@Entity(tableName = "aicoach_kv")
data class KvEntry(
    @PrimaryKey val key: String,
    val value: String,
    val updatedAt: Long,
)
