/*
 * Uses the Skyhook XPS SDK as the location source for the LocationSubscriber base class.
 * Construction applies the configured key and tile-cache limits. start() requests periodic fixes,
 * and each fix is converted into the SDK's Location and pushed to locationUpdates. A new callback
 * per start throttles errors, reports a disabled location setting on publishers.errors, and after
 * more than ten counted errors asks the fallback manager for the Google provider and stops
 * Skyhook. Construction throws a RuntimeException when no client config exists.
 */
package sh.locus.lotr.sdk.location

import android.content.Context
import com.skyhookwireless.wps.WPSContinuation
import com.skyhookwireless.wps.WPSLocation
import com.skyhookwireless.wps.WPSPeriodicLocationCallback
import com.skyhookwireless.wps.WPSReturnCode
import com.skyhookwireless.wps.WPSStreetAddressLookup
import com.skyhookwireless.wps.XPS
import java.io.File
import javax.inject.Inject
import javax.inject.Singleton
import kotlin.math.min
import sh.locus.lotr.model.Location
import sh.locus.lotr.model.LocationSetting
import sh.locus.lotr.sdk.JsonSerializer
import sh.locus.lotr.sdk.SdkStorage
import sh.locus.lotr.sdk.SdkUtils
import sh.locus.lotr.sdk.db.AsyncUpdateDao
import sh.locus.lotr.sdk.exception.LotrSdkError
import sh.locus.lotr.sdk.logging.Logging

@Singleton
class SkyhookLocationSubscriber @Inject constructor(
    private val skyhookXps: XPS,
    appContext: Context,
    preferencesManager: SdkStorage,
    publishers: Publishers,
    fallbackManager: FallbackManager,
    jsonParser: JsonSerializer,
    asyncUpdateDao: AsyncUpdateDao
) : LocationSubscriber(appContext, preferencesManager, publishers, fallbackManager, jsonParser, asyncUpdateDao) {

    /**
     * Assigned only in init, before configureTiling, which reads it.
     */
    private lateinit var locationSetting: LocationSetting

    inner class LocationCallback : WPSPeriodicLocationCallback {
        /**
         * Errors are counted per callback instance, and start() creates a new instance, so each
         * start begins at zero.
         */
        private var errorCount: Int = 0
        private var lastErrorTime: Long = 0

        override fun done() {
            // Do Nothing
        }

        /**
         * An error within 30 seconds of the last counted error is ignored completely: it is
         * neither counted nor moves lastErrorTime. Errors at 0s, 10s and 31s therefore count
         * twice.
         */
        override fun handleError(error: WPSReturnCode?): WPSContinuation {
            if (error == null) {
                return WPSContinuation.WPS_CONTINUE
            }

            val now = System.currentTimeMillis()
            if (now - lastErrorTime < 30 * 1000) {
                return WPSContinuation.WPS_CONTINUE
            }

            errorCount++
            lastErrorTime = now

            return when (error) {
                // A disabled location setting is still counted, but it never triggers the
                // fallback. It only publishes an error and keeps polling.
                WPSReturnCode.WPS_ERROR_LOCATION_SETTING_DISABLED -> {
                    publishers.errors.onNext(LotrSdkError("Location setting disabled", LotrSdkError.Code.SKYHOOK_LOCATION_NOT_AVAILABLE))
                    WPSContinuation.WPS_CONTINUE
                }
                else -> when (errorCount > 10) {
                    true -> {
                        fallbackManager.useGoogleProvider()
                        WPSContinuation.WPS_STOP
                    }
                    false -> WPSContinuation.WPS_CONTINUE
                }
            }
        }

        override fun handleWPSPeriodicLocation(location: WPSLocation?): WPSContinuation {
            if (location == null) {
                return WPSContinuation.WPS_CONTINUE
            }

            // A successful fix resets the counter, so only errors without a fix between them add
            // up toward the fallback.
            errorCount = 0

            locationUpdates.onNext(toLocation(location))
            return WPSContinuation.WPS_CONTINUE
        }
    }

    init {
        clientAppConfig?.let {
            skyhookXps.setKey(it.locationSetting.skyhookKey)
            locationSetting = it.locationSetting
            configureTiling()
        } ?: throw RuntimeException("Can't initialize skyhook without config")
    }

    override fun start() {
        super.start()
        Logging.log("SkyhookLocationSubscriber - start")
        try {
            // The polling interval is multiplied by 1000 to get milliseconds. A SecurityException
            // from a missing location permission is published as MISSING_PERMISSIONS instead of
            // being thrown.
            skyhookXps.getPeriodicLocation(null, WPSStreetAddressLookup.WPS_NO_STREET_ADDRESS_LOOKUP, false, 1000L * quickGpsPollingInterval, 0, LocationCallback())
        } catch (e: SecurityException) {
            publishers.errors.onNext(LotrSdkError(e, LotrSdkError.Code.MISSING_PERMISSIONS))
        }
    }

    override fun stop() {
        Logging.log("SkyhookLocationSubscriber - stop")
        // Skyhook is aborted before the base class stops.
        skyhookXps.abort()
        super.stop()
    }

    private fun configureTiling() {
        // The mkdir result is not checked, so an existing directory is reused.
        val tileDirectoryPath = File("${appContext.filesDir.absolutePath}/skyhook/").apply { mkdir() }
        val tilingSize = calculateTileSize().limitToFreeSpace()
        val maxStorage = calculateMaxStorage().limitToFreeSpace()
        skyhookXps.setTiling(tileDirectoryPath.absolutePath, tilingSize, maxStorage, null)
    }

    private fun calculateTileSize(): Long {
        // The 50 KB base size is scaled by the square of edgeLength/100 using integer division.
        // For example, an edge of 300 gives 3, so 51200 × 9 = 460800 bytes. An edge below 100
        // gives 0.
        var tileSize = 50 * 1024
        locationSetting.skyhookTilingSettings.let { settings ->
            val edge = settings.edgeLength / 100
            tileSize *= edge * edge
        }
        return tileSize.toLong()
    }

    private fun calculateMaxStorage(): Long {
        // The cache may hold one tile per configured region, and this product is capped by free
        // space separately.
        return calculateTileSize() * locationSetting.skyhookTilingSettings.numberOfRegions
    }

    private fun Long.limitToFreeSpace(): Long {
        val available = SdkUtils.getAvailableStorageBytes()
        val limit = locationSetting.skyhookTilingSettings.percentFreeSpaceLimit

        // Caps the value at a percentage of free storage. For example, with 2000000000 free bytes
        // and a limit of 10, the cap is 200000000.
        return min(this, available * limit / 100)
    }

    private fun toLocation(location: WPSLocation) = Location().apply {
        lat = location.latitude
        lng = location.longitude
        timestamp = location.time
        direction = location.bearing.toFloat()
        provider = "skyhook"

        // Skyhook speed is in km/h, so dividing by 3.6 converts it; 36 km/h becomes 10 m/s.
        speed = location.speed.toFloat() / 3.6f // to meters/second
        // The horizontal position error is halved to give the accuracy value.
        accuracy = location.hpe / 2.0
        gpsEnabled = isGpsEnabled()
    }
}
