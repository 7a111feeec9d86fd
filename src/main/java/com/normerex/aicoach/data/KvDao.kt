/*
 * The string key/value table behind the page's storage. put replaces an existing key, get returns
 * null for a missing one, and removing a missing key does nothing.
 */
package com.normerex.aicoach.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

/** The page's key/value storage. */
@Dao
interface KvDao {
    @Query("SELECT * FROM kv_store")
    fun all(): List<KvEntry>

    /**
     * key is backquoted because it is an SQL keyword.
     */
    @Query("SELECT value FROM kv_store WHERE `key` = :key")
    fun get(key: String): String?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun put(entry: KvEntry)

    /**
     * Writes a whole batch in one call, replacing keys that already exist.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun putAll(entries: List<KvEntry>)

    @Query("DELETE FROM kv_store WHERE `key` = :key")
    fun remove(key: String)

    @Query("DELETE FROM kv_store")
    fun clear()

    @Query("SELECT COUNT(*) FROM kv_store")
    fun count(): Int
}
