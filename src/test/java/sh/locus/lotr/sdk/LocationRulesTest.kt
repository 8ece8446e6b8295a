package sh.locus.lotr.sdk

import android.os.Parcel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import sh.locus.lotr.model.Location
import sh.locus.lotr.sdk.location.LocationSubscriberService

class LocationRulesTest : SdkTestBase() {
    @Test
    fun filterKeepsFirstMoreAccurateMovedOrDueFixes() {
        server.setConfig(CLIENT, CONFIG.replace("\"minTimeGap\":0", "\"minTimeGap\":10").replace("\"GOOGLE\"", "\"GOOGLE\",\"cleanLocations\":true"))
        assertNull(initialize())
        val subscriber = Robolectric.buildService(LocationSubscriberService::class.java).create().get().googleSubscriber.get()
        subscriber.start()
        listening(subscriber)
        val published = sdk.publishers.locations.test()
        val now = System.currentTimeMillis()
        val t0 = now - 120_000
        fun push(lat: Double, accuracy: Double, time: Long) = subscriber.locationUpdates.onNext(Location().lat(lat).lng(13.0).accuracy(accuracy).timestamp(time))
        push(52.0, 20.0, t0)
        push(52.0, 10.0, t0 + 2_000) // more accurate, inside minTimeGap
        push(52.01, 10.0, t0 + 5_000) // moved but inside minTimeGap
        push(52.001, 10.0, t0 + 20_000) // moved 111 m
        push(52.001, 10.0, t0 + 30_000) // neither moved nor maxTimeGap
        push(52.001, 10.0, t0 + 81_000) // maxTimeGap
        push(52.002, 5.0, now + 3_600_000) // future
        push(52.003, 1.0, now - 600_000) // older than 5 minutes
        waitFor { sdk.preferencesManager.getLastKnownLocation()?.accuracy == 1.0 }
        published.assertValueCount(5)
        assertEquals(listOf(t0, t0 + 2_000, t0 + 20_000, t0 + 81_000), published.values().take(4).map { it.timestamp })
        assertTrue(published.values()[4].timestamp <= System.currentTimeMillis())
        assertEquals(5, count())
    }

    @Test
    fun trackingParamsDefaultAndSurviveParcel() {
        val d = TrackingRequestParams.Builder().build()
        assertEquals(listOf("LocusTracking", "LocusTracking Channel", R.string.title_tracking_notification), listOf(d.notificationChannelId, d.notificationChannelName, d.notificationTitleResId))
        val parcel = Parcel.obtain()
        TrackingRequestParams.Builder().setNotificationChannelId("c").setNotificationChannelName("n").setNotificationTitleText(7).build().writeToParcel(parcel, 0)
        parcel.setDataPosition(0)
        val r = TrackingRequestParams.createFromParcel(parcel)
        assertEquals(listOf("c", "n", 7), listOf(r.notificationChannelId, r.notificationChannelName, r.notificationTitleResId))
    }
}
