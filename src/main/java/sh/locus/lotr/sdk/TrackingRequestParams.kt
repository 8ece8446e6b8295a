/*
 * Carries the notification channel id, channel name and title string resource for the tracking
 * foreground service. It implements Parcelable so it can be written to and restored from a Parcel.
 * Instances come only from the Builder, whose build fills any unset value with a default.
 */
package sh.locus.lotr.sdk

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.StringRes

/**
 * Defines the foreground service notification channel and title.
 *
 * @param notificationChannelId Notification channel id
 * @param notificationChannelName Notification channel display name
 * @param notificationTitleResId Notification title string resource id
 */
class TrackingRequestParams private constructor(val notificationChannelId: String, val notificationChannelName: String, @StringRes val notificationTitleResId: Int) : Parcelable {

    /**
     * Reads in the same order writeToParcel writes: id, name, then title resource. A null string
     * is read back as empty.
     */
    private constructor(parcel: Parcel) : this(
            parcel.readString().orEmpty(),
            parcel.readString().orEmpty(),
            parcel.readInt()
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(notificationChannelId)
        parcel.writeString(notificationChannelName)
        parcel.writeInt(notificationTitleResId)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * The companion named CREATOR is what the Parcelable contract looks up to recreate instances
     * and arrays.
     */
    companion object CREATOR : Parcelable.Creator<TrackingRequestParams> {
        override fun createFromParcel(parcel: Parcel): TrackingRequestParams {
            return TrackingRequestParams(parcel)
        }

        override fun newArray(size: Int): Array<TrackingRequestParams?> {
            return arrayOfNulls(size)
        }
    }

    /**
     * Builds [TrackingRequestParams], using default values for anything that is not set.
     */
    class Builder {
        private var channelId: String? = null
        private var channelName: String? = null

        @StringRes
        private var titleResId: Int? = null

        fun setNotificationChannelId(notificationChannelId: String?): Builder {
            channelId = notificationChannelId
            return this
        }

        fun setNotificationChannelName(notificationChannelName: String?): Builder {
            channelName = notificationChannelName
            return this
        }

        fun setNotificationTitleText(@StringRes notificationTitleText: Int?): Builder {
            titleResId = notificationTitleText
            return this
        }

        fun build(): TrackingRequestParams {
            // Each null setting falls back to a default, so passing null to a setter restores it;
            // for example, an unset channel id becomes "LocusTracking".
            val id = channelId ?: "LocusTracking"
            val name = channelName ?: "LocusTracking Channel"
            val resId = titleResId ?: R.string.title_tracking_notification

            return TrackingRequestParams(id, name, resId)
        }
    }
}
