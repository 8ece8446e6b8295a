/*
 * Holds one location fix as plain values and converts it to a readable multi-line text dump and to
 * an Android Location, or builds it from the model Location.
 */
package sh.locus.lotr.sdk

import android.location.Location
import java.util.Date

data class LocusLocation(
    val latitude: Double,
    val longitude: Double,
    val accuracy: Double,
    val provider :String,
    val timestamp: Long,
    val speed: Float,
    val direction: Float,
    val gpsEnabled: Boolean
) {
    /**
     * Puts each field on its own line, and Date treats timestamp as epoch milliseconds so it
     * prints as a date; longitude is labelled lng.
     */
    fun toIndentedString(): String {
        return "latitude: $latitude\n" +
                "lng: $longitude\n" +
                "accuracy: $accuracy\n" +
                "provider: $provider\n" +
                "timestamp: ${Date(timestamp)}\n" +
                "speed: $speed\n" +
                "direction: $direction\n" +
                "gpsEnabled: $gpsEnabled"
    }

    /**
     * The provider string becomes the Android provider and direction becomes bearing, while
     * gpsEnabled has no counterpart and is dropped.
     */
    fun toAndroidLocation(): Location {
        return Location(provider).apply {
            this.latitude = this@LocusLocation.latitude
            this.longitude = this@LocusLocation.longitude
            // Android stores accuracy as a Float, so the Double is narrowed.
            this.accuracy = this@LocusLocation.accuracy.toFloat()
            this.time = this@LocusLocation.timestamp
            this.speed = this@LocusLocation.speed
            this.bearing = this@LocusLocation.direction
        }
    }

    companion object {
        /**
         * Fields are copied by position, so the order must match the constructor, because lat, lng
         * and accuracy are all Doubles and a swap would still compile.
         */
        fun fromLocation(location: sh.locus.lotr.model.Location): LocusLocation {
            return LocusLocation(
                location.lat,
                location.lng,
                location.accuracy,
                location.provider,
                location.timestamp,
                location.speed,
                location.direction,
                location.gpsEnabled
            )
        }
    }
}
