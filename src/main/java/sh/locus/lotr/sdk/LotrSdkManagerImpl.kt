/*
 * Manages the SDK's session lifecycle. It authenticates against the web service, keeps the
 * returned config and user in SdkStorage, runs location tracking and queues async updates.
 * Dependencies are injected when the object is built. Calls then follow a set order: initialize or
 * setAuthenticated must first set the in-memory authenticated flag, because the tracking,
 * update-count and file-upload methods throw IllegalStateException until it is set. Tracking
 * connects three Rx streams from Publishers to the caller's listener and starts
 * LocationSubscriberService. Logout and clearAllData undo all of this: they stop tracking, reset
 * the flags and wipe stored preferences.
 */
package sh.locus.lotr.sdk

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import androidx.annotation.VisibleForTesting
import androidx.annotation.WorkerThread
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.BiFunction
import io.reactivex.schedulers.Schedulers
import javax.inject.Inject
import sh.locus.lotr.model.ClientAppConfig
import sh.locus.lotr.model.DeviceInfo
import sh.locus.lotr.model.Location
import sh.locus.lotr.model.LocationPollingParam
import sh.locus.lotr.model.LocationProvider
import sh.locus.lotr.model.LocationSetting
import sh.locus.lotr.model.SdkInitRequest
import sh.locus.lotr.model.SdkInitializationResponse
import sh.locus.lotr.model.SensorPollingParam
import sh.locus.lotr.model.SkyhookTilingSettings
import sh.locus.lotr.model.Task
import sh.locus.lotr.model.User
import sh.locus.lotr.model.UserStatus
import sh.locus.lotr.sdk.auth.AuthParams
import sh.locus.lotr.sdk.db.AsyncUpdate
import sh.locus.lotr.sdk.db.AsyncUpdateDao
import sh.locus.lotr.sdk.db.AsyncUpdatesManagerImpl
import sh.locus.lotr.sdk.di.DaggerSdkComponent
import sh.locus.lotr.sdk.di.SdkComponent
import sh.locus.lotr.sdk.exception.AppConfigMissingException
import sh.locus.lotr.sdk.exception.LotrSdkError
import sh.locus.lotr.sdk.exception.NetworkAuthDataMissingException
import sh.locus.lotr.sdk.location.LocationSubscriberService
import sh.locus.lotr.sdk.location.Publishers
import sh.locus.lotr.sdk.logging.Logging
import sh.locus.lotr.sdk.security.SdkModule
import sh.locus.lotr.sdk.network.ContextParams
import sh.locus.lotr.sdk.network.WebService
import sh.locus.lotr.sdk.sync.SyncWorkManager
import sh.locus.lotr.sdk.sync.TaskFileUploadData

/**
 * Default implementation of LotrSdkManager.
 */
@Suppress("TooManyFunctions")
class LotrSdkManagerImpl @VisibleForTesting constructor(
    private val appContext: Context
) : LotrSdkManager {

    /**
     * Built in a property initializer, so it already exists when the init block below calls
     * inject; the init block depends on this declaration order.
     */
    val sdkComponent: SdkComponent = DaggerSdkComponent.builder()
            .setContext(appContext)
            .setEncryptionManager(SdkModule(appContext))
            .build()
    /**
     * Held only in memory and starts false in every new instance, even when stored credentials
     * remain from an earlier session.
     */
    private var authenticated = false

    // Tracking internal state
    private var tracking: Boolean = false
    /**
     * Nullable so that stopTracking can drop the listener; the stream callbacks use safe calls, so
     * events that arrive after it is cleared are ignored.
     */
    private var trackingListener: TrackingListener? = null

    /**
     * Each of these three handles stays non-null after dispose, so startTracking and stopTracking
     * may dispose the same handle more than once.
     */
    private var locationDisposable: Disposable? = null
    private var locationErrorDisposable: Disposable? = null
    private var uploadDisposable: Disposable? = null

    @Inject
    internal lateinit var webService: WebService

    @Inject
    internal lateinit var preferencesManager: SdkStorage

    @Inject
    internal lateinit var publishers: Publishers

    @Inject
    internal lateinit var syncWorkManager: SyncWorkManager

    @Inject
    internal lateinit var asyncUpdateDao: AsyncUpdateDao

    @Inject
    internal lateinit var jsonParser: JsonSerializer

    companion object {
        private var instance: LotrSdkManagerImpl? = null

        /**
         * Only the first call builds an instance; later calls return it and ignore their own
         * context argument.
         */
        fun getOrCreate(context: Context): LotrSdkManagerImpl {
            return instance
                    ?: LotrSdkManagerImpl(context).also {
                        instance = it
                    }
        }
    }

    init {
        // Fills every lateinit field below; using any of them before this line would throw
        // UninitializedPropertyAccessException.
        sdkComponent.inject(this)
    }

    /**
     * Get current device info.
     */
    fun getDeviceInfo(): DeviceInfo {
        // Builds a new collector on each call, so every call gathers the device info again.
        return DeviceInfoCollector(appContext, preferencesManager).collectDeviceInfo()
    }

    /**
     * Marks the SDK as authenticated using the stored auth data and config.
     * The user is stored only if none is saved yet.
     */
    override fun setAuthenticated(user: User) {
        // Both checks run before anything is written, so a missing prerequisite leaves the stored
        // user and the flag unchanged.
        if (preferencesManager.getContextParams() == null) {
            throw NetworkAuthDataMissingException()
        }
        if (preferencesManager.getClientAppConfig() == null) {
            throw AppConfigMissingException()
        }
        // An already stored user wins over the argument, so a different user passed here is
        // silently ignored.
        if (preferencesManager.getUser() == null) {
            preferencesManager.setUser(user)
        }

        authenticated = true
    }

    override fun initialize(authParams: AuthParams, markUserAvailable: Boolean, lotrSdkReadyCallback: LotrSdkReadyCallback) {

        val deviceInfo = getDeviceInfo()

        // The context params are stored before the network call; the error handler's clearAll
        // removes them again if init fails.
        val contextParams = ContextParams(authParams.getAuthorization(), authParams.getCombinedUserId(), deviceInfo)
        preferencesManager.setContextParams(contextParams)

        val sdkInitObservable = this.fetchInitResponse(authParams.getClientId(), authParams.getUserId(), deviceInfo, markUserAvailable)

        // The response is stored on an IO thread and only the callback moves to the main thread.
        // applyInitResponse always returns true, so every successful emission reaches
        // onAuthenticated.
        sdkInitObservable.subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .map { this.applyInitResponse(it) }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ isSuccessful ->
                            if (isSuccessful) {
                                lotrSdkReadyCallback.onAuthenticated()
                            }
                        },
                        { throwable ->
                            // SDK Init failed for some reason.
                            preferencesManager.clearAll()
                            // preferencesManager.clearAll() has already run, so a failed init leaves
                            // no stored auth data, config or user.
                            val sdkError = if (SdkUtils.isAuthError(throwable)) {
                                // SdkUtils.isAuthError picks the code: auth failures map to
                                // BAD_AUTH and every other throwable maps to SERVER_ERROR, with
                                // the message taken from the throwable.
                                LotrSdkError("Initialization failed due to auth error",
                                        LotrSdkError.Code.BAD_AUTH, throwable)
                            } else {
                                LotrSdkError("Initialization failed - ${throwable.message}",
                                        LotrSdkError.Code.SERVER_ERROR, throwable)
                            }
                            lotrSdkReadyCallback.onError(sdkError)
                        })
    }

    override fun startTracking(listener: TrackingListener, params: TrackingRequestParams?) {

        // The authentication check runs first, so an unauthenticated call fails before the
        // permission check and before the listener is replaced.
        ensureAuthenticated()
        SdkUtils.requirePermissions(appContext)

        trackingListener = listener

        // Calling again while tracking drops the old subscriptions before new ones are made, so
        // each event reaches the listener once and not once per call.
        if (tracking) {
            SdkUtils.disposeAll(locationDisposable, locationErrorDisposable, uploadDisposable)
        }

        // start capture
        locationDisposable = publishers.locations
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        {
                            // Each location is saved before the listener hears of it, so
                            // getLastKnownLocation already returns that location while the
                            // callback runs.
                            preferencesManager.setLastKnownLocation(it)
                            trackingListener?.onLocationUpdated(LocusLocation.fromLocation(it))
                        },
                        {
                            // errors are rethrown
                            throw it
                        })

        // Location errors arrive as ordinary items on a separate stream and go to onLocationError.
        // Only a failure of the stream itself is rethrown.
        locationErrorDisposable = publishers.errors
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        { trackingListener?.onLocationError(it) },
                        { throw it })

        uploadDisposable = publishers.locationUpdates
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ trackingListener?.onLocationUploaded(LocusLocation.fromLocation(it)) }, { throw it })

        // The flag is set before the service starts, so getState reports TRACKING even if starting
        // the service then throws.
        tracking = true
        startLocationService(params)
    }

    override fun stopTracking() {
        // Stopping works when tracking never started: null handles are skipped and stopService on
        // a service that is not running is harmless.
        trackingListener = null
        locationDisposable?.dispose()
        locationErrorDisposable?.dispose()
        uploadDisposable?.dispose()
        tracking = false
        appContext.stopService(Intent(appContext, LocationSubscriberService::class.java))
    }

    override fun getLastKnownLocation(): LocusLocation? {
        val lastLocation: Location? = preferencesManager.getLastKnownLocation()
        return if (lastLocation == null) null else LocusLocation.fromLocation(lastLocation)
    }

    override fun getLastUploadedLocation(): LocusLocation? {
        val lastLocation: Location? = preferencesManager.getLastUploadedLocation()
        return if (lastLocation == null) null else LocusLocation.fromLocation(lastLocation)
    }

    /**
     * Authentication is checked first, so a tracking flag counts only for an authenticated
     * session; for example authenticated=true and tracking=false gives AUTHENTICATED.
     */
    override fun getState(): LocusLotrSdkState {
        return when {
            !authenticated -> LocusLotrSdkState.NOT_INITIALIZED
            tracking -> LocusLotrSdkState.TRACKING
            else -> LocusLotrSdkState.AUTHENTICATED
        }
    }

    override fun updateAuthParams(authParams: AuthParams) {
        ensureAuthenticated()

        // Only the auth key and combined user id change; the stored device info stays from the
        // last initialize.
        val contextParams = preferencesManager.getContextParams() ?: throw NetworkAuthDataMissingException()
        contextParams.combinedUserId = authParams.getCombinedUserId()
        contextParams.authKey = authParams.getAuthorization()

        preferencesManager.setContextParams(contextParams)
    }

    /**
     * Needs only a stored user, not the authenticated flag, so it works after a restart before
     * initialize has run again.
     */
    override fun beginAsyncUpdateInsertion(): AsyncUpdatesManager {
        val user = preferencesManager.getUser()
                ?: throw RuntimeException("Can't update without user")
        return AsyncUpdatesManagerImpl(asyncUpdateDao, syncWorkManager, jsonParser, user)
    }

    override fun addTaskFileUpload(task: Task, filenameOnServer: String, filename: String): String {
        ensureAuthenticated()
        // The insert is handed to SdkUtils.runOnIoThread, and the URL below is returned without
        // waiting for it, so the count queries may briefly not include the new record.
        SdkUtils.runOnIoThread {
            val fileUploadData = TaskFileUploadData(
                    task.clientId, task.taskId, filenameOnServer, filename)
            val serializedFileUploadData = jsonParser.toJson(fileUploadData)
            // The entity key is built from clientId and taskId with the same compositeKey call
            // that getAsyncUpdateCountByTask uses, so that per-task count includes this upload.
            val update = AsyncUpdate(
                    4,
                    "",
                    AsyncUpdateDao.compositeKey(task.clientId, task.taskId),
                    serializedFileUploadData)
            asyncUpdateDao.insertAll(listOf(update))
        }

        // return the file upload tag
        return ApiUrls.taskFileUrl(task, filenameOnServer)
    }

    @WorkerThread
    override fun getAsyncUpdateTotalCount(): Int {
        ensureAuthenticated()
        // Each of these counters blocks on the DAO, so SdkUtils.assertNotMainThread rejects calls
        // from the main thread.
        SdkUtils.assertNotMainThread()
        return asyncUpdateDao.countAll()
    }

    @WorkerThread
    override fun getAsyncUpdateCountByTask(task: Task): Int {
        ensureAuthenticated()
        SdkUtils.assertNotMainThread()
        val key = AsyncUpdateDao.compositeKey(task.clientId, task.taskId)
        return asyncUpdateDao.countByEntityId(key)
    }

    @WorkerThread
    override fun getTaskFileUploadTotalCount(): Int {
        ensureAuthenticated()
        SdkUtils.assertNotMainThread()
        return asyncUpdateDao.countFileUploads()
    }

    /**
     * Clear async updates, stop tracking and session then clear preferences.
     */
    override fun clearAllData() {
        // The clearing of queued updates is handed to SdkUtils.runOnIoThread, while tracking, the
        // flag and preferences are cleared right away on the calling thread.
        SdkUtils.runOnIoThread {
            clearAsyncUpdates()
        }
        stopTracking()
        authenticated = false
        preferencesManager.clearAll()
    }

    @SuppressLint("CheckResult")
    override fun reloadConfigs(params: TrackingRequestParams?) {

        // Checks stored credentials and a stored user but not the authenticated flag, so configs
        // can be reloaded before initialize in a new process.
        if (preferencesManager.getContextParams() == null) {
            throw NetworkAuthDataMissingException()
        }
        val deviceInfo: DeviceInfo = getDeviceInfo()
        val initRequest: SdkInitRequest = SdkInitRequest().deviceInfo(deviceInfo)

        val user = preferencesManager.getUser() ?: throw RuntimeException("User required to reload configs")

        val sdkInitReloadObservable: Observable<SdkInitializationResponse> =
                this.webService.initSdk(user.clientId, user.userId, initRequest)

        // A failed request is only logged, so the previously stored config stays in effect.
        sdkInitReloadObservable.subscribeOn(Schedulers.io()).observeOn(Schedulers.io())
                .map {
                    // A response without config falls back to a fresh config filled with defaults,
                    // the same as during initialize.
                    val config: ClientAppConfig = it.config ?: ClientAppConfig()
                    applyConfigDefaults(config)
                    preferencesManager.setClientAppConfig(config)
                    return@map true
                }
                .subscribe({ isSuccessful ->
                    if (isSuccessful && tracking) {
                        // restart location
                        appContext.stopService(Intent(appContext, LocationSubscriberService::class.java))
                        // The service is restarted only while tracking, by stopping it and then
                        // starting it again with the given params.
                        startLocationService(params)
                    }
                }, { Logging.logger.error(it, "SDK init failed for reloading configs") })
    }

    private fun fetchInitResponse(clientId: String, userId: String, deviceInfo: DeviceInfo, setAvailable: Boolean)
            : Observable<SdkInitializationResponse> {

        // Init webService call
        val initRequest: SdkInitRequest = SdkInitRequest().deviceInfo(deviceInfo)
        val observable: Observable<SdkInitializationResponse> = webService.initSdk(clientId, userId, initRequest)

        // With setAvailable false the init response is returned as is, and its embedded user is
        // used.
        if (!setAvailable) {
            return observable
        }

        // else, we need to set status available
        val availableStatus = UserStatus()
        availableStatus.status = UserStatus.StatusEnum.AVAILABLE

        val setAvailableObservable = webService.updateUserStatus(clientId, userId, availableStatus)

        // zip emits only when both requests have emitted, and if either one fails the whole stream
        // fails. The user returned by the status update replaces the one in the init response.
        return observable.zipWith<User, SdkInitializationResponse>(setAvailableObservable, BiFunction { t1, t2 ->
            t1.user = t2
            return@BiFunction t1
        })
    }

    /**
     * Saves the config first, then the user, and only then sets the authenticated flag, so a
     * stored-config failure leaves the SDK unauthenticated.
     */
    private fun applyInitResponse(sdkInitializationResponse: SdkInitializationResponse): Boolean {
        val config = sdkInitializationResponse.config ?: ClientAppConfig()
        applyConfigDefaults(config)
        preferencesManager.setClientAppConfig(config)
        val user = sdkInitializationResponse.user

        preferencesManager.setUser(user)
        authenticated = true
        Logging.logger.log("sdkInitResponse userId- ${user.userId} status- ${user.status?.status?.name}")
        return true
    }

    /**
     * Only null fields get a default, so values sent by the server are kept. For example, a config
     * without locationSetting gets a setting with provider GOOGLE and default tiling settings.
     */
    @Suppress("MagicNumber")
    private fun applyConfigDefaults(config: ClientAppConfig) {
        if (config.userLocationPollingParam == null) {
            config.userLocationPollingParam = withDefaultPolling(LocationPollingParam())
        }
        if (config.sensorPollingParam == null) {
            config.sensorPollingParam = SensorPollingParam()
        }
        if (config.locationSetting == null) {
            config.locationSetting = LocationSetting().apply { provider = LocationProvider.GOOGLE }
        }
        // This check is safe to run here because the block above guarantees locationSetting is not
        // null.
        if (config.locationSetting.skyhookTilingSettings == null) {
            config.locationSetting.skyhookTilingSettings = SkyhookTilingSettings()
        }
    }

    /**
     * Sets these values on a fresh polling param; it is used only when the server sent no location
     * polling param.
     */
    private fun withDefaultPolling(lp: LocationPollingParam): LocationPollingParam {
        return lp.leftDistance(Int.MAX_VALUE).maxTimeGap(60).minChange(100)
    }

    private fun startLocationService(trackingRequestParams: TrackingRequestParams?) {
        val intent = Intent(appContext, LocationSubscriberService::class.java)
        if (trackingRequestParams != null) {
            intent.putExtra("TRACKING_REQUEST_PARAMS", trackingRequestParams)
        }
        // From Android O onward a background app must use startForegroundService, and the service
        // then has to call startForeground soon after.
        if (SdkUtils.isOreoOrLater()) {
            appContext.startForegroundService(intent)
        } else {
            appContext.startService(intent)
        }
    }

    /**
     * Relies only on the in-memory flag, not on stored data.
     */
    private fun ensureAuthenticated() {
        if (!authenticated) {
            throw IllegalStateException("Not Authenticated")
        }
    }

    private fun syncBeforeLogout(markUserLoggedOut: Boolean, force: Boolean): Observable<Boolean> {
        // The sync observable is passed through either directly or through flatMap, so its boolean
        // drives every later decision in logout.
        val trackingObservable = syncWorkManager.syncObservable()
        if (!markUserLoggedOut) {
            // Without markUserLoggedOut the sync result is returned as is, and no user status is sent.
            return trackingObservable
        }
        return trackingObservable.flatMap {
            // BUSY_LOGGED_OUT is sent when sync succeeded, or when the caller accepts losing
            // failed updates. The stream then emits the sync result. A missing user errors the
            // stream instead.
            if (it || force) {
                // set BUSY_LOGGED_OUT status
                preferencesManager.getUser()?.let { user ->
                    val status = UserStatus()
                    status.status = UserStatus.StatusEnum.BUSY_LOGGED_OUT
                    webService
                            .updateUserStatus(user.clientId, user.userId, status)
                            .map { _ -> it }
                } ?: throw RuntimeException("Can't logout without user")
            } else {
                // A failed sync without force sends no status update, and logout then reports
                // failure unless force is set.
                Observable.just(false)
            }
        }
    }

    @SuppressLint("CheckResult")
    override fun forceSyncData() {
        // The result is dropped, and the empty error consumer keeps a failed sync from reaching
        // RxJava's global error handler.
        syncWorkManager.syncObservable()
                .subscribeOn(Schedulers.io())
                .subscribe({ }, { })
    }

    @SuppressLint("CheckResult")
    override fun logout(force: Boolean, markUserLoggedOut: Boolean, listener: LogoutStatusListener) {
        // With no stored credentials there is nothing to sync, so logout reports success at once
        // without clearing anything.
        if (preferencesManager.getContextParams() == null) {
            listener.onSuccess()
            return
        }
        // Example: with force=true and a failed sync, queued updates are cleared and success is
        // reported. With force=false, the same failure calls onFailure and keeps all data.
        syncBeforeLogout(markUserLoggedOut, force)
                .subscribeOn(Schedulers.io())
                .map {
                    // with the flag set, pending async updates are wiped when sync was not successful
                    if (force && !it) {
                        clearAsyncUpdates()
                    }
                    return@map it
                }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    // With force set, logout always reports success, even when
                    // the sync result was false.
                    val success = if (force) true else it
                    handleLogoutResult(success, listener)
                }, {
                    // On the error path the result is just the flag. Logout succeeds only when
                    // force is set, and the map step that clears pending updates
                    // is skipped.
                    handleLogoutResult(force, listener)
                })
    }

    private fun clearAsyncUpdates() {
        asyncUpdateDao.clearAll()
    }

    /**
     * Tracking stops before preferences are wiped, so a late location callback cannot store a
     * last-known location after the wipe.
     */
    private fun handleLogoutResult(success: Boolean, logoutCallback: LogoutStatusListener) {
        if (success) {
            stopTracking()
            authenticated = false
            preferencesManager.clearAll()
            logoutCallback.onSuccess()
        } else {
            logoutCallback.onFailure()
        }
    }
}
