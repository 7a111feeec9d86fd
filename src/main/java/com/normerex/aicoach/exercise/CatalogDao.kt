/*
 * Room access to the exercise catalog: reads, bulk-writes, counts or clears exercise rows, and
 * keeps string values by key in catalog_meta.
 */
package com.normerex.aicoach.exercise

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface CatalogDao {

    @Query("SELECT * FROM exercises")
    fun all(): List<ExerciseRow>

    /**
     * Rows whose primary key already exists overwrite the stored row instead of failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertAll(rows: List<ExerciseRow>)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun putMeta(row: CatalogMeta)

    /**
     * Returns null when no row has this key.
     */
    @Query("SELECT value FROM catalog_meta WHERE `key` = :key")
    fun meta(key: String): String?

    @Query("DELETE FROM exercises")
    fun clear()

    @Query("SELECT COUNT(*) FROM exercises")
    fun count(): Int
}
