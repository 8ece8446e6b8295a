package sh.locus.lotr.sdk

import android.database.sqlite.SQLiteDatabase
import android.util.Base64
import java.security.MessageDigest
import java.util.concurrent.Executors
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import sh.locus.lotr.model.User
import sh.locus.lotr.sdk.db.AsyncUpdate
import sh.locus.lotr.sdk.di.AppModule
import sh.locus.lotr.sdk.security.SdkModule

@RunWith(RobolectricTestRunner::class)
class MigrationTest {
    private val app = RuntimeEnvironment.getApplication()
    private val storage = SdkStorage(app, AppModule().provideJsonSerializer())
    private val table = "CREATE TABLE AsyncUpdate (`type` INTEGER NOT NULL, `url` TEXT NOT NULL, `entityId` TEXT, `payload` TEXT NOT NULL, `id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `createdOn` INTEGER NOT NULL)"
    private val indexes = arrayOf("CREATE INDEX index_AsyncUpdate_type_createdOn ON AsyncUpdate (type, createdOn)",
        "CREATE INDEX index_AsyncUpdate_entityId ON AsyncUpdate (entityId)")

    /** Writes an old-version file, opens it as the component does; returns the rows and the legacy table count. */
    private fun migrate(version: Int, vararg sql: String): Pair<List<AsyncUpdate>, Int> {
        app.deleteDatabase("lotr-sdk-db")
        val file = app.getDatabasePath("lotr-sdk-db").apply { parentFile!!.mkdirs() }
        SQLiteDatabase.openOrCreateDatabase(file, null).use { db -> sql.forEach(db::execSQL); db.version = version }
        val room = AppModule().provideDatabase(app, storage, SdkModule(app))
        return Executors.newSingleThreadExecutor().submit<Pair<List<AsyncUpdate>, Int>> {
            val rows = room.asyncUpdateDao().getNextBatch()
            room.openHelper.readableDatabase.query("SELECT * FROM sqlite_master WHERE name IN ('TrackingData','SettingsData')")
                .use { rows to it.count }
        }.get().also { room.close() }
    }

    private fun enc(text: String, keySource: String = app.packageName): String {
        val iv = ByteArray(12) { it.toByte() }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(keySource.toByteArray()), "AES"), GCMParameterSpec(128, iv))
        return Base64.encodeToString(iv + cipher.doFinal(text.toByteArray()), Base64.NO_WRAP)
    }

    @Test
    fun version1CopiesLegacyRowsForStoredUserAndDropsTables() {
        val legacy = arrayOf(
            "CREATE TABLE TrackingData (latitude REAL, longitude REAL, accuracy REAL, provider TEXT, locationTimestamp INTEGER, speed REAL, direction REAL, gpsEnabled INTEGER, charge INTEGER, expectedLife INTEGER, chargingStatus TEXT, batteryTimestamp INTEGER)",
            "CREATE TABLE SettingsData (createdOn INTEGER, versionCode INTEGER, locationMode TEXT, mobileDataEnabled INTEGER, unsentMessageCount INTEGER, lastKnownLocationTime INTEGER, settingsJson TEXT)",
            "INSERT INTO TrackingData VALUES (52.5, 13.4, 8.0, 'gps', 1000, 2.5, 90.0, 1, 77, 300, 'PLUGGED_AC', 2000)",
            "INSERT INTO SettingsData VALUES (3000, 12, 'HIGH', 1, 4, 2500, '{}')")
        assertEquals(emptyList<AsyncUpdate>() to 0, migrate(1, *legacy))

        storage.setUser(User().clientId("c1").userId("u1"))
        val (rows, legacyTables) = migrate(1, *legacy)
        assertEquals(0, legacyTables)
        val (loc, settings) = rows
        assertEquals(listOf(5, 6), rows.map { it.type })
        assertEquals(ApiUrls.locationUrl("c1", "u1") to 2000L, loc.url to loc.createdOn)
        assertEquals(ApiUrls.appSettingsLogUrl("c1", "u1") to 3000L, settings.url to settings.createdOn)
        val json = AppModule.objectMapper.readTree(loc.payload)
        assertEquals("52.5 13.4 gps true", json["location"].let { "${it["lat"]} ${it["lng"]} ${it["provider"].asText()} ${it["gpsEnabled"]}" })
        assertEquals("77 PLUGGED_AC", json["batteryStatus"].let { "${it["charge"]} ${it["chargingStatus"].asText()}" })
        assertEquals("HIGH 4", AppModule.objectMapper.readTree(settings.payload).let { "${it["locationMode"].asText()} ${it["unsentCount"]}" })
    }

    @Test
    fun version2RowsAreKeptAsTheyAre() {
        val rows = migrate(2, table, *indexes, "INSERT INTO AsyncUpdate VALUES (1, 'u1', 'c1/t1', '{\"a\":1}', 7, 100)").first
        assertEquals(listOf("1 u1 c1/t1 {\"a\":1} 7 100"), rows.map { "${it.type} ${it.url} ${it.entityId} ${it.payload} ${it.id} ${it.createdOn}" })
    }

    @Test
    fun version3DecryptsPayloadsAndDropsUndecryptableOrNonJson() {
        val rows = migrate(3, table, *indexes,
            "INSERT INTO AsyncUpdate VALUES (1, 'u1', null, '${enc("{\"a\":1}")}', 1, 100)",
            "INSERT INTO AsyncUpdate VALUES (1, 'u2', null, '${enc("{\"b\":2}", "other")}', 2, 200)",
            "INSERT INTO AsyncUpdate VALUES (1, 'u3', null, '${enc("not json")}', 3, 300)",
            "INSERT INTO AsyncUpdate VALUES (1, 'u4', null, '${enc("{\"d\":4}")}', 4, 400)").first
        assertEquals(listOf("1 {\"a\":1}", "4 {\"d\":4}"), rows.map { "${it.id} ${it.payload}" })
    }
}
