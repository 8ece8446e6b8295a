/*
 * Base class for location subscribers. A subclass pushes fixes into locationUpdates, and start
 * subscribes on the IO scheduler to filter, store and queue each fix. handleLocation can correct
 * future timestamps and keeps a fix only when shouldAccept passes. It saves each kept fix as the
 * last known location and, unless SdkUtils.isExpired flags it against 300,000 ms, queues a JSON
 * upload and publishes it. The intervals and filter thresholds come from the stored client config,
 * which is reloaded on each start, and construction throws when no user is stored.
 */
package sh.locus.lotr.sdk.location

import android.content.Context
import android.location.LocationManager
import android.os.PowerManager
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject
import sh.locus.lotr.model.ClientAppConfig
import sh.locus.lotr.model.Location
import sh.locus.lotr.model.LocationPollingParam
import sh.locus.lotr.model.LocationUpdateRequestWrapper
import sh.locus.lotr.sdk.JsonSerializer
import sh.locus.lotr.sdk.SdkStorage
import sh.locus.lotr.sdk.SdkUtils
import sh.locus.lotr.sdk.ApiUrls.UrlBuilder.locationUrl
import sh.locus.lotr.sdk.db.AsyncUpdate
import sh.locus.lotr.sdk.db.AsyncUpdateDao
import sh.locus.lotr.sdk.db.BulkUpdateTypeMapper
import sh.locus.lotr.sdk.logging.Logging

abstract class LocationSubscriber internal constructor(
    val appContext: Context,
    val preferencesManager: SdkStorage,
    val publishers: Publishers,
    val fallbackManager: FallbackManager,
    private val jsonParser: JsonSerializer,
    private val asyncUpdateDao: AsyncUpdateDao
) {
    /**
     * Read at construction and read again on each start.
     */
    var clientAppConfig: ClientAppConfig? = preferencesManager.getClientAppConfig()
        private set

    /**
     * Has no buffer, so fixes emitted before start subscribes, or after stop, are dropped.
     */
    val locationUpdates: PublishSubject<Location> = PublishSubject.create()

    /**
     * Acquired with a 10 s timeout for each handled fix and released at the end if still held.
     */
    private val wakeLock: PowerManager.WakeLock =
        (appContext.getSystemService(Context.POWER_SERVICE) as PowerManager).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "LocationSubscriber:wakeLockTag")

    private var lastLocation = preferencesManager.getLastKnownLocation()
    private var locationDisposable: Disposable? = null
    private var locationPollingParam = LocationPollingParam()
    /**
     * Defaults in seconds until start loads the config's sensor polling values.
     */
    var quickGpsPollingInterval = 10
        private set
    var slowGpsPollingInterval = 60
        private set
    var gpsMaxWaitTime = 30
        private set
    var activityRecognitionInterval = 20
        private set
    private var cleanLocations: Boolean = false
    private val clientId: String
    private val userId: String

    open fun start() {
        loadClientConfig()
        // Each start creates a new subscription and stop disposes it. Errors from handleLocation
        // go to ErrorConsumer, which rethrows them.
        locationDisposable = locationUpdates
            .subscribeOn(Schedulers.io())
            .observeOn(Schedulers.io())
            .subscribe({
                handleLocation(it)
            }, ErrorConsumer)
    }

    open fun stop() {
        locationDisposable?.dispose()
    }

    /**
     * Runs after the property initializers above, and a missing user aborts construction.
     */
    init {
        val user = preferencesManager.getUser()
                ?: throw RuntimeException("Can't initialize location subscriber without user")
        clientId = user.clientId
        userId = user.userId
    }

    /**
     * Throws when no config is stored; cleanLocations falls back to false when the setting is
     * null.
     */
    private fun loadClientConfig() {
        clientAppConfig = preferencesManager.getClientAppConfig()
        clientAppConfig?.let { clientAppConfig ->
            locationPollingParam = clientAppConfig.userLocationPollingParam
            clientAppConfig.sensorPollingParam.let {
                quickGpsPollingInterval = it.quickGpsPollingInterval
                slowGpsPollingInterval = it.slowGpsPollingInterval
                gpsMaxWaitTime = it.gpsMaxWaitTime
            }

            cleanLocations = clientAppConfig.locationSetting.cleanLocations ?: false
        } ?: throw RuntimeException("Client app config not found")
    }

    private fun handleLocation(location: Location) {
        wakeLock.acquire(10000L)
        val receivedAt = System.currentTimeMillis()
        // correct timestamps that lie in the future
        if (cleanLocations && location.timestamp - receivedAt > 1000L) {
            Logging.logger.log(Logging.tag, "Corrected time in location ${describeLocation(location, receivedAt)}")
            location.timestamp = receivedAt
        }
        // An accepted fix becomes the new baseline even when it is too old to upload.
        if (shouldAccept(location)) {
            lastLocation = location
            preferencesManager.setLastKnownLocation(location)

            if (SdkUtils.isExpired(location.timestamp, 300000L)) {
                // too old, don't bother
                return
            }

            val json = toJson(appContext, location)
            val url = locationUrl(clientId, userId)
            // Queued in the async update store, not sent here, and tagged as tracking data for
            // this client and user.
            asyncUpdateDao.insert(AsyncUpdate(BulkUpdateTypeMapper.TRACKING_DATA, url, null, json))

            publishers.locations.onNext(location)
        } else {
            Logging.logger.log(Logging.tag, "Filtered out location ${describeLocation(location, receivedAt)}")
        }
        // Checked because the 10 s timeout may already have released the lock; a failed release is
        // logged, not thrown.
        if (wakeLock.isHeld) {
            try {
                wakeLock.release()
            } catch(e: RuntimeException) {
                Logging.logger.log(Logging.tag, e)
            }
        }
    }


    private fun describeLocation(location: Location, receivedAt: Long): String {
        return "lat ${location.lat}, lng ${location.lng}, timestamp ${location.timestamp}, received at $receivedAt"
    }

    private fun toJson(context: Context, location: Location): String {
        val requestWrapper = LocationUpdateRequestWrapper()
                .location(location)
                .batteryStatus(SdkUtils.getBatteryStatus(context))
        return jsonParser.toJson(requestWrapper)
    }

    /**
     * The rules apply in this order. The first fix passes. Accuracy under 70% of the last fix's
     * passes. A gap under minTimeGap seconds fails. Otherwise the fix passes if it moved at least
     * minChange meters or maxTimeGap seconds have elapsed. With a last accuracy of 20, a fix at 13
     * passes at once, and one at 15 goes on to the time and distance checks.
     */
    private fun shouldAccept(location: Location): Boolean {
        val lastLocation = lastLocation ?: return true

        // a clearly more accurate fix is always accepted
        if (location.accuracy < lastLocation.accuracy * 0.7f) return true

        val changeMeters = distanceMeters(lastLocation, location)
        // Whole seconds, truncated: 1,999 ms counts as 1 s.
        val timeSinceLastLocationSecs = ((location.timestamp - lastLocation.timestamp) / 1000).toInt()

        if (timeSinceLastLocationSecs < locationPollingParam.minTimeGap) return false

        if (changeMeters >= locationPollingParam.minChange || timeSinceLastLocationSecs >= locationPollingParam.maxTimeGap) {
            return true
        }

        return false
    }

    private fun distanceMeters(location: Location, otherLocation: Location): Float {
        return toPlatformLocation(location).distanceTo(toPlatformLocation(otherLocation))
    }

    private fun toPlatformLocation(location: Location): android.location.Location  = android.location.Location("").also {
        it.latitude = location.lat
        it.longitude = location.lng
    }


    /**
     * Relabels mocked platform fixes so that convertLocation records the provider "mock".
     */
    internal fun checkAndSetMockProvider(location: android.location.Location) {
        if (location.isFromMockProvider) {
            location.provider = "mock"
        }
    }

    internal fun isGpsEnabled(): Boolean =
        (appContext.getSystemService(Context.LOCATION_SERVICE) as LocationManager).isProviderEnabled(LocationManager.GPS_PROVIDER)

}
