/*
 * Builds a DeviceInfo record for the device once and keeps it in SdkStorage. collectDeviceInfo
 * first asks the storage for a saved record and returns it if one exists. Otherwise it picks an
 * identifier, adds manufacturer, device, model and OS release, and saves the result. The
 * identifier comes from sources tried in order; each returns an empty string when it has nothing,
 * so the next source is tried.
 */
package sh.locus.lotr.sdk

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import android.provider.Settings
import android.telephony.TelephonyManager
import android.text.TextUtils
import sh.locus.lotr.model.DeviceInfo
import java.util.UUID

/**
 * Provides information about device.
 */
internal class DeviceInfoCollector(private val appContext: Context, private val preferencesManager: SdkStorage) {

    /**
     * Returns the identifier paired with a label naming its source. A random UUID is produced only
     * when all three device sources give an empty string.
     */
    private fun collectDeviceId(): Pair<String, String> {
        // try to get IMEI
        val imei = getImei()

        if (!TextUtils.isEmpty(imei)) {
            return Pair(imei, "IMEI")
        }

        // use serial number
        val serialNumber = getSerialNumber()

        if (!TextUtils.isEmpty(serialNumber)) {
            return Pair(serialNumber, "SERIAL")
        }

        // use id from Settings
        val androidId = getAndroidId()

        if (!TextUtils.isEmpty(androidId)) {
            return Pair(androidId, "ANDROID_ID")
        }

        // generate random unique ID
        val uuid = UUID.randomUUID().toString()
        return Pair(uuid, "RANDOM_UUID")
    }

    @SuppressLint("MissingPermission", "HardwareIds")
    private fun getImei(): String {
        // IMEI is read only up to Android 9 and only when READ_PHONE_STATE is granted. On newer
        // versions, or without the permission, this returns an empty string. From API 23 onward,
        // slot 0 is queried.
        if (SdkUtils.isAtMostPie() && hasPhoneStatePermission()) {
            val telephonyManager = appContext.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager? ?: return ""

            val imei = when {
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O -> telephonyManager.getImei(0)
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.M -> telephonyManager.getDeviceId(0)
                else -> telephonyManager.deviceId
            }

            return imei ?: ""
        } else {
            return ""
        }
    }

    @SuppressLint("MissingPermission", "NewApi")
    private fun getSerialNumber() = with(SdkUtils) {
        if (isAtMostPie() && hasPhoneStatePermission()) {
            // On API 26 to 28 Build.getSerial() is used, and below 26 the Build.SERIAL field is
            // read. Either value is hashed before it leaves this method, so the raw serial is
            // never returned.
            if (Build.VERSION_CODES.O <= Build.VERSION.SDK_INT && Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
                sha256Hex(Build.getSerial())
            } else {
                Build.SERIAL?.let { sha256Hex(it) } ?: ""
            }
        } else {
            ""
        }
    }

    @SuppressLint("HardwareIds")
    private fun getAndroidId(): String =
            Settings.Secure.getString(appContext.contentResolver, Settings.Secure.ANDROID_ID) ?: ""

    private fun hasPhoneStatePermission(): Boolean =
            SdkUtils.hasPermission(appContext, Manifest.permission.READ_PHONE_STATE)

    fun collectDeviceInfo(): DeviceInfo {
        val preferredDeviceInfo = preferencesManager.getDeviceInfo()
        if (preferredDeviceInfo != null) {
            return preferredDeviceInfo
        }

        val deviceId = collectDeviceId()
        val deviceType = Build.MANUFACTURER + " " + Build.DEVICE + " " + Build.MODEL

        val deviceInfo = DeviceInfo()
                .deviceId(deviceId.first)
                .deviceIdType(deviceId.second)
                .deviceType(deviceType)
                .osName("android")
                .osVersion(Build.VERSION.RELEASE)

        preferencesManager.setDeviceInfo(deviceInfo)

        return deviceInfo
    }
}
