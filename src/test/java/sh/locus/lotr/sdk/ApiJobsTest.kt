package sh.locus.lotr.sdk

import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import sh.locus.lotr.model.TaskStatusRequest.StatusEnum.STARTED
import sh.locus.lotr.model.Task
import sh.locus.lotr.model.UpdateLineItemTransactionRequest
import sh.locus.lotr.model.VisitStatusRequest.StatusEnum.ARRIVED
import sh.locus.lotr.sdk.LocusLotrSdkState.AUTHENTICATED
import sh.locus.lotr.sdk.LocusLotrSdkState.NOT_INITIALIZED
import sh.locus.lotr.sdk.auth.UserAuthParams
import sh.locus.lotr.sdk.db.AsyncUpdate
import sh.locus.lotr.sdk.exception.AppConfigMissingException
import sh.locus.lotr.sdk.exception.NetworkAuthDataMissingException
import sh.locus.lotr.sdk.exception.NotAllowedOnMainThreadException

class ApiJobsTest : SdkTestBase() {
    private val task = Task().clientId(CLIENT).taskId("t1")

    private fun queue() = offMain { sdk.asyncUpdateDao.insert(AsyncUpdate(1, ApiUrls.taskStatusUrl(CLIENT, "t1"), "$CLIENT/t1", "{}")) }

    private fun logout(force: Boolean, markOut: Boolean = true): Boolean {
        var ok: Boolean? = null
        sdk.logout(force, markOut, object : LogoutStatusListener {
            override fun onSuccess() { ok = true }
            override fun onFailure() { ok = false }
        })
        waitFor { ok != null }
        return ok!!
    }

    @Test
    fun setAuthenticatedNeedsStoredContextAndConfig() {
        initialize()
        val user = sdk.preferencesManager.getUser()!!
        newSdk()
        assertEquals(NOT_INITIALIZED, sdk.getState())
        sdk.setAuthenticated(user)
        assertEquals(AUTHENTICATED, sdk.getState())
        val stored = sdk.preferencesManager
        val context = stored.getContextParams()!!
        val config = stored.getClientAppConfig()!!
        sdk.clearAllData()
        assertThrows(NetworkAuthDataMissingException::class.java) { sdk.setAuthenticated(user) }
        stored.setContextParams(context)
        assertThrows(AppConfigMissingException::class.java) { sdk.setAuthenticated(user) }
        assertEquals(NOT_INITIALIZED, sdk.getState())
        stored.setClientAppConfig(config)
        sdk.setAuthenticated(user)
        assertEquals(USER, stored.getUser()!!.userId)
    }

    @Test
    fun updateAuthParamsAuthorizesNextRequest() {
        initialize()
        val auth = UserAuthParams(CLIENT, USER, "n3w")
        server.addUser(CLIENT, USER, "n3w")
        sdk.updateAuthParams(auth)
        queue()
        sdk.forceSyncData()
        waitFor { server.updates().size == 1 }
        assertEquals(auth.getAuthorization(), server.lastHeader("Authorization"))
    }

    @Test
    fun reloadConfigsStoresServerConfigWithDefaults() {
        initialize()
        server.setConfig(CLIENT, """{"locationSetting":{"provider":"SKYHOOK","skyhookKey":"key-2"}}""")
        sdk.reloadConfigs(null)
        waitFor { sdk.preferencesManager.getClientAppConfig()!!.locationSetting.skyhookKey == "key-2" }
        val config = sdk.preferencesManager.getClientAppConfig()!!
        assertEquals(100, config.userLocationPollingParam.minChange)
        assertNotNull(config.sensorPollingParam)
    }

    @Test
    fun committedUpdatesReachServerWithUrlsAndPayloads() {
        initialize()
        sdk.beginAsyncUpdateInsertion()
                .addTaskStatusUpdate(TaskStatusUpdateParams("t1", STARTED, mapOf("seal" to "ok")))
                .addVisitStatusUpdate(VisitStatusUpdateParams("t1", "v1", ARRIVED, null))
                .addTourStatusUpdate(TourStatusUpdateParams("r1", "v2", ARRIVED, null))
                .addVisitTransactionEndUpdate("t1", "v1")
                .addLineItemTransaction(LineItemTransactionParams("t1", "v1", UpdateLineItemTransactionRequest().lineItemId("li").quantity(3)))
                .commit()
        waitFor { server.updates().size == 5 }
        val got = server.updates().associate { it["updateType"].asText() to (it["url"].asText() to it["payload"].asText()) }
        assertEquals(ApiUrls.taskStatusUrl(CLIENT, "t1"), got["TASK_STATUS"]!!.first)
        assertTrue(got["TASK_STATUS"]!!.second.contains("\"status\":\"STARTED\"") && got["TASK_STATUS"]!!.second.contains("\"seal\":\"ok\""))
        assertEquals(ApiUrls.visitStatusUrl(CLIENT, "t1", "v1"), got["VISIT_STATUS"]!!.first)
        assertTrue(got["VISIT_STATUS"]!!.second.contains("\"status\":\"ARRIVED\""))
        assertEquals(ApiUrls.tourVisitStatusUrl(CLIENT, "r1", "v2"), got["TOUR_VISIT_STATUS"]!!.first)
        assertEquals(ApiUrls.transactionEndUrl(CLIENT, "t1", "v1"), got["TRANSACTION_END"]!!.first)
        assertTrue(got["TRANSACTION_END"]!!.second.contains("triggerTime"))
        assertEquals(ApiUrls.lineItemTransactionUrl(CLIENT, "t1", "v1"), got["LINE_ITEM_TRANSACTION"]!!.first)
        assertTrue(got["LINE_ITEM_TRANSACTION"]!!.second.contains("\"lineItemId\":\"li\""))
        waitFor { offMain { sdk.getAsyncUpdateTotalCount() } == 0 }
    }

    @Test
    fun queuedFileIsCountedThenUploaded() {
        initialize()
        val bytes = ByteArray(3000) { (it % 251).toByte() }
        val file = File(app.filesDir, "p.jpg").apply { writeBytes(bytes) }
        offMain { sdk.asyncUpdateDao.insert(AsyncUpdate(1, "u", "$CLIENT/t2", "{}")) }
        assertEquals(ApiUrls.taskFileUrl(task, "proof.jpg"), sdk.addTaskFileUpload(task, "proof.jpg", file.path))
        waitFor { offMain { sdk.getAsyncUpdateTotalCount() } == 2 }
        assertEquals(1, offMain { sdk.getAsyncUpdateCountByTask(task) })
        assertEquals(1, offMain { sdk.getTaskFileUploadTotalCount() })
        assertThrows(NotAllowedOnMainThreadException::class.java) { sdk.getAsyncUpdateTotalCount() }
        assertThrows(NotAllowedOnMainThreadException::class.java) { sdk.getAsyncUpdateCountByTask(task) }
        assertThrows(NotAllowedOnMainThreadException::class.java) { sdk.getTaskFileUploadTotalCount() }
        sdk.forceSyncData()
        waitFor { offMain { sdk.getAsyncUpdateTotalCount() } == 0 }
        assertArrayEquals(bytes, server.file("t1", "proof.jpg"))
        assertEquals(0, offMain { sdk.getTaskFileUploadTotalCount() + sdk.getAsyncUpdateCountByTask(task) })
    }

    @Test
    fun clearAllDataDropsStateAndQueue() {
        initialize()
        queue()
        sdk.clearAllData()
        assertEquals(NOT_INITIALIZED, sdk.getState())
        val stored = sdk.preferencesManager
        assertTrue(stored.getContextParams() == null && stored.getUser() == null && stored.getClientAppConfig() == null)
        waitFor { count() == 0 }
    }

    @Test
    fun logoutSyncsOrKeepsSessionOnFailure() {
        initialize()
        queue()
        server.failNext(500)
        assertFalse(logout(false))
        assertEquals(AUTHENTICATED, sdk.getState())
        assertNotNull(sdk.preferencesManager.getContextParams())
        assertNull(server.userStatus(CLIENT, USER))
        assertEquals(1, count())
        assertTrue(logout(false))
        assertEquals(1, server.updates().size)
        assertEquals("BUSY_LOGGED_OUT", server.userStatus(CLIENT, USER))
        assertEquals(NOT_INITIALIZED, sdk.getState())
        assertNull(sdk.preferencesManager.getContextParams())
        assertEquals(0, count())
    }

    @Test
    fun logoutWithFlagDropsUpdatesThatFailToSync() {
        initialize()
        queue()
        server.failNext(500)
        assertTrue(logout(true, false))
        assertNull(server.userStatus(CLIENT, USER))
        assertTrue(server.updates().isEmpty())
        assertEquals(0, count())
        assertEquals(NOT_INITIALIZED, sdk.getState())
        initialize()
        queue()
        server.failNext(500)
        assertTrue(logout(true))
        assertEquals("BUSY_LOGGED_OUT", server.userStatus(CLIENT, USER))
        assertEquals(0, count())
    }

    @Test
    fun syncWorkerUploadsOrRetries() {
        initialize()
        queue()
        val wm = WorkManager.getInstance(app)
        val name = "sh.locus.lotr.sdk.sync.SyncWork"
        fun run() = offMain {
            sdk.syncWorkManager.scheduleSync(0)
            val id = wm.getWorkInfosForUniqueWork(name).get().single().id
            WorkManagerTestInitHelper.getTestDriver(app)!!.setAllConstraintsMet(id)
            id
        }
        server.failNext(500)
        val failed = run()
        val info = offMain { wm.getWorkInfoById(failed).get() }
        assertEquals(WorkInfo.State.ENQUEUED, info.state)
        assertEquals(1, info.runAttemptCount)
        assertEquals(1, count())
        val done = run()
        assertEquals(1, server.updates().size)
        assertEquals(0, count())
        assertNotEquals(done, offMain { wm.getWorkInfosForUniqueWork(name).get().single().id })
    }
}
