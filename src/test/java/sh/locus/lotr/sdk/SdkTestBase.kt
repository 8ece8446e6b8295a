package sh.locus.lotr.sdk

import android.Manifest
import android.app.Application
import android.os.Looper
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import java.util.concurrent.Executors
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import sh.locus.lotr.sdk.auth.AuthParams
import sh.locus.lotr.sdk.auth.UserAuthParams
import sh.locus.lotr.sdk.exception.LotrSdkError
import sh.locus.lotr.sdk.location.LocationSubscriber
import sh.locus.lotr.stub.LotrServerStub

/**
 * Joins the SDK as an app does: the server stand-in with one user and a config, the API address
 * pointed at it, permissions granted, WorkManager initialized, and a fresh getOrCreate instance.
 */
@RunWith(RobolectricTestRunner::class)
abstract class SdkTestBase {
    protected val app: Application = RuntimeEnvironment.getApplication()
    protected lateinit var server: LotrServerStub
    protected lateinit var sdk: LotrSdkManagerImpl

    @Before
    fun startSdk() {
        server = LotrServerStub.start()
        server.addUser(CLIENT, USER, PASSWORD)
        server.setConfig(CLIENT, CONFIG)
        System.setProperty("sh.locus.lotr.sdk.apiUrl", server.url())
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        newSdk()
    }

    /** Drops the process's SDK instance and creates a fresh one through getOrCreate, as a restarted app does. */
    protected fun newSdk() {
        LotrSdkManagerImpl::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        sdk = LotrSdkManagerImpl.getOrCreate(app)
    }

    @After
    fun stopServer() {
        server.stop()
    }

    /** Runs initialize and waits for its callback; returns the error, or null when authenticated. */
    protected fun initialize(auth: AuthParams = UserAuthParams(CLIENT, USER, PASSWORD), available: Boolean = false): LotrSdkError? {
        var result: Result<LotrSdkError?>? = null
        sdk.initialize(auth, available, object : LotrSdkReadyCallback {
            override fun onAuthenticated() { result = Result.success(null) }
            override fun onError(error: LotrSdkError) { result = Result.success(error) }
        })
        waitFor { result != null }
        return result!!.getOrThrow()
    }

    /** Idles the main looper until the condition holds (10 s at most). */
    protected fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            idle()
            Thread.sleep(10)
        }
        idle()
    }

    protected fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Waits until start()'s io-thread subscription listens: a fix pushed before it is dropped. */
    protected fun <T : LocationSubscriber> listening(subscriber: T): T = subscriber.also { waitFor { it.locationUpdates.hasObservers() } }

    protected fun <T> offMain(call: () -> T): T = Executors.newSingleThreadExecutor().submit(call).get()

    protected fun count() = offMain { sdk.asyncUpdateDao.countAll() }

    companion object {
        const val CLIENT = "acme"
        const val USER = "driver-7"
        const val PASSWORD = "s3cret"
        const val CONFIG = """{"locationSetting":{"provider":"GOOGLE","skyhookKey":"key-1"},
            "sensorPollingParam":{"quickGpsPollingInterval":1,"slowGpsPollingInterval":5,"gpsMaxWaitTime":2},
            "userLocationPollingParam":{"minTimeGap":0,"minChange":25,"maxTimeGap":60}}"""
    }
}
