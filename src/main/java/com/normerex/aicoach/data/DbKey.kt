package com.normerex.aicoach.data

import android.content.Context
import java.io.File
import java.io.IOException
import java.security.SecureRandom

/** The database passphrase: random bytes made on first use, kept in the app's no-backup storage. */
object DbKey {
    private const val FILE = "normerex.key"
    private const val SIZE = 32

    /** The stored key exists but can't be read back. */
    class KeyUnavailableException(message: String, cause: Throwable? = null) : Exception(message, cause)

    @Synchronized
    fun passphrase(context: Context): ByteArray {
        val file = File(context.noBackupFilesDir, FILE)
        if (!file.exists()) {
            val key = ByteArray(SIZE).also { SecureRandom().nextBytes(it) }
            file.writeBytes(key)
            return key
        }
        val key = try { file.readBytes() } catch (e: IOException) { throw KeyUnavailableException("key unreadable", e) }
        if (key.size != SIZE) throw KeyUnavailableException("key damaged")
        return key
    }

    @Synchronized
    fun destroy(context: Context) {
        File(context.noBackupFilesDir, FILE).delete()
    }
}
