/*
 * Runs as a WorkManager job: it injects its dependencies, syncs for the stored user, asks
 * WorkManager to retry on failure, and otherwise schedules the next sync, so syncs chain until no
 * user is stored.
 */
package sh.locus.lotr.sdk.sync

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import javax.inject.Inject
import sh.locus.lotr.sdk.LotrSdkManagerImpl
import sh.locus.lotr.sdk.SdkStorage
import sh.locus.lotr.sdk.logging.Logging

class SyncWorker(context: Context, params: WorkerParameters) : Worker(context, params) {

    @Inject
    lateinit var syncWorkManager: SyncWorkManager

    @Inject
    lateinit var preferencesManager: SdkStorage

    override fun doWork(): Result {
        // Injection must run first because both lateinit fields are read below.
        LotrSdkManagerImpl.getOrCreate(applicationContext).sdkComponent.inject(this)
        // With no stored user, the job ends successfully and schedules nothing further.
        val user = preferencesManager.getUser() ?: return Result.success()
        if (!syncWorkManager.runSync(user.clientId, user.userId)) {
            Logging.log("Sync failed, will retry")
            return Result.retry()
        }
        syncWorkManager.scheduleSync()
        return Result.success()
    }
}
