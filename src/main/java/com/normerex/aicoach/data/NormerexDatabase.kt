package com.normerex.aicoach.data

import androidx.room.Database
import androidx.room.RoomDatabase
import androidx.room.migration.Migration

/** The user's data: the page's storage, settings, history, exercise favorites and saved workouts. */
@Database(
    entities = [
        KvEntry::class, SettingRow::class, ProfileRow::class, WeightEntry::class, DailyLog::class,
        WorkoutSession::class, MealLog::class, PlanDoc::class, ChatRow::class, ChatMessageRow::class,
        ExerciseFavorite::class, ExerciseRecent::class, WorkoutPlanRow::class, WorkoutItemRow::class,
    ],
    version = 3,
    exportSchema = false,
)
abstract class NormerexDatabase : RoomDatabase() {
    abstract fun kv(): KvDao
    abstract fun history(): HistoryDao
    abstract fun exercises(): ExerciseDao
    abstract fun settings(): SettingDao

    companion object {
        val MIGRATIONS: Array<Migration> = arrayOf()
    }
}
