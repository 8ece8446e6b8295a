/*
 * Builds a diagnostic snapshot of device settings for the stored user and saves it through
 * AsyncUpdateDao as an AsyncUpdate record instead of sending it directly. logSettings starts from
 * the stored status snapshot and passes one mutable map through the two private collectors, which
 * add Wi-Fi, traffic and carrier entries to it. It then serializes that map and wraps it with the
 * location mode, mobile-data state, stored-update count and last location time in an
 * AppSettingsLogRequest. Nothing is recorded when no user is stored, and a failure in either
 * collector is logged without stopping the record.
 */
package sh.locus.lotr.sdk.location

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.TrafficStats
import android.net.wifi.WifiManager
import android.provider.Settings
import android.telephony.CellInfoCdma
import android.telephony.CellInfoGsm
import android.telephony.CellInfoLte
import android.telephony.TelephonyManager
import java.util.Date
import javax.inject.Inject
import sh.locus.lotr.model.AppSettingsLogRequest
import sh.locus.lotr.sdk.ApiUrls
import sh.locus.lotr.sdk.JsonSerializer
import sh.locus.lotr.sdk.SdkStorage
import sh.locus.lotr.sdk.SdkUtils
import sh.locus.lotr.sdk.db.AsyncUpdate
import sh.locus.lotr.sdk.db.AsyncUpdateDao
import sh.locus.lotr.sdk.db.BulkUpdateTypeMapper
import sh.locus.lotr.sdk.logging.Logging

class SettingsLogger @Inject constructor(
    private val appContext: Context,
    private val asyncUpdateDao: AsyncUpdateDao,
    private val preferencesManager: SdkStorage,
    private val jsonParser: JsonSerializer
) {

    /**
     * Divides by 1024 twice, so 1572864 bytes becomes "1.50 MB". String.format uses the default
     * locale, so the decimal separator can differ by device.
     */
    private fun formatMegabytes(bytes: Long) = String.format("%.2f MB", bytes.toFloat() / 1024 / 1024)

    @SuppressLint("WifiManagerPotentialLeak")
    private fun collectConnectionState(context: Context, map: MutableMap<String, Any?>) {
        // Each entry is written as soon as it is read, so if a later call throws, the keys already
        // set stay in the map that logSettings serializes.
        val wifiManager = context.getSystemService(Context.WIFI_SERVICE) as WifiManager
        map["wifiStatus"] = wifiManager.isWifiEnabled
        wifiManager.connectionInfo?.let { wifiInfo ->
            map["wifiSupplicantState"] = wifiInfo.supplicantState.toString()
            map["wifiSSID"] = wifiInfo.ssid
        }
        // The traffic counters are read for this app's uid only, not for the whole device.
        map["dataUsageReceived"] = formatMegabytes(TrafficStats.getUidRxBytes(context.applicationInfo.uid))
        map["dataUsageSent"] = formatMegabytes(TrafficStats.getUidTxBytes(context.applicationInfo.uid))
    }

    @SuppressLint("MissingPermission")
    private fun collectCarrierInfo(context: Context, map: MutableMap<String, Any?>) {
        val telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager?
                ?: return
        // The SIM operator name is used only when the network operator name is blank, for example
        // when there is no network registration.
        map["carrierOperatorName"] = telephonyManager.networkOperatorName.let {
            if (it.isBlank()) {
                telephonyManager.simOperatorName
            } else {
                it
            }
        }

        // Signal strength is recorded only with coarse location permission; without it the
        // carrierSignalStrength key is left out entirely.
        if (SdkUtils.hasPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)) {
            var signalDbm = 0
            // Takes the dBm of the first GSM, CDMA or LTE entry in list order and ignores other
            // cell types; if none matches, 0 is recorded.
            for (info in telephonyManager.allCellInfo) {
                if (info is CellInfoGsm) {
                    signalDbm = info.cellSignalStrength.dbm
                    break
                }

                if (info is CellInfoCdma) {
                    signalDbm = info.cellSignalStrength.dbm
                    break
                }

                if (info is CellInfoLte) {
                    signalDbm = info.cellSignalStrength.dbm
                    break
                }
            }

            map["carrierSignalStrength"] = signalDbm
        }
    }

    /**
     * Maps the enabled providers to a mode name: GPS and network on gives HIGH_ACCURACY, network
     * and passive gives BATTERY_SAVING, GPS and passive gives SENSORS_ONLY, and any other mix
     * gives OFF.
     */
    private fun getLocationMode(context: Context): String {
        val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager

        // From Pie on, the master location switch is checked first, so a disabled switch reports
        // OFF without querying providers.
        if (SdkUtils.isPieOrLater() && !locationManager.isLocationEnabled) {
            return "LOCATION_MODE_OFF"
        }

        return try {
            val gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
            val networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
            val passiveEnabled = locationManager.isProviderEnabled(LocationManager.PASSIVE_PROVIDER)

            // The order of the branches matters: with all three providers on, the first branch
            // wins and gives HIGH_ACCURACY.
            when {
                gpsEnabled && networkEnabled -> "LOCATION_MODE_HIGH_ACCURACY"
                networkEnabled && passiveEnabled -> "LOCATION_MODE_BATTERY_SAVING"
                gpsEnabled && passiveEnabled -> "LOCATION_MODE_SENSORS_ONLY"
                else -> "LOCATION_MODE_OFF"
            }
        } catch (e: SecurityException) {
            "LOCATION_MODE_OFF"
        }
    }

    /**
     * Emulators always report true. Otherwise the hidden getMobileDataEnabled method is called
     * through reflection.
     */
    private fun isMobileDataEnabled(context: Context): Boolean {
        if (SdkUtils.isEmulator) return true

        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        return try {
            val method = connectivityManager.javaClass.getDeclaredMethod("getMobileDataEnabled")
            method.isAccessible = true
            method.invoke(connectivityManager) as Boolean
        } catch (e: Exception) {
            // If reflection fails for any reason, the global "mobile_data" setting is read, and a
            // missing key counts as enabled because the default is 1.
            Settings.Global.getInt(context.contentResolver, "mobile_data", 1) == 1
        }
    }

    fun logSettings() {
        val user = preferencesManager.getUser() ?: return

        // The snapshot is copied into a mutable map so the collectors can add keys without
        // changing the stored snapshot.
        val map = preferencesManager.getStatusSnapshot().toMutableMap()

        // Each collector has its own try block, so a failure in one still lets the other run and
        // the record be inserted.
        try {
            collectConnectionState(appContext, map)
        } catch (e: Exception) {
            Logging.log(e, "SettingsLogger - logSettings - collectConnectionState")
        }

        try {
            collectCarrierInfo(appContext, map)
        } catch (e: Exception) {
            Logging.log(e, "SettingsLogger - logSettings - collectCarrierInfo")
        }

        // The settings map is serialized to a JSON string here, and that string is serialized
        // again as part of the request below, so it is nested as a string value.
        val appSettingsLogRequest = AppSettingsLogRequest()
                .createdOn(Date())
                .appVersion(15)
                .locationMode(getLocationMode(appContext))
                .mobileData(isMobileDataEnabled(appContext))
                .unsentCount(asyncUpdateDao.countAll())
                .locationLastCapturedOn(Date(preferencesManager.getLastKnownLocation()?.timestamp ?: 0))
                .settings(jsonParser.toJson(map))

        // unsentCount was read above, before this insert, so it does not include this record. The
        // record's URL is built from the stored user's client and user IDs.
        asyncUpdateDao.insert(
                AsyncUpdate(
                    BulkUpdateTypeMapper.APP_SETTINGS_LOG,
                    ApiUrls.appSettingsLogUrl(user.clientId, user.userId),
                    null,
                    jsonParser.toJson(appSettingsLogRequest))
        )
    }
}
