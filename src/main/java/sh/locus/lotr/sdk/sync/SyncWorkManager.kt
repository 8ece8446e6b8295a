/*
 * Uploads locally queued updates to the web service and keeps the upload cycle scheduled in the
 * background. runSync first drains queued location updates in batches through syncBulkUpdates,
 * then uploads queued files one at a time through uploadFile, deleting each record only after it
 * is handled. A single-permit semaphore in the companion object is shared by every instance, so
 * two syncs never run at once. scheduleSync enqueues a unique WorkManager job that replaces any
 * pending one, and syncObservable wraps runSync for reactive callers.
 */
package sh.locus.lotr.sdk.sync

import android.content.Context
import androidx.annotation.VisibleForTesting
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import io.reactivex.Observable
import java.io.File
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import javax.inject.Singleton
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import sh.locus.lotr.model.BulkUpdates
import sh.locus.lotr.model.FileUploadResponse
import sh.locus.lotr.model.LocationUpdateRequestWrapper
import sh.locus.lotr.sdk.JsonSerializer
import sh.locus.lotr.sdk.SdkStorage
import sh.locus.lotr.sdk.auth.AuthParams
import sh.locus.lotr.sdk.db.AsyncUpdate
import sh.locus.lotr.sdk.db.AsyncUpdateDao
import sh.locus.lotr.sdk.db.BulkUpdateTypeMapper
import sh.locus.lotr.sdk.exception.LotrSdkError
import sh.locus.lotr.sdk.exception.NetworkAuthDataMissingException
import sh.locus.lotr.sdk.location.Publishers
import sh.locus.lotr.sdk.logging.LotrSdkEventType
import sh.locus.lotr.sdk.logging.Logging
import sh.locus.lotr.sdk.network.WebService

@Singleton
class SyncWorkManager @Inject constructor(
    private val appContext: Context,
    private val preferencesManager: SdkStorage,
    private val asyncUpdateDao: AsyncUpdateDao,
    private val webService: WebService,
    private val publishers: Publishers,
    private val jsonParser: JsonSerializer
) {

    @VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
    fun runSync(clientId: String, userId: String): Boolean {
        // Waits up to 30 seconds for a sync already in progress; on timeout the sync is reported
        // as failed, which SyncWorker turns into a retry.
        if (!syncSemaphore.tryAcquire(30, TimeUnit.SECONDS)) return false

        // The permit is returned however the sync ends, or every later sync would time out
        // waiting for it.
        try {
            // Upload location updates
            try {
                // Each pass sends one batch; with 250 queued updates and batches of 100, passes
                // send 100, 100 and 50, and the short last batch ends the loop.
                while (!syncBulkUpdates(clientId, userId)) {
                    // Do a batch at a time until we've got them all
                }
            } catch (ex: SyncNetworkException) {
                // A failed batch ends the sync before any file upload is attempted; the finally
                // block still releases the permit.
                return false
            }


            // Upload file updates
            var atLeastOneFailed = false
            for (asyncUpdate in asyncUpdateDao.getFileUploads()) {
                // Any exception, including an unexpected update type, counts as a failure and
                // leaves the record queued for the next sync.
                val success = try {
                    uploadFile(asyncUpdate)
                } catch (e: Exception) {
                    false
                }
                if (success) {
                    asyncUpdateDao.deleteAll(listOf(asyncUpdate))
                } else {
                    atLeastOneFailed = true
                }
                Logging.log("Uploaded file ${asyncUpdate.entityId} - $success")
            }

            // True only if every queued file was handled; one failure makes the worker retry the
            // whole sync.
            return !atLeastOneFailed
        } finally {
            syncSemaphore.release()
        }
    }

    /**
     * Sync queued location updates for the specified user
     * The method will take a batch of BATCH_SIZE updates and send them
     * to the server if there's any waiting to be sent
     *
     * @return true if there are no more updates to sync for the user, or
     *         false if there may be more to do
     */
    @VisibleForTesting
    fun syncBulkUpdates(clientId: String, userId: String): Boolean {
        // The number of records returned is compared with BATCH_SIZE at the end to decide whether
        // more may remain.
        val updates = asyncUpdateDao.getNextBatch()
        if (updates.isEmpty()) return true

        val bulkUpdates = BulkUpdates().updates(updates.map {
            Thread.sleep(1)
            it.toBulkUpdate().also { bulkUpdate ->
                if (bulkUpdate.payload.contains("\u0000")) {
                    Logging.log("Removing null character from payload", LotrSdkEventType.WARNING)
                    bulkUpdate.payload = bulkUpdate.payload.replace("\u0000", "")
                }
            }
        })

        try {
            // A non-null value from blockingGet is treated as an error and thrown.
            webService.sendBulkUpdates(clientId, userId, bulkUpdates)
                .blockingGet()?.let { throw it }

            // Publish the latest uploaded location and store it
            updates.filter { it.type == BulkUpdateTypeMapper.TRACKING_DATA }
                .takeIf { it.isNotEmpty() }?.let { locationUpdates ->
                    val payload = jsonParser.objectMapper.readValue<LocationUpdateRequestWrapper>(
                        locationUpdates.last().payload,
                        LocationUpdateRequestWrapper::class.java
                    )
                    val lastLocation = payload.location

                    // Broadcast location update
                    publishers.locationUpdates.onNext(lastLocation)

                    preferencesManager.setLastUploadedLocation(lastLocation)
                }

            // Records are deleted only after the send and the publish step both succeed, so a
            // failure leaves the whole batch to be sent again.
            asyncUpdateDao.deleteAll(updates)
        } catch (e: Throwable) {
            Logging.log(e, "Failed to upload ${updates.size}")
            throw SyncNetworkException()
        }
        // A full batch of 100 returns false because more may be queued; 37 returns true.
        return updates.size < BATCH_SIZE
    }

    private fun uploadFile(asyncUpdate: AsyncUpdate): Boolean {
        // Only type 4 records are handled; any other type throws, and runSync counts that as a
        // failed upload.
        if (asyncUpdate.type == 4) { // File upload task
            val data = jsonParser.objectMapper.readValue<TaskFileUploadData>(
                asyncUpdate.payload,
                TaskFileUploadData::class.java
            )
            val image = File(data.filename)
            // A missing file cannot be retried, so the error is published, the record is deleted
            // and true is returned so the sync is not marked failed.
            if (!image.exists()) {
                val message = "File missing ${data.taskId} - ${data.filenameOnServer}"
                Logging.log(message, LotrSdkEventType.ERROR)
                publishers.errors.onNext(LotrSdkError(RuntimeException(message), LotrSdkError.Code.SYNC_ERROR))
                asyncUpdateDao.deleteAll(listOf(asyncUpdate))
                return true
            }

            val part = MultipartBody.Part.createFormData(
                "file", image.name, image.asRequestBody("image/*".toMediaTypeOrNull())
            )

            val fileUploadResponse = try {
                Logging.log("Uploading file ${asyncUpdate.entityId} ${data.filenameOnServer}")
                webService.uploadFile(data.clientId, data.taskId, data.filenameOnServer, part)
                    .blockingFirst()
            } catch (e: Exception) {
                publishers.errors.onNext(LotrSdkError(e, LotrSdkError.Code.SYNC_ERROR))
                Logging.log("Failed to upload file ${asyncUpdate.entityId} ${data.filenameOnServer}", LotrSdkEventType.ERROR)
                return false
            }
            // Any status other than SUCCESS leaves the record queued.
            return fileUploadResponse.status == FileUploadResponse.StatusEnum.SUCCESS
        } else {
            throw RuntimeException("Unexpected async update type")
        }
    }

    fun syncObservable(): Observable<Boolean> {
        // Context params are read when this method is called, so missing auth data throws here
        // rather than inside the Observable; ids[0] is the client id and ids[1] the user id.
        val contextParams = preferencesManager.getContextParams() ?: throw NetworkAuthDataMissingException()
        val ids = AuthParams.splitCombinedUserId(contextParams.combinedUserId)
        return Observable.fromCallable {
            runSync(ids[0], ids[1])
        }
    }

    fun scheduleSync(delaySeconds: Int = 120) {
        val builder = OneTimeWorkRequest.Builder(SyncWorker::class.java)
        // With a delay of zero or less, the work runs as soon as a network connection is
        // available.
        if (delaySeconds > 0) {
            builder.setInitialDelay(delaySeconds.toLong(), TimeUnit.SECONDS)
        }
        val syncWork = builder
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .build()
        // REPLACE cancels any pending sync job with the same name, so only the latest schedule
        // stays queued.
        WorkManager.getInstance(appContext)
            .beginUniqueWork(SYNC_WORK, ExistingWorkPolicy.REPLACE, syncWork)
            .enqueue()
    }

    companion object {
        private const val SYNC_WORK = "sh.locus.lotr.sdk.sync.SyncWork"
        private const val BATCH_SIZE = 100
        private val syncSemaphore = Semaphore(1)
    }

    class SyncNetworkException : Exception("Network error in SyncWork")
}
