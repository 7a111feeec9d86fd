/*
 * Room schema pairing exercise rows with catalog metadata, both read and written through the
 * single DAO below.
 */
package com.normerex.aicoach.exercise

import androidx.room.Database
import androidx.room.RoomDatabase

/** Room holder for the bundled exercise dataset. */
@Database(entities = [ExerciseRow::class, CatalogMeta::class], version = 1, exportSchema = false)
abstract class ExerciseCatalogDatabase : RoomDatabase() {
    abstract fun catalog(): CatalogDao

    /**
     * The catalog builds this database with destructive fallback, so a schema version change drops
     * and reseeds it.
     */
    companion object { const val NAME = "exercise_catalog.db" }
}
