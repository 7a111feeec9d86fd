/*
 * Room queries for favorites, recent views and saved workout plans. Favorites and recents are
 * keyed on the exercise id, so each exercise has at most one row in each table. A plan row is
 * inserted first; its generated id then becomes planId for every item row. Deleting a plan removes
 * its items by the cascade declared in the schema.
 */
package com.normerex.aicoach.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update

/** Exercise favorites and recents, and saved workout plans with their items. */
@Dao
interface ExerciseDao {
    @Query("SELECT * FROM exercise_favorite ORDER BY createdAt DESC")
    fun favorites(): List<ExerciseFavorite>

    /**
     * Gives 0 or 1, since exerciseId is the primary key.
     */
    @Query("SELECT COUNT(*) FROM exercise_favorite WHERE exerciseId = :id")
    fun isFavorite(id: String): Int

    /**
     * Adding an existing favorite replaces the row and resets its createdAt.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun addFavorite(row: ExerciseFavorite): Long

    @Query("DELETE FROM exercise_favorite WHERE exerciseId = :id")
    fun removeFavorite(id: String)

    @Query("SELECT COUNT(*) FROM exercise_favorite")
    fun favoriteCount(): Int

    /**
     * Newest first, at most n rows.
     */
    @Query("SELECT * FROM exercise_recent ORDER BY viewedAt DESC LIMIT :n")
    fun recents(n: Int): List<ExerciseRecent>

    /**
     * Re-viewing an exercise replaces its row, so the list holds one row per id. trimRecents keeps
     * the list bounded.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun putRecent(row: ExerciseRecent)

    /** Keeps the [limit] newest views. */
    @Query("DELETE FROM exercise_recent WHERE exerciseId NOT IN (SELECT exerciseId FROM exercise_recent ORDER BY viewedAt DESC LIMIT :limit)")
    fun trimRecents(limit: Int)

    /**
     * Null when no plan has that id.
     */
    @Query("SELECT * FROM workout_plan WHERE id = :id")
    fun plan(id: Long): WorkoutPlanRow?

    @Query("SELECT * FROM workout_plan ORDER BY createdAt DESC, id DESC LIMIT :n")
    fun plans(n: Int): List<WorkoutPlanRow>

    /**
     * Returns the generated id that items use as planId.
     */
    @Insert
    fun addPlan(row: WorkoutPlanRow): Long

    /** An update, not a replace: replacing the row would take its items with it. */
    @Update
    fun putPlan(row: WorkoutPlanRow)

    /** Its items go with it. */
    @Query("DELETE FROM workout_plan WHERE id = :id")
    fun deletePlan(id: Long): Int

    @Query("SELECT COUNT(*) FROM workout_plan")
    fun planCount(): Int

    /**
     * Counts plans whose completedAt is set.
     */
    @Query("SELECT COUNT(*) FROM workout_plan WHERE completedAt IS NOT NULL")
    fun completedCount(): Int

    @Query("SELECT * FROM workout_item WHERE planId = :planId ORDER BY idx")
    fun items(planId: Long): List<WorkoutItemRow>

    /**
     * A plain insert, so a duplicate (planId, idx) fails instead of replacing.
     */
    @Insert
    fun putItems(rows: List<WorkoutItemRow>)

    /**
     * Matched by the primary key (planId, idx); a row with no match changes nothing.
     */
    @Update
    fun putItem(row: WorkoutItemRow)
}
