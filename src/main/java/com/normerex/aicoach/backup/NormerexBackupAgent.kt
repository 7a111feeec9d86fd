package com.normerex.aicoach.backup

import android.app.backup.BackupAgent
import android.app.backup.BackupDataInput
import android.app.backup.BackupDataOutput
import android.app.backup.FullBackupDataOutput
import android.content.Context
import android.os.ParcelFileDescriptor
import com.normerex.aicoach.data.LocalStore
import com.normerex.aicoach.data.Settings
import java.io.File
import java.io.IOException
import org.json.JSONObject

/**
 * Full backup of the local store. Each full backup stages ONE snapshot JSON (LocalStore.export)
 * into backup_export/ and streams THAT file. On restore only that file is accepted back; it is
 * imported later through restorePendingImport.
 */
class NormerexBackupAgent : BackupAgent() {

    override fun onBackup(oldState: ParcelFileDescriptor?, data: BackupDataOutput, newState: ParcelFileDescriptor?) {
        // All work happens in onFullBackup; key-value backup is unused.
    }

    override fun onRestore(data: BackupDataInput, appVersionCode: Int, newState: ParcelFileDescriptor?) {
        // Restore arrives as files via onRestoreFile (see below).
    }

    @Throws(IOException::class)
    override fun onFullBackup(data: FullBackupDataOutput) {
        // stage() stages nothing when cloud backup is switched off.
        val snapshot = stage(this) ?: return
        // The snapshot is deleted even if streaming throws. A leftover file here would be picked
        // up by restorePendingImport as if it had been restored.
        try { fullBackupFile(snapshot, data) } finally { snapshot.delete() }
    }

    @Throws(IOException::class)
    override fun onRestoreFile(data: ParcelFileDescriptor, size: Long, destination: File, type: Int, mode: Long, mtime: Long) {
        // Only the staged snapshot in backup_export is restored.
        if (destination.name == FILE && destination.parentFile?.name == LocalStore.BACKUP_DIR) {
            super.onRestoreFile(data, size, destination, type, mode, mtime)
        }
    }

    companion object {
        const val FILE = "normerex-backup.json"

        /** Put a fresh bundle in backup_export/ and return it, or null if cloud backup is off. */
        @Throws(IOException::class)
        fun stage(context: Context): File? {
            val store = LocalStore.get(context)
            val dir = File(context.filesDir, LocalStore.BACKUP_DIR)
            // Master toggle: when off, nothing is staged and any earlier export is removed.
            if (store.setting(Settings.CLOUD_BACKUP) != "true") {
                // Removing the whole directory means a previously staged export can't later be
                // imported as a pending restore.
                dir.deleteRecursively()
                return null
            }
            dir.mkdirs()
            // Each run overwrites the previous snapshot at this fixed path.
            val file = File(dir, FILE)
            file.writeText(store.export("1.3.0").toString())
            return file
        }

        /**
         * If a restore put a bundle in backup_export/, import it into the DB and clear it.
         * Returns true if a restore was applied.
         */
        fun restorePendingImport(context: Context): Boolean {
            val pending = File(File(context.filesDir, LocalStore.BACKUP_DIR), FILE)
            if (!pending.exists()) return false
            return try {
                LocalStore.get(context).import(JSONObject(pending.readText()))
                true
            } catch (_: Exception) {
                false
            } finally {
                // The bundle is deleted whether the import succeeds or fails, so malformed JSON is
                // attempted once and then returns false.
                pending.delete()
            }
        }
    }
}
