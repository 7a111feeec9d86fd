/*
 * STAND-IN for SQLCipher's SupportOpenHelperFactory (net.zetetic:sqlcipher-android), whose served build holds
 * only Android native code and can't load on the JVM. It hands on to androidx.sqlite's framework open helper:
 * the database is NOT encrypted and the passphrase is not used. A release build takes the real package.
 * As with SQLCipher, a file that can't be read as a database (a wrong key reads the same) is reported to the
 * caller as an error, not deleted and recreated, so that LocalStore's recovery runs.
 */
package net.zetetic.database.sqlcipher

import android.database.sqlite.SQLiteDatabaseCorruptException
import androidx.sqlite.db.SupportSQLiteDatabase
import androidx.sqlite.db.SupportSQLiteOpenHelper
import androidx.sqlite.db.framework.FrameworkSQLiteOpenHelperFactory

class SupportOpenHelperFactory(@Suppress("unused") private val passphrase: ByteArray) : SupportSQLiteOpenHelper.Factory {
    override fun create(configuration: SupportSQLiteOpenHelper.Configuration): SupportSQLiteOpenHelper {
        val given = configuration.callback
        val callback = object : SupportSQLiteOpenHelper.Callback(given.version) {
            override fun onConfigure(db: SupportSQLiteDatabase) = given.onConfigure(db)
            override fun onCreate(db: SupportSQLiteDatabase) = given.onCreate(db)
            override fun onUpgrade(db: SupportSQLiteDatabase, oldVersion: Int, newVersion: Int) = given.onUpgrade(db, oldVersion, newVersion)
            override fun onDowngrade(db: SupportSQLiteDatabase, oldVersion: Int, newVersion: Int) = given.onDowngrade(db, oldVersion, newVersion)
            override fun onOpen(db: SupportSQLiteDatabase) = given.onOpen(db)
            override fun onCorruption(db: SupportSQLiteDatabase) = throw SQLiteDatabaseCorruptException("file is not a database")
        }
        return FrameworkSQLiteOpenHelperFactory().create(
            SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
                .name(configuration.name).callback(callback).build(),
        )
    }
}
