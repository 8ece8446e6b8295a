/*
 * Turns one row of a locally stored location or app-settings record into ContentValues for a
 * pending sync entry. Each method reads the cursor's current row by column name, builds the
 * matching request model, serializes it with the shared AppModule.objectMapper, and pairs that
 * JSON with a target URL, an entry type and a creation time. The cursor must already be positioned
 * on a row, and neither method moves or closes it.
 */
package sh.locus.lotr.sdk.db

import android.content.ContentValues
import android.database.Cursor

import java.util.Date

import sh.locus.lotr.model.AppSettingsLogRequest
import sh.locus.lotr.model.BatteryStatus
import sh.locus.lotr.model.Location
import sh.locus.lotr.model.LocationUpdateRequestWrapper
import sh.locus.lotr.sdk.ApiUrls
import sh.locus.lotr.sdk.di.AppModule

class SyncEntryMapper {

    companion object {

        /**
         * Maps the text stored in the chargingStatus column to the enum. A stored value not listed
         * here, or a NULL column, looks up to null, and the mapper's NON_NULL rule then leaves
         * chargingStatus out of the payload.
         */
        val chargingStatusMap = mapOf(
                "PLUGGED_USB" to BatteryStatus.ChargingStatusEnum.PLUGGED_USB,
                "PLUGGED_AC" to BatteryStatus.ChargingStatusEnum.PLUGGED_AC,
                "CHARGING" to BatteryStatus.ChargingStatusEnum.CHARGING,
                "NONE" to BatteryStatus.ChargingStatusEnum.NONE,
                "UNAVAILABLE" to BatteryStatus.ChargingStatusEnum.UNAVAILABLE
        )

        // Builds a sync entry (type 5) holding a location update read from the cursor row
        fun toLocationValues(cursor: Cursor, clientId: String, userId: String): ContentValues {
            // Columns are looked up by name on every call, and getColumnIndex gives -1 for a name
            // the query did not select, so the cursor must include every column read below.
            val latitude = cursor.getDouble(cursor.getColumnIndex("latitude"))
            val longitude = cursor.getDouble(cursor.getColumnIndex("longitude"))
            val accuracy = cursor.getDouble(cursor.getColumnIndex("accuracy"))
            val provider = cursor.getString(cursor.getColumnIndex("provider"))
            val timestamp = cursor.getLong(cursor.getColumnIndex("locationTimestamp"))
            val speed = cursor.getFloat(cursor.getColumnIndex("speed"))
            val direction = cursor.getFloat(cursor.getColumnIndex("direction"))
            // SQLite has no boolean type, so any nonzero stored integer counts as true: 1 or 2
            // give true, and only 0 gives false.
            val isGpsEnabled = cursor.getInt(cursor.getColumnIndex("gpsEnabled")) != 0
            val charge = cursor.getInt(cursor.getColumnIndex("charge"))
            val expectedLife = cursor.getInt(cursor.getColumnIndex("expectedLife"))
            val chargingStatus = chargingStatusMap[cursor.getString(cursor.getColumnIndex("chargingStatus"))]
            val batteryTimestamp = cursor.getLong(cursor.getColumnIndex("batteryTimestamp"))

            val request = LocationUpdateRequestWrapper()
                    .location(
                            Location()
                                    .lat(latitude)
                                    .lng(longitude)
                                    .accuracy(accuracy)
                                    .provider(provider)
                                    .timestamp(timestamp)
                                    .speed(speed)
                                    .direction(direction)
                                    .gpsEnabled(isGpsEnabled)
                    )
                    .batteryStatus(
                            BatteryStatus()
                                    .charge(charge)
                                    .expectedLife(expectedLife)
                                    .chargingStatus(chargingStatus)
                                    .timestamp(batteryTimestamp)
                    )

            val locationUrl = ApiUrls.locationUrl(clientId, userId)

            val cv = ContentValues()
            // The keys type, url, payload and createdOn must match the sync table's column names
            // for this row to insert.
            cv.put("type", BulkUpdateTypeMapper.TRACKING_DATA)
            cv.put("url", locationUrl)
            cv.put("payload", AppModule.objectMapper.writeValueAsString(request))
            // The entry is timestamped with the battery reading's time, not the location's own
            // locationTimestamp.
            cv.put("createdOn", batteryTimestamp)

            return cv
        }

        // Builds a sync entry (type 6) holding an app settings log read from the cursor row
        fun toSettingsValues(cursor: Cursor, clientId: String, userId: String): ContentValues {
            val createdOn = cursor.getLong(cursor.getColumnIndex("createdOn"))
            val versionCode = cursor.getInt(cursor.getColumnIndex("versionCode"))
            val locationMode = cursor.getString(cursor.getColumnIndex("locationMode"))
            // Stored as an integer flag, so any nonzero value means mobile data was on.
            val mobileDataEnabled = cursor.getInt(cursor.getColumnIndex("mobileDataEnabled")) != 0
            val unsentCount = cursor.getInt(cursor.getColumnIndex("unsentMessageCount"))
            val lastLocationTime = cursor.getLong(cursor.getColumnIndex("lastKnownLocationTime"))
            val settingsJson = cursor.getString(cursor.getColumnIndex("settingsJson"))

            // createdOn and lastKnownLocationTime are epoch milliseconds wrapped in Date. With
            // WRITE_DATES_AS_TIMESTAMPS off, the mapper writes them as ISO-8601 text, so a stored
            // 0 appears as the Unix epoch instant rather than being omitted.
            val request = AppSettingsLogRequest()
                    .createdOn(Date(createdOn))
                    .appVersion(versionCode)
                    .locationMode(locationMode)
                    .mobileData(mobileDataEnabled)
                    .unsentCount(unsentCount)
                    .locationLastCapturedOn(Date(lastLocationTime))
                    .settings(settingsJson)

            val settingsUrl = ApiUrls.appSettingsLogUrl(clientId, userId)

            val cv = ContentValues()
            cv.put("type", BulkUpdateTypeMapper.APP_SETTINGS_LOG)
            cv.put("url", settingsUrl)
            cv.put("payload", AppModule.objectMapper.writeValueAsString(request))
            // The row keeps the raw millisecond value, while the payload carries the same instant
            // as a Date.
            cv.put("createdOn", createdOn)

            return cv
        }
    }
}
