package sh.locus.lotr.sdk.location

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.os.IBinder
import androidx.core.app.NotificationCompat
import dagger.Lazy
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import javax.inject.Inject
import sh.locus.lotr.model.LocationProvider
import sh.locus.lotr.sdk.LotrSdkManagerImpl
import sh.locus.lotr.sdk.R
import sh.locus.lotr.sdk.SdkStorage
import sh.locus.lotr.sdk.SdkUtils
import sh.locus.lotr.sdk.TrackingRequestParams
import sh.locus.lotr.sdk.sync.SyncWorkManager

/**
 * Foreground service that runs the location subscriber the stored config names, and swaps it when
 * FallbackManager publishes another provider.
 */
class LocationSubscriberService : Service() {

    @Inject
    internal lateinit var googleSubscriber: Lazy<GoogleLocationSubscriber>

    @Inject
    lateinit var skyhookSubscriber: Lazy<SkyhookLocationSubscriber>

    @Inject
    lateinit var preferencesManager: SdkStorage

    @Inject
    lateinit var publishers: Publishers

    @Inject
    lateinit var syncWorkManager: SyncWorkManager

    @Inject
    lateinit var settingsLogger: SettingsLogger

    private var subscriber: LocationSubscriber? = null
    private var providerDisposable: Disposable? = null

    override fun onCreate() {
        super.onCreate()
        LotrSdkManagerImpl.getOrCreate(applicationContext).sdkComponent.inject(this)
        providerDisposable = publishers.providers
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ startSubscriber(it) }, ErrorConsumer)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val params = intent?.getParcelableExtra<TrackingRequestParams>("TRACKING_REQUEST_PARAMS")
                ?: TrackingRequestParams.Builder().build()
        startForeground(NOTIFICATION_ID, buildNotification(params))
        if (subscriber == null) {
            startSubscriber(preferencesManager.getClientAppConfig()?.locationSetting?.provider)
            SdkUtils.runOnIoThread { settingsLogger.logSettings() }
            syncWorkManager.scheduleSync()
        }
        return START_STICKY
    }

    private fun startSubscriber(provider: LocationProvider?) {
        subscriber?.stop()
        subscriber = if (provider == LocationProvider.SKYHOOK) skyhookSubscriber.get() else googleSubscriber.get()
        subscriber?.start()
    }

    private fun buildNotification(params: TrackingRequestParams): Notification {
        if (SdkUtils.isOreoOrLater()) {
            (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(
                    NotificationChannel(params.notificationChannelId, params.notificationChannelName, NotificationManager.IMPORTANCE_LOW))
        }
        return NotificationCompat.Builder(this, params.notificationChannelId)
                .setSmallIcon(R.drawable.ic_stat_tracking)
                .setContentTitle(getString(params.notificationTitleResId))
                .setOngoing(true)
                .build()
    }

    override fun onDestroy() {
        subscriber?.stop()
        subscriber = null
        providerDisposable?.dispose()
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        private const val NOTIFICATION_ID = 1001
    }
}
