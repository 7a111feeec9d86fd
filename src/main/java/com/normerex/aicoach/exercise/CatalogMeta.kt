package com.normerex.aicoach.exercise

import androidx.room.Entity
import androidx.room.PrimaryKey

/** One key/value fact about the seeded catalog (dataset version, source, seed time). */
@Entity(tableName = "catalog_meta")
data class CatalogMeta(
    @PrimaryKey val key: String,
    val value: String,
)
