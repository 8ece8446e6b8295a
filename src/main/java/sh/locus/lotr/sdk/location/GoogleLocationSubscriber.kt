/*
 * Drives location tracking through the fused provider of Google Play services and adapts the
 * polling rate to the device's motion. start registers for motion broadcasts, checks permission
 * and location settings, then requests fast fixes and activity updates.
 * ActivityRecognitionReceiver hands each motion state to applyDeviceMotionState, which re-requests
 * updates at the slow interval when the device is stationary and at the quick one otherwise.
 * FusedLocationCallback converts each fix to the SDK model and pushes it into locationUpdates,
 * where the base class filters and queues it. stop removes what start requested and resets the
 * stored motion state to UNSET.
 */
package sh.locus.lotr.sdk.location

import android.Manifest
import android.annotation.SuppressLint
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import androidx.core.app.ActivityCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.location.ActivityRecognition
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationAvailability
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import javax.inject.Inject
import javax.inject.Singleton
import sh.locus.lotr.model.Location
import sh.locus.lotr.sdk.JsonSerializer
import sh.locus.lotr.sdk.SdkStorage
import sh.locus.lotr.sdk.SdkUtils
import sh.locus.lotr.sdk.db.AsyncUpdateDao
import sh.locus.lotr.sdk.exception.LotrSdkError
import sh.locus.lotr.sdk.exception.MissingPermissionsException
import sh.locus.lotr.sdk.location.ActivityRecognitionState.DeviceMotionState
import sh.locus.lotr.sdk.logging.Logging

@Singleton
internal class GoogleLocationSubscriber @Inject constructor(
    private val fusedLocationProvider: FusedLocationProviderClient,
    appContext: Context,
    preferencesManager: SdkStorage,
    publishers: Publishers,
    fallbackManager: FallbackManager,
    jsonParser: JsonSerializer,
    asyncUpdateDao: AsyncUpdateDao
) : LocationSubscriber(appContext, preferencesManager, publishers, fallbackManager, jsonParser, asyncUpdateDao) {

    /**
     * Single instances, so stop unregisters and removes exactly the receiver and callback that
     * start registered.
     */
    private val activityRecognitionReceiver = ActivityRecognitionReceiver()
    private val locationCallback = FusedLocationCallback()
    /**
     * Created once, so requestActivityUpdates in start and removeActivityUpdates in stop receive
     * the same PendingIntent. It is mutable so the system can add the recognition result as
     * extras.
     */
    private val activityRecognitionIntent: PendingIntent = Intent(appContext, ActivityRecognitionService::class.java).let { intent ->
        PendingIntent.getService(appContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE)
    }
    private val activityRecognitionFailureListener = ActivityRecognitionFailureListener(publishers)

    /**
     * Arguments are in seconds and are converted to milliseconds. For example, an argument of 10
     * with a gpsMaxWaitTime of 30 asks for fixes every 10,000 ms, batched for up to 30,000 ms.
     */
    private fun createLocationRequest(fastestInterval: Int): LocationRequest =
        LocationRequest.create().apply {
            priority = LocationRequest.PRIORITY_HIGH_ACCURACY
            interval = fastestInterval * 1000L
            maxWaitTime = gpsMaxWaitTime * 1000L
            setFastestInterval(fastestInterval * 1000L)
        }

    @SuppressLint("MissingPermission")
    override fun start() {
        // super.start must run first, because it loads the config that sets the polling intervals
        // used below, and it throws when no config is stored.
        super.start()
        Logging.logger.log(Logging.tag, "GoogleLocationSubscriber - start")
        // Registered at each start, since stop() unregisters it.
        LocalBroadcastManager.getInstance(appContext).registerReceiver(activityRecognitionReceiver, IntentFilter("ACTIVITY_RECOG_BROADCAST_ACTION"))
        // Without permission the receiver stays registered but no updates are requested;
        // hasLocationPermission has already published the error.
        if (!hasLocationPermission()) return

        requestLocationSettings()

        // Always begins at the quick interval, until a motion broadcast changes it.
        fusedLocationProvider.requestLocationUpdates(
            createLocationRequest(quickGpsPollingInterval),
            locationCallback,
            appContext.mainLooper
        )

        // Failures of this request reach the errors stream through
        // activityRecognitionFailureListener.
        ActivityRecognition.getClient(appContext)
            .requestActivityUpdates(activityRecognitionInterval * 1000L, activityRecognitionIntent)
            .addOnFailureListener(activityRecognitionFailureListener)
    }

    @SuppressLint("MissingPermission")
    private fun applyDeviceMotionState(motionState: DeviceMotionState) {

        if (!hasLocationPermission()) return

        // Repeated broadcasts of the same state leave the current request alone. The old request
        // is removed first, so only the one at the new interval stays active.
        if (isMotionStateChanged(motionState)) {
            fusedLocationProvider.removeLocationUpdates(locationCallback)

            fusedLocationProvider.requestLocationUpdates(
                createLocationRequest(getIntervalForState(motionState)),
                locationCallback,
                appContext.mainLooper
            )

            // Saved only after the new request, so the next broadcast is compared against the
            // interval now in effect.
            preferencesManager.setActivityRecognitionState(ActivityRecognitionState(motionState))
        }
    }

    /**
     * Returns true when no state is stored or the stored state differs. Stored UNSET with an
     * incoming STATIONARY gives true; stored STATIONARY with an incoming STATIONARY gives false.
     */
    private fun isMotionStateChanged(motionState: DeviceMotionState) = preferencesManager
        .getActivityRecognitionState()?.deviceMotionState?.let { state -> state != motionState } ?: true

    private fun getIntervalForState(motionState: DeviceMotionState): Int {
        return when (motionState) {
            // STATIONARY alone gets the slow interval. Every other state, including UNSET, uses the
            // quick one.
            DeviceMotionState.STATIONARY -> slowGpsPollingInterval
            else -> quickGpsPollingInterval
        }
    }

    private fun requestLocationSettings() {
        // Skipped on emulators. The check only reports problems: a resolvable failure is published
        // as RESOLVABLE_API_EXCEPTION and any other failure as FUSED_LOCATION_SETTING_ERROR, and
        // start requests updates anyway.
        if (SdkUtils.isEmulator) return
        val locationRequest = LocationRequest.create().setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)

        val builder = LocationSettingsRequest.Builder()
            .addLocationRequest(locationRequest)
            .setAlwaysShow(true)

        val task = LocationServices.getSettingsClient(appContext).checkLocationSettings(builder.build())

        task.addOnFailureListener { exception ->
            if (exception is ResolvableApiException) {
                publishers.errors.onNext(LotrSdkError(exception, LotrSdkError.Code.RESOLVABLE_API_EXCEPTION))
            } else {
                publishers.errors.onNext(LotrSdkError(exception, LotrSdkError.Code.FUSED_LOCATION_SETTING_ERROR))
            }
        }
    }

    override fun stop() {
        Logging.logger.log(Logging.tag,"GoogleLocationSubscriber - stop")
        fusedLocationProvider.removeLocationUpdates(locationCallback)

        ActivityRecognition.getClient(appContext).removeActivityUpdates(activityRecognitionIntent)

        LocalBroadcastManager.getInstance(appContext).unregisterReceiver(activityRecognitionReceiver)

        // Resetting to UNSET makes the first non-UNSET broadcast after the next start count as a
        // change, so its interval is applied again.
        preferencesManager.setActivityRecognitionState(ActivityRecognitionState(DeviceMotionState.UNSET))
        super.stop()
    }

    /**
     * Either fine or coarse permission counts as granted. When both are missing, each call
     * publishes a MISSING_PERMISSIONS error that names only fine location.
     */
    private fun hasLocationPermission(): Boolean {
        return (ActivityCompat.checkSelfPermission(appContext,
            Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(appContext,
            Manifest.permission.ACCESS_COARSE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED).also { locationPermissionGranted ->
            if (!locationPermissionGranted) {
                publishers.errors.onNext(LotrSdkError(MissingPermissionsException(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)), LotrSdkError.Code.MISSING_PERMISSIONS))
            }
        }
    }

    inner class FusedLocationCallback : LocationCallback() {
        override fun onLocationResult(locationResult: LocationResult) {
            super.onLocationResult(locationResult)

            // An empty batch returns early and skips the fallback check. Otherwise each fix is
            // marked if mocked, converted and emitted, and checkSkyhookFallback then runs once per
            // batch.
            locationResult.locations.takeIf { it.isNotEmpty() }
                 ?.forEach {
                     checkAndSetMockProvider(it)
                     locationUpdates.onNext(convertLocation(it))
                 }
                ?: return
            fallbackManager.checkSkyhookFallback()
        }

        override fun onLocationAvailability(locationAvailability: LocationAvailability) {
            super.onLocationAvailability(locationAvailability)
            // Only loss of availability is reported; regaining it publishes nothing.
            if (!locationAvailability.isLocationAvailable) {
                publishers.errors.onNext(LotrSdkError("Location not available to fused provider", LotrSdkError.Code.FUSED_LOCATION_NOT_AVAILABLE))
            }
        }
    }

    inner class ActivityRecognitionReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // The extra must hold a DeviceMotionState; if it is missing, the cast throws.
            if (intent?.action != null && intent.action == "ACTIVITY_RECOG_BROADCAST_ACTION") {
                val motionState = intent.getSerializableExtra("ACTIVITY_RECOG_BROADCAST_MOTION") as DeviceMotionState
                applyDeviceMotionState(motionState)
            }
        }
    }

    /**
     * The accuracy widens from Float to Double. gpsEnabled reflects the GPS provider's state at
     * conversion time, not at fix time.
     */
    private fun convertLocation(location: android.location.Location): Location = Location()
        .lat(location.latitude)
        .lng(location.longitude)
        .accuracy(location.accuracy.toDouble())
        .direction(location.bearing)
        .provider(location.provider)
        .speed(location.speed)
        .timestamp(location.time)
        .gpsEnabled(isGpsEnabled())
}
