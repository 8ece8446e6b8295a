/*
 * Declares the Room database at version 4 with only the AsyncUpdate table, plus the migrations
 * that bring older files to that schema. Version 1 moves legacy TrackingData and SettingsData rows
 * into AsyncUpdate. Version 2 jumps straight to 4 with no changes. Version 3 rewrites every
 * payload with its decrypted form.
 */
package sh.locus.lotr.sdk.db

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.text.TextUtils
import androidx.room.Database
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import sh.locus.lotr.model.User
import sh.locus.lotr.sdk.JsonSerializer
import sh.locus.lotr.sdk.security.SdkModule

@Database(version = 4, entities = [AsyncUpdate::class])
abstract class LotrSdkDatabase : RoomDatabase() {
    abstract fun asyncUpdateDao(): AsyncUpdateDao

    class Migration3To4(private val encryptionManager: SdkModule) :
        Migration(3, 4) {
        override fun migrate(database: SupportSQLiteDatabase) {
            // IF NOT EXISTS makes this a no-op when the version 3 file already has the table, so
            // its rows are kept for the pass below.
            database.execSQL("CREATE TABLE IF NOT EXISTS `AsyncUpdate` (`type` INTEGER NOT NULL, `url` TEXT NOT NULL, `entityId` TEXT, `payload` TEXT NOT NULL, `id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `createdOn` INTEGER NOT NULL)")
            // Payloads are stored decrypted; rows that don't decrypt to valid JSON are deleted
            val invalidEntryIdList = mutableListOf<String>()
            database.query("SELECT * FROM AsyncUpdate").use {
                // Places the cursor before the first row, so the first moveToNext lands on row
                // one.
                it.moveToPosition(-1)
                while (it.moveToNext()) {
                    val id = it.getString(it.getColumnIndex("id"))
                    val payloadString = it.getString(it.getColumnIndex("payload"))
                    val decryptedPayload = encryptionManager.decrypt(payloadString)
                    if (!TextUtils.isEmpty(decryptedPayload) && JsonSerializer.isValidJson(
                            decryptedPayload
                        )
                    ) {
                        database.execSQL("UPDATE AsyncUpdate SET payload = ? WHERE id = ?", arrayOf<Any?>(decryptedPayload, id))
                    } else {
                        invalidEntryIdList.add(id)
                    }
                }
            }
            // Deletes run only after the cursor is closed, so the scan never reads rows that are
            // being removed.
            invalidEntryIdList.forEach {
                database.delete("AsyncUpdate", "id=?", arrayOf(it))
            }
        }
    }

    class Migration2To4 : Migration(2, 4) {
        /**
         * Files at version 2 are moved to version 4 without touching payloads, so they skip the
         * decryption pass in Migration3To4.
         */
        override fun migrate(database: SupportSQLiteDatabase) {
            // No schema changes
        }
    }

    class Migration1To2(private val user: User?) : Migration(1, 2) {

        override fun migrate(database: SupportSQLiteDatabase) {
            // The table and index names match what Room derives from AsyncUpdate's @Entity
            // indices, so its schema check after migrating passes.
            database.execSQL("CREATE TABLE IF NOT EXISTS `AsyncUpdate` (`type` INTEGER NOT NULL, `url` TEXT NOT NULL, `entityId` TEXT, `payload` TEXT NOT NULL, `id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `createdOn` INTEGER NOT NULL)")
            database.execSQL("CREATE INDEX IF NOT EXISTS `index_AsyncUpdate_type_createdOn` ON `AsyncUpdate` (`type`, `createdOn`)")
            database.execSQL("CREATE INDEX IF NOT EXISTS `index_AsyncUpdate_entityId` ON `AsyncUpdate` (`entityId`)")
            // Without a user there is no clientId or userId to build rows from, so legacy data is
            // dropped without copying.
            if (user == null) {
                dropLegacyTables(database)
                return
            }
            val locationsCursor = database.query("SELECT * FROM TrackingData")
            // SyncEntryMapper turns each legacy cursor row into AsyncUpdate column values for the
            // given client and user.
            copyLegacyRows(database, locationsCursor, "AsyncUpdate", user.clientId, user.userId, SyncEntryMapper::toLocationValues)
            val settingsCursor = database.query("SELECT * FROM SettingsData")
            copyLegacyRows(database, settingsCursor, "AsyncUpdate", user.clientId, user.userId, SyncEntryMapper::toSettingsValues)
            dropLegacyTables(database)
        }

        private fun copyLegacyRows(
            database: SupportSQLiteDatabase,
            cursor: Cursor?,
            tableName: String,
            clientId: String,
            userId: String,
            valuesProvider: (Cursor, String, String) -> ContentValues
        ) {
            // A null cursor copies nothing, and use closes the cursor when the loop ends or
            // throws.
            cursor?.use {
                it.moveToPosition(-1)
                while (it.moveToNext()) {
                    val contentValues = valuesProvider(it, clientId, userId)
                    // CONFLICT_REPLACE overwrites an existing row with the same primary key
                    // instead of failing the migration.
                    database.insert(tableName, SQLiteDatabase.CONFLICT_REPLACE, contentValues)
                }
            }
        }

        private fun dropLegacyTables(database: SupportSQLiteDatabase) {
            database.execSQL("DROP TABLE IF EXISTS TrackingData")
            database.execSQL("DROP TABLE IF EXISTS SettingsData")
        }
    }
}
