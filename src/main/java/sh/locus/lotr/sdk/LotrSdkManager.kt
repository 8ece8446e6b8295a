/*
 * Declares the SDK entry point, where initialize reports readiness or an error through
 * LotrSdkReadyCallback and startTracking delivers fixes to a TrackingListener. logout reports
 * through LogoutStatusListener, queued updates are built on the AsyncUpdatesManager from
 * beginAsyncUpdateInsertion, and getState exposes the current LocusLotrSdkState.
 */
package sh.locus.lotr.sdk

import sh.locus.lotr.model.Task
import sh.locus.lotr.model.User
import sh.locus.lotr.sdk.auth.AuthParams

interface LotrSdkManager {
    fun initialize(
        authParams: AuthParams,
        markUserAvailable: Boolean,
        lotrSdkReadyCallback: LotrSdkReadyCallback
    )

    fun updateAuthParams(authParams: AuthParams)

    fun setAuthenticated(user: User)

    fun reloadConfigs(params: TrackingRequestParams?)

    fun startTracking(
        listener: TrackingListener,
        params: TrackingRequestParams?
    )

    fun stopTracking()

    fun forceSyncData()

    fun clearAllData()

    fun logout(
        force: Boolean,
        markUserLoggedOut: Boolean,
        listener: LogoutStatusListener
    )

    fun getLastKnownLocation(): LocusLocation?

    fun getLastUploadedLocation(): LocusLocation?

    fun getState(): LocusLotrSdkState

    fun beginAsyncUpdateInsertion(): AsyncUpdatesManager

    /**
     * This and the count methods take a Task object, while the async update methods identify tasks
     * by id strings.
     */
    fun addTaskFileUpload(
        task: Task,
        filenameOnServer: String,
        filename: String
    ): String
    fun getAsyncUpdateTotalCount(): Int

    fun getAsyncUpdateCountByTask(task: Task): Int

    fun getTaskFileUploadTotalCount(): Int

}
