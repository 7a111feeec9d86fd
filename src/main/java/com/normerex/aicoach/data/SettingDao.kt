/*
 * Room access to the setting table: read one value, insert-or-replace a row, list all rows.
 */
package com.normerex.aicoach.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface SettingDao {
    /** Null = never set. */
    @Query("SELECT value FROM setting WHERE key = :key")
    fun get(key: String): String?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun put(row: SettingRow)

    /**
     * There is no ORDER BY, so row order is unspecified.
     */
    @Query("SELECT key, value FROM setting")
    fun all(): List<SettingRow>
}
