/*
 * Room row storing one string value per key, with update time.
 */
package com.normerex.aicoach.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "kv_store")
data class KvEntry(
    @PrimaryKey val key: String,
    val value: String,
    val updatedAt: Long,
)
