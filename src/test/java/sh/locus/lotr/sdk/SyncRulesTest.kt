/*
 * Checks the SDK's sync rules against the server stub. Queued updates go up oldest-first in
 * batches, with NUL characters removed. File uploads whose file is missing are dropped, while
 * failed ones are kept for the next run. A DAO that throws does not block later syncs. Bulk-update
 * conversion, type codes, URL shapes and Basic auth headers give exact values.
 */
package sh.locus.lotr.sdk

import android.database.sqlite.SQLiteException
import java.io.File
import java.text.SimpleDateFormat
import java.util.Base64
import java.lang.reflect.Proxy
import java.util.TimeZone
import kotlin.math.abs
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import sh.locus.lotr.model.BulkUpdateType
import sh.locus.lotr.model.Task
import sh.locus.lotr.sdk.auth.AuthParams
import sh.locus.lotr.sdk.auth.ClientAuthParams
import sh.locus.lotr.sdk.auth.UserAuthParams
import sh.locus.lotr.sdk.db.AsyncUpdate
import sh.locus.lotr.sdk.db.AsyncUpdateDao
import sh.locus.lotr.sdk.db.BulkUpdateTypeMapper
import sh.locus.lotr.sdk.exception.LotrSdkError
import sh.locus.lotr.sdk.sync.SyncWorkManager
import sh.locus.lotr.sdk.sync.TaskFileUploadData

class SyncRulesTest : SdkTestBase() {
    /**
     * Runs runSync off the main thread and returns its result. These tests expect true once the
     * queue is empty and false when the server rejected a request.
     */
    private fun sync() = offMain { sdk.syncWorkManager.runSync(CLIENT, USER) }

    @Test
    fun batchesOldestFirstStripNulAndDeleteAll() {
        initialize()
        // There are 250 rows with createdOn 1000 to 1249. Row 7 carries a NUL character inside a
        // JSON key, which must arrive stripped.
        val rows = (0 until 250).map { AsyncUpdate(1, "u$it", "e", if (it == 7) "{\"a\u0000\":1}" else "{}", createdOn = 1000L + it) }
        // The rows are inserted newest-first, so the server order at 42 can only match if sync
        // sorts by createdOn rather than by insertion order.
        offMain { sdk.asyncUpdateDao.insertAll(rows.reversed()) }
        // A single syncBulkUpdates call sends one batch of 100, the oldest rows. It returns false
        // because 150 rows remain queued.
        assertFalse(offMain { sdk.syncWorkManager.syncBulkUpdates(CLIENT, USER) })
        assertEquals(100, server.updates().size)
        assertEquals(150, count())
        assertTrue(sync())
        // All 250 urls arrive in createdOn order across every batch, u0 first and u249 last.
        assertEquals((0 until 250).map { "u$it" }, server.updates().map { it["url"].asText() })
        assertEquals("{\"a\":1}", server.updates()[7]["payload"].asText())
        assertEquals(0, count())
    }

    @Test
    fun missingFileIsDroppedWithErrorAndFailedUploadKept() {
        initialize()
        // Collects every error the SDK publishes while this test runs.
        val errors = sdk.publishers.errors.test()
        // Queues a type-4 row whose payload is the JSON of a TaskFileUploadData pointing at the
        // given path.
        fun queueFile(path: String) = offMain {
            sdk.asyncUpdateDao.insert(AsyncUpdate(4, "", "$CLIENT/t1", sdk.jsonParser.toJson(TaskFileUploadData(CLIENT, "t1", "f.jpg", path))))
        }
        // The path does not exist. The row is deleted, one SYNC_ERROR is published, and the sync
        // still reports true.
        queueFile(File(app.filesDir, "gone.jpg").path)
        assertTrue(sync())
        assertEquals(0, count())
        assertEquals(LotrSdkError.Code.SYNC_ERROR, errors.values().single().code)
        // The bytes include a zero, so the comparison at 65 shows binary content passes through
        // unchanged.
        val file = File(app.filesDir, "f.jpg").apply { writeBytes(byteArrayOf(1, 0, 2)) }
        queueFile(file.path)
        // The stub answers the next request with 500. The upload fails, sync returns false, and
        // the row stays queued.
        server.failNext(500)
        assertFalse(sync())
        assertEquals(1, count())
        assertNull(server.file("t1", "f.jpg"))
        assertTrue(sync())
        assertArrayEquals(byteArrayOf(1, 0, 2), server.file("t1", "f.jpg"))
    }

    @Test
    fun failedDatabaseReadReturnsSyncPermit() {
        initialize()
        // This DAO throws SQLiteException from every method it is asked to run.
        val failing = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(AsyncUpdateDao::class.java)) { _, _, _ ->
            throw SQLiteException("disk I/O error")
        } as AsyncUpdateDao
        // A second SyncWorkManager shares the sdk's preferences, web service, publishers and
        // parser but reads through the failing DAO.
        val broken = SyncWorkManager(app, sdk.preferencesManager, failing, sdk.webService, sdk.publishers, sdk.jsonParser)
        assertThrows(SQLiteException::class.java) { broken.runSync(CLIENT, USER) }
        val started = System.currentTimeMillis()
        // The failed run must have given back its sync permit, or this normal sync would wait or
        // fail. The 10 s bound at 78 catches a wait.
        assertTrue(sync())
        assertTrue(System.currentTimeMillis() - started < 10000)
    }

    @Test
    fun bulkUpdateConversionAndTypeCodes() {
        // Type 9 maps to TRANSACTION_END, matching the code table at 89.
        val bulk = AsyncUpdate(9, "u", "e", "p").toBulkUpdate()
        assertEquals(listOf(BulkUpdateType.TRANSACTION_END, "u", "p"), listOf(bulk.updateType, bulk.url, bulk.payload))
        assertEquals(bulk.id, bulk.messageId)
        // The id is a UTC timestamp with milliseconds and a +00:00 suffix. It is reused as the
        // messageId.
        assertTrue(bulk.id.matches(Regex("""\d{4}-\d\d-\d\dT\d\d:\d\d:\d\d\.\d{3}\+00:00""")))
        val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS").apply { timeZone = TimeZone.getTimeZone("UTC") }
        // The first 23 characters, yyyy-MM-ddTHH:mm:ss.SSS, are parsed as UTC and must lie within
        // a minute of now, so the id records the conversion time.
        assertTrue(abs(format.parse(bulk.id.take(23))!!.time - System.currentTimeMillis()) < 60000)
        // Codes 0, 4, 7 and 10 give null. For example, 5 gives LOCATION and 9 gives
        // TRANSACTION_END.
        val types = listOf(null, BulkUpdateType.TASK_STATUS, BulkUpdateType.VISIT_STATUS, BulkUpdateType.LINE_ITEM_TRANSACTION, null,
                BulkUpdateType.LOCATION, BulkUpdateType.APP_SETTINGS_LOG, null, BulkUpdateType.TOUR_VISIT_STATUS, BulkUpdateType.TRANSACTION_END, null)
        assertEquals(types, (0..10).map { BulkUpdateTypeMapper.fromCode(it) })
    }

    @Test
    fun urlShapesAndAuthorization() {
        // Location, status, transaction and settings-log URLs sit under the geo host. Task files
        // go under the api host.
        val geo = "https://geo.backend.example/v1/client/c1"
        assertEquals(listOf("$geo/user/u1/location", "$geo/task/t1/status", "$geo/task/t1/visit/v1/status",
                "$geo/task/t1/visit/v1/transaction-end", "$geo/task/t1/visit/v1/lineitemtransaction",
                "$geo/tour/r1/visit/v1/status", "$geo/user/u1/appsettingslog",
                "https://api.backend.example/v1/client/c1/task/t1/file/f.jpg"),
                listOf(ApiUrls.locationUrl("c1", "u1"), ApiUrls.taskStatusUrl("c1", "t1"), ApiUrls.visitStatusUrl("c1", "t1", "v1"),
                        ApiUrls.transactionEndUrl("c1", "t1", "v1"), ApiUrls.lineItemTransactionUrl("c1", "t1", "v1"),
                        ApiUrls.tourVisitStatusUrl("c1", "r1", "v1"), ApiUrls.appSettingsLogUrl("c1", "u1"),
                        ApiUrls.taskFileUrl(Task().clientId("c1").taskId("t1"), "f.jpg")))
        // Kotlin's toByteArray defaults to UTF-8, so the expected header is "Basic " plus the
        // base64 of the UTF-8 bytes of id:password.
        fun basic(s: String) = "Basic " + Base64.getEncoder().encodeToString(s.toByteArray())
        // The user credential id is client/user. A password containing ':' and a non-ASCII
        // character is kept verbatim.
        assertEquals(basic("c1/u1:p:é"), UserAuthParams("c1", "u1", "p:é").getAuthorization())
        // Client auth uses only the client id and ignores the user id.
        assertEquals(basic("c1:p"), ClientAuthParams("c1", "u1", "p").getAuthorization())
        // The combined user id splits back into client and user.
        assertEquals(listOf("c1", "u1"), AuthParams.splitCombinedUserId(UserAuthParams("c1", "u1", "p").getCombinedUserId()))
    }
}
