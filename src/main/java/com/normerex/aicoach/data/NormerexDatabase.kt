/*
 * The Room database at version 3, with fourteen entity tables reached through four DAOs. A
 * version-2 file reaches version 3 only through MIGRATION_2_3. That migration creates the new
 * tables with statements matching the schema Room derives from the entities. It also sets a
 * reindex flag that the comment above it describes as triggering a history rebuild on the next
 * open.
 */
package com.normerex.aicoach.data

import androidx.room.Database
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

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
/**
 * Abstract, so Room generates the implementation and the DAO bodies.
 */
abstract class NormerexDatabase : RoomDatabase() {
    abstract fun kv(): KvDao
    abstract fun history(): HistoryDao
    abstract fun exercises(): ExerciseDao
    abstract fun settings(): SettingDao

    companion object {
        /**
         * Version 2 held only the page's storage (kv_store and setting). Version 3 adds the history and exercise
         * tables, and the next open rebuilds the history from the stored app state and chats.
         */
        private val MIGRATION_2_3 = object : Migration(2, 3) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // The CREATE statements must match Room's generated schema exactly, or Room's
                // check after migrating throws. IF NOT EXISTS lets a table that already exists
                // pass. The ON DELETE CASCADE keys on chat_message and workout_item are what make
                // clearChats and deletePlan remove the child rows.
                VERSION_3_TABLES.forEach { db.execSQL(it) }
                // INSERT OR REPLACE overwrites an existing flag row; the key is taken from
                // Settings.NEEDS_REINDEX.
                db.execSQL("INSERT OR REPLACE INTO `setting` (`key`, `value`) VALUES (?, ?)", arrayOf<Any>(Settings.NEEDS_REINDEX, "true"))
            }
        }

        /** The tables that version 3 adds, as Room creates them. */
        private val VERSION_3_TABLES = listOf(
            "CREATE TABLE IF NOT EXISTS `profile` (`id` INTEGER NOT NULL, `name` TEXT, `age` INTEGER, `sex` TEXT, `heightCm` REAL, `weightKg` REAL, `goal` TEXT, `diet` TEXT, `waterTargetL` REAL, `stepsTarget` INTEGER, `json` TEXT NOT NULL, `updatedAt` INTEGER NOT NULL, PRIMARY KEY(`id`))",
            "CREATE TABLE IF NOT EXISTS `weight_entry` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `date` TEXT NOT NULL, `weightKg` REAL NOT NULL, `source` TEXT NOT NULL, `createdAt` INTEGER NOT NULL)",
            "CREATE TABLE IF NOT EXISTS `daily_log` (`date` TEXT NOT NULL, `waterL` REAL NOT NULL, `waterGoalL` REAL, `habitsJson` TEXT NOT NULL, `workoutDone` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, PRIMARY KEY(`date`))",
            "CREATE TABLE IF NOT EXISTS `workout_session` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `date` TEXT NOT NULL, `focus` TEXT, `source` TEXT NOT NULL, `note` TEXT, `completedAt` INTEGER NOT NULL)",
            "CREATE TABLE IF NOT EXISTS `meal_log` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `date` TEXT NOT NULL, `meal` TEXT NOT NULL, `description` TEXT NOT NULL, `calories` INTEGER, `proteinG` REAL, `createdAt` INTEGER NOT NULL)",
            "CREATE TABLE IF NOT EXISTS `plan_doc` (`kind` TEXT NOT NULL, `json` TEXT NOT NULL, `updatedAt` INTEGER NOT NULL, PRIMARY KEY(`kind`))",
            "CREATE TABLE IF NOT EXISTS `chat` (`id` TEXT NOT NULL, `title` TEXT NOT NULL, `updatedAt` INTEGER NOT NULL, PRIMARY KEY(`id`))",
            "CREATE TABLE IF NOT EXISTS `chat_message` (`chatId` TEXT NOT NULL, `idx` INTEGER NOT NULL, `role` TEXT NOT NULL, `text` TEXT NOT NULL, PRIMARY KEY(`chatId`, `idx`), FOREIGN KEY(`chatId`) REFERENCES `chat`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )",
            "CREATE TABLE IF NOT EXISTS `exercise_favorite` (`exerciseId` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, PRIMARY KEY(`exerciseId`))",
            "CREATE TABLE IF NOT EXISTS `exercise_recent` (`exerciseId` TEXT NOT NULL, `viewedAt` INTEGER NOT NULL, PRIMARY KEY(`exerciseId`))",
            "CREATE TABLE IF NOT EXISTS `workout_plan` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `title` TEXT NOT NULL, `source` TEXT NOT NULL, `goal` TEXT, `createdAt` INTEGER NOT NULL, `completedAt` INTEGER, `sessionId` INTEGER)",
            "CREATE TABLE IF NOT EXISTS `workout_item` (`planId` INTEGER NOT NULL, `idx` INTEGER NOT NULL, `exerciseId` TEXT NOT NULL, `exerciseName` TEXT NOT NULL, `sets` INTEGER NOT NULL, `reps` TEXT NOT NULL, `restSec` INTEGER NOT NULL, `doneSets` INTEGER NOT NULL, PRIMARY KEY(`planId`, `idx`), FOREIGN KEY(`planId`) REFERENCES `workout_plan`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )",
        )

        /**
         * The migrations to hand to the database builder.
         */
        val MIGRATIONS: Array<Migration> = arrayOf(MIGRATION_2_3)
    }
}
