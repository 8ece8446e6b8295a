/*
 * Stateless helpers used across the SDK: Android version checks, emulator detection, storage and
 * battery readings, permission checks, auth-error detection for Retrofit failures, SHA-256 hashing
 * and small RxJava threading helpers. Everything lives in the Helpers companion, so callers use
 * them without an instance. The only state is the lazily built list of required location
 * permissions, computed on first use and reused afterwards.
 */
package sh.locus.lotr.sdk

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.BatteryManager
import android.os.Build
import android.os.Environment
import android.os.Looper
import android.os.StatFs
import androidx.core.app.ActivityCompat
import io.reactivex.Completable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import retrofit2.HttpException
import sh.locus.lotr.model.BatteryStatus
import sh.locus.lotr.sdk.exception.MissingPermissionsException
import sh.locus.lotr.sdk.exception.NotAllowedOnMainThreadException
import java.io.UnsupportedEncodingException
import java.math.BigInteger
import java.nio.charset.Charset
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

class SdkUtils {

    companion object Helpers {

        /**
         * Fine location is always required, and background location is added on Android 10 and
         * later. The list is built once, so it follows the OS version seen at first access.
         */
        private val requiredPermissionsLazy: Lazy<Array<String>> = lazy {
            mutableListOf<String>().apply {
                add(Manifest.permission.ACCESS_FINE_LOCATION)

                if (isQOrLater()) {
                    add(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
                }
            }.toTypedArray()
        }

        private fun requiredPermissions() = requiredPermissionsLazy.value

        fun isOreoOrLater() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O

        fun isPieOrLater() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P

        fun isAtMostPie() = Build.VERSION.SDK_INT <= Build.VERSION_CODES.P

        fun isQOrLater() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q

        /**
         * True when any single build property matches a pattern seen on emulator images; each
         * check is a plain prefix, substring or equality test.
         */
        val isEmulator: Boolean
            get() = Build.FINGERPRINT.startsWith("generic")
                    || Build.FINGERPRINT.startsWith("unknown")
                    || Build.MODEL.contains("google_sdk")
                    || Build.MODEL.contains("Emulator")
                    || Build.MODEL.contains("Android SDK built for x86")
                    || Build.MANUFACTURER.contains("Genymotion")
                    || (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic"))
                    || "google_sdk" == Build.PRODUCT

        /**
         * The comparison is strictly greater. With timestamp 1000 and maxAge 500, the result turns
         * true at time 1501, not at 1500.
         */
        fun isExpired(timestamp: Long, maxAge: Long) =
                System.currentTimeMillis() - timestamp > maxAge

        // always returns bytes
        fun getAvailableStorageBytes(): Long {
            val path = Environment.getDataDirectory()
            val stat = StatFs(path.path)
            val blockSize = stat.blockSizeLong
            val availableBlocks = stat.availableBlocksLong

            // Gives the free bytes on the data partition; for example, 1000 available blocks of
            // 4096 bytes give 4,096,000.
            return availableBlocks * blockSize
        }

        fun getBatteryStatus(appContext: Context): BatteryStatus {
            // A null receiver registers nothing and only returns the last sticky battery
            // broadcast, or null. When it is null, the returned BatteryStatus keeps its default
            // values.
            val batteryStatus = appContext.registerReceiver(null,
                    IntentFilter(Intent.ACTION_BATTERY_CHANGED))

            return BatteryStatus().apply {
                if (batteryStatus != null) {
                    // Multiplying by 100 before dividing keeps precision in integer math: level 3
                    // of scale 4 gives 300 / 4 = 75, whereas 3 / 4 * 100 would give 0.
                    charge = 100 * batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) / batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1)
                    chargingStatus = getChargingStatus(batteryStatus)
                    timestamp = System.currentTimeMillis()
                    expectedLife = -1
                }
            }
        }

        fun getChargingStatus(batteryStatus: Intent): BatteryStatus.ChargingStatusEnum {
            val chargePlug = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1)
            // AC and USB plugs map directly. Any other plug value, wireless included, falls
            // through to the status extra, where charging or full gives CHARGING and anything else
            // gives NONE.
            return when {
                chargePlug == BatteryManager.BATTERY_PLUGGED_AC -> BatteryStatus.ChargingStatusEnum.PLUGGED_AC
                chargePlug == BatteryManager.BATTERY_PLUGGED_USB -> BatteryStatus.ChargingStatusEnum.PLUGGED_USB
                else -> {
                    val status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1)
                    val isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING
                            || status == BatteryManager.BATTERY_STATUS_FULL
                    if (isCharging) BatteryStatus.ChargingStatusEnum.CHARGING else BatteryStatus.ChargingStatusEnum.NONE
                }
            }
        }

        /**
         * Throws MissingPermissionsException listing every required permission that is not
         * granted, and returns normally when all are granted.
         */
        fun requirePermissions(appContext: Context) {
            val notGrantedPermissions = requiredPermissions()
                    .filter { !hasPermission(appContext, it) }

            if (notGrantedPermissions.isNotEmpty()) {
                throw MissingPermissionsException(notGrantedPermissions.toTypedArray())
            }
        }

        fun hasPermission(appContext: Context, permission: String): Boolean =
                ActivityCompat.checkSelfPermission(appContext, permission) == PackageManager.PERMISSION_GRANTED

        /**
         * Check if [throwable] is a [HttpException] with either HTTP_UNAUTHORIZED or HTTP_FORBIDDEN status code.
         *
         * @param throwable [Throwable]
         * @return `true` if the [throwable] represents the error state mentioned above, `false` otherwise
         */
        fun isAuthError(throwable: Throwable): Boolean {
            if (throwable !is HttpException) {
                return false
            }

            val message = throwable.message ?: return false

            // Retrofit builds the message as HTTP, code and reason separated by spaces, so "HTTP
            // 403 Forbidden" matches. The spaces around the pattern keep longer numbers such as
            // 4010 from matching.
            return Regex(" 40[13] ").containsMatchIn(message)
        }

        /**
         * Returns hex-encoded SHA-256 hash of given string.
         *
         * @param string [String] content
         * @return Encoded string.
         */
        fun sha256Hex(string: String): String {
            return try {
                val digest = MessageDigest.getInstance("SHA-256")
                val hash = digest.digest(string.toByteArray(Charset.forName("UTF-8")))
                // Signum 1 makes the hash a positive number, so the hex text has no minus sign;
                // %064x keeps its leading zeros.
                String.format("%064x", BigInteger(1, hash))
            } catch (e: NoSuchAlgorithmException) {
                // The checked exceptions are wrapped in RuntimeException, so callers need no
                // try/catch.
                throw RuntimeException(e)
            } catch (e: UnsupportedEncodingException) {
                throw RuntimeException(e)
            }
        }

        fun isMainThread(): Boolean = Looper.getMainLooper().thread === Thread.currentThread()

        fun assertNotMainThread() {
            if (isMainThread()) {
                throw NotAllowedOnMainThreadException()
            }
        }

        fun runOnIoThread(action: () -> Unit) {
            // Fire-and-forget: the action runs on the RxJava io scheduler and the subscription is
            // not kept, so the caller neither waits for it nor can cancel it.
            Completable.fromRunnable { action() }
                    .subscribeOn(Schedulers.io())
                    .subscribe()
        }

        fun disposeAll(vararg disposables: Disposable?) {
            // Null entries are skipped, so references that were never assigned can be passed as
            // they are.
            disposables.forEach { it?.dispose() }
        }
    }
}
