/*
 * Room queries for the tracking history. The profile is a single row with id 1. Days are keyed on
 * the date and replaced whole. Weights, sessions and meals get generated ids. Plan docs are keyed
 * on kind. Date-ordered lists break ties by id descending, so among entries on one date the last
 * inserted comes first. Deletes return the number of rows removed, which lets callers report
 * whether anything was there.
 */
package com.normerex.aicoach.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

/** Profile, weights, days, workout sessions, meals, plan docs and chats. Lists come newest date first. */
@Dao
interface HistoryDao {
    /**
     * Only row 1 is read, so putProfile must write id 1 to be seen.
     */
    @Query("SELECT * FROM profile WHERE id = 1")
    fun profile(): ProfileRow?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun putProfile(row: ProfileRow)

    /**
     * Of two weights on one date, the later insert comes first.
     */
    @Query("SELECT * FROM weight_entry ORDER BY date DESC, id DESC LIMIT :n")
    fun weights(n: Int): List<WeightEntry>

    /**
     * The most recently inserted weight of that date, or null.
     */
    @Query("SELECT * FROM weight_entry WHERE date = :date ORDER BY id DESC LIMIT 1")
    fun weightOn(date: String): WeightEntry?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun putWeight(row: WeightEntry): Long

    /**
     * Returns 0 when the id is already gone; the same holds for the other deletes.
     */
    @Query("DELETE FROM weight_entry WHERE id = :id")
    fun deleteWeight(id: Long): Int

    @Query("SELECT COUNT(*) FROM weight_entry")
    fun weightCount(): Int

    @Query("SELECT * FROM daily_log WHERE date = :date")
    fun day(date: String): DailyLog?

    @Query("SELECT * FROM daily_log ORDER BY date DESC LIMIT :n")
    fun days(n: Int): List<DailyLog>

    /**
     * Replaces the whole day row, so a caller must carry over fields it is not changing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun putDay(row: DailyLog)

    @Query("SELECT COUNT(*) FROM daily_log")
    fun dayCount(): Int

    @Query("SELECT * FROM workout_session ORDER BY date DESC, id DESC LIMIT :n")
    fun sessions(n: Int): List<WorkoutSession>

    /**
     * Together with deleteSessionsOn, this lets one source's sessions for a day be rebuilt without
     * touching other sources.
     */
    @Query("SELECT * FROM workout_session WHERE date = :date AND source = :source")
    fun sessionsOn(date: String, source: String): List<WorkoutSession>

    /**
     * Plain insert; the id is generated.
     */
    @Insert
    fun addSession(row: WorkoutSession): Long

    @Query("DELETE FROM workout_session WHERE date = :date AND source = :source")
    fun deleteSessionsOn(date: String, source: String): Int

    @Query("DELETE FROM workout_session WHERE id = :id")
    fun deleteSession(id: Long): Int

    @Query("SELECT COUNT(*) FROM workout_session")
    fun sessionCount(): Int

    @Query("SELECT * FROM meal_log ORDER BY date DESC, id DESC LIMIT :n")
    fun meals(n: Int): List<MealLog>

    @Insert
    fun addMeal(row: MealLog): Long

    @Query("DELETE FROM meal_log WHERE id = :id")
    fun deleteMeal(id: Long): Int

    @Query("SELECT COUNT(*) FROM meal_log")
    fun mealCount(): Int

    /**
     * No ORDER BY, so the order is not defined.
     */
    @Query("SELECT * FROM plan_doc")
    fun plans(): List<PlanDoc>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun putPlan(row: PlanDoc)

    @Query("SELECT * FROM chat ORDER BY updatedAt DESC")
    fun chats(): List<ChatRow>

    @Query("SELECT * FROM chat_message WHERE chatId = :chatId ORDER BY idx")
    fun messages(chatId: String): List<ChatMessageRow>

    /**
     * Rows with an existing primary key, id for chats and (chatId, idx) for messages, are
     * replaced; others are added.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun putChats(rows: List<ChatRow>)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun putMessages(rows: List<ChatMessageRow>)

    /** The messages go with their chats. */
    @Query("DELETE FROM chat")
    fun clearChats()

    /**
     * Counts messages across all chats.
     */
    @Query("SELECT COUNT(*) FROM chat_message")
    fun messageCount(): Int
}
