/*
 * STAND-IN for SQLCipher's SupportOpenHelperFactory (net.zetetic:sqlcipher-android), whose served build holds
 * only Android native code and can't load on the JVM. It hands on to androidx.sqlite's framework open helper:
 * the database is NOT encrypted and the passphrase is not used. A release build takes the real package.
 */
package net.zetetic.database.sqlcipher

import androidx.sqlite.db.SupportSQLiteOpenHelper
import androidx.sqlite.db.framework.FrameworkSQLiteOpenHelperFactory

class SupportOpenHelperFactory(@Suppress("unused") private val passphrase: ByteArray) : SupportSQLiteOpenHelper.Factory {
    override fun create(configuration: SupportSQLiteOpenHelper.Configuration): SupportSQLiteOpenHelper =
        FrameworkSQLiteOpenHelperFactory().create(configuration)
}
