/*
 * Drives location tracking under Robolectric. It starts tracking through the sdk, builds
 * LocationSubscriberService from the started intent, and feeds locations into the Google or
 * Skyhook subscriber. It then checks what reaches the TrackingListener, the update queue and the
 * server stub. Recording fakes are put into the subscribers' private fields by reflection after
 * onCreate and before onStartCommand, so the service starts on them. It also covers falling back
 * from Skyhook to Google and slower Google polling after a STILL activity result.
 */
package sh.locus.lotr.sdk

import android.content.Context
import android.content.Intent
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import com.google.android.gms.location.ActivityRecognitionResult
import com.google.android.gms.location.DetectedActivity
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.tasks.Task
import com.skyhookwireless.wps.WPSContinuation
import com.skyhookwireless.wps.WPSPeriodicLocationCallback
import com.skyhookwireless.wps.WPSReturnCode
import com.skyhookwireless.wps.WPSStreetAddressLookup
import com.skyhookwireless.wps.XPS
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import sh.locus.lotr.model.LocationProvider
import sh.locus.lotr.sdk.exception.LotrSdkError
import sh.locus.lotr.sdk.location.ActivityRecognitionService
import sh.locus.lotr.sdk.location.ActivityRecognitionState.DeviceMotionState
import sh.locus.lotr.sdk.location.GoogleLocationSubscriber
import sh.locus.lotr.sdk.location.LocationProviderFallbackData
import sh.locus.lotr.sdk.location.LocationSubscriberService
import sh.locus.lotr.sdk.location.SkyhookLocationSubscriber

class TrackingTest : SdkTestBase() {
    private val updated = mutableListOf<LocusLocation>()
    private val uploaded = mutableListOf<LocusLocation>()
    /**
     * Records updated and uploaded locations so tests can wait on and inspect them. Errors are
     * ignored.
     */
    private val listener = object : TrackingListener {
        override fun onLocationUpdated(location: LocusLocation) { updated += location }
        override fun onLocationError(lotrSdkError: LotrSdkError) {}
        override fun onLocationUploaded(location: LocusLocation) { uploaded += location }
    }

    /**
     * Counts periodic starts and aborts and keeps the callback, so the test can call handleError
     * directly. Its getPeriodicLocation does not call the base method.
     */
    private inner class RecordingXps : XPS(app) {
        var starts = 0
        var aborts = 0
        lateinit var callback: WPSPeriodicLocationCallback
        override fun getPeriodicLocation(a: Any?, l: WPSStreetAddressLookup?, f: Boolean, p: Long, i: Int, cb: WPSPeriodicLocationCallback) { starts++; callback = cb }
        override fun abort() { aborts++ }
    }

    /**
     * Records the interval of every location request, then hands the request on to the base
     * client.
     */
    private inner class RecordingFused : FusedLocationProviderClient(app) {
        val intervals = mutableListOf<Long>()
        override fun requestLocationUpdates(r: LocationRequest, cb: LocationCallback, l: Looper?): Task<Void> {
            intervals += r.interval
            return super.requestLocationUpdates(r, cb, l)
        }
    }

    /**
     * Writes a declared field of cls even if it is private. It is used to swap in fakes and to
     * reset lastErrorTime.
     */
    private fun Any.setField(cls: Class<*>, name: String, value: Any?) = cls.getDeclaredField(name).apply { isAccessible = true }.set(this, value)

    /**
     * initialize must return null, and startTracking must have started the service. prepare runs
     * after create() and before startCommand, the only point where a fake can replace a subscriber
     * field before tracking begins.
     */
    private fun track(params: TrackingRequestParams? = null, prepare: (LocationSubscriberService) -> Unit = {}): LocationSubscriberService {
        assertNull(initialize())
        sdk.startTracking(listener, params)
        val controller = Robolectric.buildService(LocationSubscriberService::class.java, shadowOf(app).nextStartedService).create()
        prepare(controller.get())
        return controller.startCommand(0, 1).get()
    }

    private fun title(service: LocationSubscriberService) = shadowOf(shadowOf(service).lastForegroundNotification).contentTitle.toString()

    /**
     * Builds a gps location at the given latitude, with longitude 13.4, 8 m accuracy and the
     * current time.
     */
    private fun fix(lat: Double) = android.location.Location("gps").apply { latitude = lat; longitude = 13.4; accuracy = 8f; time = System.currentTimeMillis() }

    /**
     * Calls GoogleLocationSubscriber's private locationCallback the way the fused provider would
     * deliver a result.
     */
    private fun deliver(service: LocationSubscriberService, lat: Double) {
        val field = GoogleLocationSubscriber::class.java.getDeclaredField("locationCallback").apply { isAccessible = true }
        (field.get(listening(service.googleSubscriber.get())) as LocationCallback).onLocationResult(LocationResult.create(listOf(fix(lat))))
    }

    /**
     * Type codes follow BulkUpdateTypeMapper: 5 is LOCATION and 6 is APP_SETTINGS_LOG.
     */
    private fun rows(type: Int) = offMain { sdk.asyncUpdateDao.getNextBatch().filter { it.type == type } }

    /**
     * Reads the provider from the stored client config, which the fallback switches.
     */
    private fun provider() = sdk.preferencesManager.getClientAppConfig()!!.locationSetting.provider

    @Test
    fun googleFixReachesListenerUntilStopped() {
        // android.R.string.ok resolves to "OK", which the foreground notification title must show.
        val service = track(TrackingRequestParams.Builder().setNotificationTitleText(android.R.string.ok).build())
        assertEquals("OK", title(service))
        assertEquals(LocusLotrSdkState.TRACKING, sdk.getState())
        deliver(service, 52.52)
        waitFor { updated.isNotEmpty() }
        assertEquals(52.52, updated.single().latitude, 0.0)
        assertEquals(52.52, sdk.getLastKnownLocation()!!.latitude, 0.0)
        // Each delivered location queues one type-5 row.
        assertEquals(1, rows(5).size)
        sdk.stopTracking()
        assertEquals(LocusLotrSdkState.AUTHENTICATED, sdk.getState())
        assertNotNull(shadowOf(app).nextStoppedService)
        // After stopTracking, a location delivered through the old callback is still expected on
        // publishers.locations. idle drains the looper so that any late listener call would show
        // up at 213.
        val published = sdk.publishers.locations.test()
        deliver(service, 52.6)
        published.awaitCount(1)
        idle()
        assertEquals(1, updated.size)
    }

    @Test
    fun skyhookDeviceLocationReachesListener() {
        // Switches the config's provider from GOOGLE to SKYHOOK.
        server.setConfig(CLIENT, CONFIG.replace("GOOGLE", "SKYHOOK"))
        val service = track()
        assertEquals(app.getString(R.string.title_tracking_notification), title(service))
        // The location enters through the system LocationManager and must reach the listener
        // tagged with provider skyhook.
        shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager).simulateLocation(fix(48.1))
        waitFor { updated.isNotEmpty() }
        service.onDestroy()
        assertEquals("skyhook", updated[0].provider)
        assertEquals(48.1, updated[0].latitude, 0.0)
    }

    @Test
    fun forcedSyncUploadsFixAndReportsIt() {
        val service = track()
        deliver(service, 52.52)
        waitFor { updated.isNotEmpty() }
        sdk.forceSyncData()
        waitFor { uploaded.isNotEmpty() }
        assertEquals(52.52, uploaded.single().latitude, 0.0)
        assertEquals(52.52, sdk.getLastUploadedLocation()!!.latitude, 0.0)
        // Exactly one LOCATION update reaches the server for the single location.
        assertEquals(1, server.updates().count { it["updateType"].asText() == "LOCATION" })
    }

    @Test
    fun serviceStartQueuesSettingsLogWithoutSkyhookKey() {
        track()
        waitFor { rows(6).isNotEmpty() }
        val log = rows(6).single()
        assertTrue(log.url.endsWith("/appsettingslog"))
        assertTrue(log.payload.contains("CLIENT_APP_CONFIG"))
        // The settings log must carry the client app config without the Skyhook key value key-1.
        assertFalse(log.payload.contains("key-1"))
    }

    @Test
    fun skyhookErrorsFallBackToGoogleAndBackAfterAnHour() {
        server.setConfig(CLIENT, CONFIG.replace("GOOGLE", "SKYHOOK"))
        val xps = RecordingXps()
        // The recording XPS is set before onStartCommand, so the service's periodic request lands
        // on it and the callback is captured.
        val service = track { it.skyhookSubscriber.get().setField(SkyhookLocationSubscriber::class.java, "skyhookXps", xps) }
        val cb = xps.callback
        val error = { cb.handleError(WPSReturnCode.WPS_ERROR_LOCATION_CANNOT_BE_DETERMINED) }
        // Resetting lastErrorTime to 0 before each call makes every one of these ten errors count,
        // and each still continues.
        repeat(10) {
            cb.setField(cb.javaClass, "lastErrorTime", 0L)
            assertEquals(WPSContinuation.WPS_CONTINUE, error())
        }
        // within 30 s of the last error: not counted
        assertEquals(WPSContinuation.WPS_CONTINUE, error())
        // With the reset, this is the eleventh counted error, and it stops the Skyhook session.
        cb.setField(cb.javaClass, "lastErrorTime", 0L)
        assertEquals(WPSContinuation.WPS_STOP, error())
        idle()
        // Stopping aborts XPS once and switches the stored provider to GOOGLE.
        assertEquals(1, xps.aborts)
        assertEquals(LocationProvider.GOOGLE, provider())
        deliver(service, 52.52)
        waitFor { updated.isNotEmpty() }
        // A Google location within the hour leaves the provider on GOOGLE.
        assertEquals(LocationProvider.GOOGLE, provider())
        // 3,700,000 ms is just over one hour (3,600,000 ms). The next Google location switches
        // back to SKYHOOK and restarts XPS, making starts 2.
        sdk.preferencesManager.setFallbackData(LocationProviderFallbackData(System.currentTimeMillis() - 3_700_000))
        deliver(service, 52.6)
        idle()
        assertEquals(LocationProvider.SKYHOOK, provider())
        assertEquals(2, xps.starts)
    }

    @Test
    fun stillActivitySlowsGooglePolling() {
        val fused = RecordingFused()
        track { it.googleSubscriber.get().setField(GoogleLocationSubscriber::class.java, "fusedLocationProvider", fused) }
        // A STILL activity with confidence 100.
        val result = ActivityRecognitionResult(DetectedActivity(DetectedActivity.STILL, 100), System.currentTimeMillis(), SystemClock.elapsedRealtime())
        val intent = Intent(app, ActivityRecognitionService::class.java).putExtra("com.google.android.location.internal.EXTRA_ACTIVITY_RESULT", result)
        Robolectric.buildService(ActivityRecognitionService::class.java, intent).create().startCommand(0, 1)
        idle()
        // The first request uses a 1000 ms interval. After the STILL result, a new request uses
        // 5000 ms.
        assertEquals(listOf(1000L, 5000L), fused.intervals)
        assertEquals(DeviceMotionState.STATIONARY, sdk.preferencesManager.getActivityRecognitionState()!!.deviceMotionState)
    }
}
