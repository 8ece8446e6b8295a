/*
 * Runs the SDK from start to finish inside a Robolectric test against an in-process server stub,
 * and prints what it sees. The stub gets a user and a client config, and the SDK is then
 * initialized with the same credentials. The script starts tracking, starts the location service,
 * feeds one simulated GPS fix, and queues a task update, a visit update and a file. It then forces
 * a sync, stops tracking and logs out. Each step waits through waitFor for its callback or its
 * server-side effect before the next step runs. Database counts are read through offMainThread.
 */
package sh.locus.lotr.example

import android.Manifest
import android.content.Context
import android.location.LocationManager
import android.os.Looper
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import java.io.File
import java.util.concurrent.Executors
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import sh.locus.lotr.model.Task
import sh.locus.lotr.model.TaskStatusRequest
import sh.locus.lotr.model.VisitStatusRequest
import sh.locus.lotr.sdk.LocusLocation
import sh.locus.lotr.sdk.LogoutStatusListener
import sh.locus.lotr.sdk.LotrSdkManagerImpl
import sh.locus.lotr.sdk.LotrSdkReadyCallback
import sh.locus.lotr.sdk.TaskStatusUpdateParams
import sh.locus.lotr.sdk.TrackingListener
import sh.locus.lotr.sdk.TrackingRequestParams
import sh.locus.lotr.sdk.VisitStatusUpdateParams
import sh.locus.lotr.sdk.auth.UserAuthParams
import sh.locus.lotr.sdk.exception.LotrSdkError
import sh.locus.lotr.sdk.location.LocationSubscriberService
import sh.locus.lotr.stub.LotrServerStub

/**
 * An app's part under Robolectric: runs the SDK against the server stand-in and prints what came
 * back. Run with `mvn -B test -Pexample`.
 */
@RunWith(RobolectricTestRunner::class)
class LotrSdkExample {
    /**
     * The Robolectric application that every SDK, shadow and service call here runs against.
     */
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Polls the condition until it is true, running pending main-looper tasks on each round, so
     * callbacks posted to the main thread are delivered while the test thread waits.
     */
    private fun waitFor(what: String, condition: () -> Boolean) {
        // The deadline is 20000 ms from the first call; each round sleeps 20 ms, so a condition
        // that never holds fails after at most about 1000 rounds.
        val end = System.currentTimeMillis() + 20000
        while (!condition()) {
            // check throws IllegalStateException with the message, which fails the test instead of
            // letting it hang.
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            shadowOf(Looper.getMainLooper()).idle()
            // The sleep gives background threads, the SDK's and the stub's, time to make progress
            // between polls.
            Thread.sleep(20)
        }
        // One last idle runs anything posted around the moment the condition turned true, before
        // the caller goes on.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Submits the call to a new single-thread executor and blocks on get() for its value, so the
     * count queries never run on the test's main thread; a failure in the call comes back as
     * ExecutionException.
     */
    private fun <T> offMainThread(call: () -> T): T = Executors.newSingleThreadExecutor().submit(call).get()

    @Test
    fun run() {
        // The backend: one user, and the client's config (Skyhook provider, polling every second).
        val server = LotrServerStub.start()
        // The client, user and password here must match the UserAuthParams passed to initialize
        // below.
        server.addUser("acme", "driver-7", "s3cret")
        // The keys match the fields of ClientAppConfig; the sensor intervals 1, 5 and 2 replace
        // SensorPollingParam's defaults of 10, 60 and 30. minChange is 25, and the leftDistance
        // key is absent.
        server.setConfig("acme", """{"locationSetting":{"provider":"SKYHOOK","skyhookKey":"demo-key"},
            "sensorPollingParam":{"quickGpsPollingInterval":1,"slowGpsPollingInterval":5,"gpsMaxWaitTime":2},
            "userLocationPollingParam":{"minTimeGap":0,"minChange":25,"maxTimeGap":60}}""")
        // Set before getOrCreate, so the property is already in place when the SDK instance is
        // built.
        System.setProperty("sh.locus.lotr.sdk.apiUrl", server.url())
        println("server: ${server.url()}")

        // What the host app does: permissions granted, WorkManager initialized.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        // With SynchronousExecutor, WorkManager runs each enqueued job on the calling thread
        // instead of on a pool.
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())

        val sdk = LotrSdkManagerImpl.getOrCreate(app)
        // Set by onAuthenticated and polled by waitFor; onError throws through Kotlin's error()
        // instead.
        var ready = false
        sdk.initialize(UserAuthParams("acme", "driver-7", "s3cret"), true, object : LotrSdkReadyCallback {
            override fun onAuthenticated() { ready = true; println("initialize: authenticated") }
            override fun onError(error: LotrSdkError) = error("initialize failed: ${error.code} ${error.message}")
        })
        waitFor("initialize") { ready }
        println("state: ${sdk.getState()}, user status on server: ${server.userStatus("acme", "driver-7")}")

        // updated holds every fix reported to the listener and gates the wait for the first fix;
        // uploaded gates the wait after the forced sync.
        val updated = mutableListOf<LocusLocation>()
        val uploaded = mutableListOf<LocusLocation>()
        sdk.startTracking(object : TrackingListener {
            override fun onLocationUpdated(location: LocusLocation) {
                updated += location
                println("location updated: ${location.latitude}, ${location.longitude} (±${location.accuracy} m, ${location.provider})")
            }
            override fun onLocationError(lotrSdkError: LotrSdkError) = println("location error: ${lotrSdkError.code} ${lotrSdkError.message}")
            override fun onLocationUploaded(location: LocusLocation) {
                uploaded += location
                println("location uploaded: ${location.latitude}, ${location.longitude}")
            }
        }, TrackingRequestParams.Builder().setNotificationChannelId("example").build())
        // The host starts the service the SDK asked for.
        val service = Robolectric.buildService(LocationSubscriberService::class.java, shadowOf(app).nextStartedService)
                .create().startCommand(0, 1).get()
        // Robolectric records the notification passed to startForeground, so reading its title
        // shows that the service went to the foreground.
        println("foreground notification: ${shadowOf(shadowOf(service).lastForegroundNotification).contentTitle}")
        println("state: ${sdk.getState()}")

        // The device reports a location.
        val fix = android.location.Location(LocationManager.GPS_PROVIDER).apply {
            // The time is set to now so that the fix is current when it arrives.
            latitude = 52.5200; longitude = 13.4050; accuracy = 8f; time = System.currentTimeMillis()
        }
        // The shadow LocationManager hands this fix to the listeners registered on it, which is
        // how onLocationUpdated is reached.
        shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager).simulateLocation(fix)
        waitFor("a location") { updated.isNotEmpty() }

        // Status updates for a task and one of its visits, committed together.
        val task = Task().clientId("acme").taskId("task-42")
        // The task update carries one checklist entry; the visit update passes null for its
        // checklist values.
        sdk.beginAsyncUpdateInsertion()
                .addTaskStatusUpdate(TaskStatusUpdateParams("task-42", TaskStatusRequest.StatusEnum.STARTED, mapOf("seal" to "intact")))
                .addVisitStatusUpdate(VisitStatusUpdateParams("task-42", "visit-1", VisitStatusRequest.StatusEnum.ARRIVED, null))
                .commit()
        // Waits until the stub has recorded an update whose updateType is VISIT_STATUS, the second
        // of the two added.
        waitFor("the committed updates") { server.updates().any { it["updateType"].asText() == "VISIT_STATUS" } }

        // A photo for the task, uploaded on the next sync.
        val photo = File(app.filesDir, "proof.jpg").apply { writeBytes(ByteArray(2048) { (it % 251).toByte() }) }
        println("file upload tag: ${sdk.addTaskFileUpload(task, "proof-of-delivery.jpg", photo.path)}")
        // Exactly 1 is expected because one file was added.
        waitFor("the queued file") { offMainThread { sdk.getTaskFileUploadTotalCount() } == 1 }
        println("counts before sync: total ${offMainThread { sdk.getAsyncUpdateTotalCount() }}, task-42 ${offMainThread { sdk.getAsyncUpdateCountByTask(task) }}, files ${offMainThread { sdk.getTaskFileUploadTotalCount() }}")
        // The next waits need the stub to hold the file, at least one uploaded location and an
        // async update count of 0.
        sdk.forceSyncData()
        // The file is looked up under the task ID and the name passed to addTaskFileUpload.
        waitFor("the file upload") { server.file("task-42", "proof-of-delivery.jpg") != null && uploaded.isNotEmpty() }
        // A count of 0 means the queue of async updates is empty after the sync.
        waitFor("the sync") { offMainThread { sdk.getAsyncUpdateTotalCount() } == 0 }
        println("counts after sync: total ${offMainThread { sdk.getAsyncUpdateTotalCount() }}, files ${offMainThread { sdk.getTaskFileUploadTotalCount() }}")
        println("last known location: ${sdk.getLastKnownLocation()?.let { "${it.latitude}, ${it.longitude}" }}")
        println("last uploaded location: ${sdk.getLastUploadedLocation()?.let { "${it.latitude}, ${it.longitude}" }}")

        sdk.stopTracking()
        // The service built through Robolectric is not torn down on its own, so its onDestroy is
        // called here after stopTracking.
        service.onDestroy()
        println("state after stopTracking: ${sdk.getState()}")

        // Stays null until one of the listener methods runs; waitFor polls for any non-null value.
        var loggedOut: Boolean? = null
        sdk.logout(false, true, object : LogoutStatusListener {
            override fun onSuccess() { loggedOut = true }
            override fun onFailure() { loggedOut = false }
        })
        waitFor("logout") { loggedOut != null }
        println("logout: ${if (loggedOut == true) "success" else "failure"}, state ${sdk.getState()}, user status on server: ${server.userStatus("acme", "driver-7")}")

        // Each record on the stub is a JSON node with updateType, url and payload fields, printed
        // one line per update.
        println("server received ${server.updates().size} updates:")
        server.updates().forEach { println("  ${it["updateType"].asText()} ${it["url"].asText()} ${it["payload"].asText()}") }
        println("server received file proof-of-delivery.jpg: ${server.file("task-42", "proof-of-delivery.jpg").size} bytes")
        // Shuts down the stub once all output has been read from it.
        server.stop()
    }
}
