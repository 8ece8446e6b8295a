/*
 * Collects task, visit, tour and line-item updates in memory, stores them as AsyncUpdate rows,
 * then tries an immediate sync. Each add method builds a URL through ApiUrls, serializes a request
 * with jsonParser, appends a row to pendingUpdates and returns this so calls can be chained.
 * commit writes the list on an IO thread and then calls syncOrScheduleWork, which falls back to
 * scheduled work when the sync does not succeed.
 */
package sh.locus.lotr.sdk.db

import java.util.Date
import sh.locus.lotr.model.TaskStatusRequest
import sh.locus.lotr.model.UpdateTransactionEndRequest
import sh.locus.lotr.model.User
import sh.locus.lotr.model.VisitStatusRequest
import sh.locus.lotr.sdk.ApiUrls
import sh.locus.lotr.sdk.AsyncUpdatesManager
import sh.locus.lotr.sdk.JsonSerializer
import sh.locus.lotr.sdk.LineItemTransactionParams
import sh.locus.lotr.sdk.SdkUtils
import sh.locus.lotr.sdk.TaskStatusUpdateParams
import sh.locus.lotr.sdk.TourStatusUpdateParams
import sh.locus.lotr.sdk.VisitStatusUpdateParams
import sh.locus.lotr.sdk.exception.NetworkAuthDataMissingException
import sh.locus.lotr.sdk.logging.LotrSdkEventType
import sh.locus.lotr.sdk.logging.Logging
import sh.locus.lotr.sdk.sync.SyncWorkManager

class AsyncUpdatesManagerImpl internal constructor(private val asyncUpdateDao: AsyncUpdateDao, private val syncWorkManager: SyncWorkManager, private val jsonParser: JsonSerializer, private val user: User) : AsyncUpdatesManager {
    /**
     * Filled by the add methods and read by commit; rows reach the database only when commit runs.
     */
    private val pendingUpdates = ArrayList<AsyncUpdate>()

    private fun syncOrScheduleWork() {
        try {
            // blockingFirst holds the IO thread until syncObservable emits its first value; false
            // means the sync did not complete.
            val syncStatus = syncWorkManager.syncObservable().blockingFirst()
            if (!syncStatus) {
                Logging.logger.log("Failed to sync after inserting status updates, scheduling work")
                // A failed sync is retried through scheduleSync with an argument of 30, while
                // missing auth data uses its default. Any other exception propagates out of the IO
                // block.
                syncWorkManager.scheduleSync(30)
            }
        } catch (nae: NetworkAuthDataMissingException) {
            Logging.logger.log("NetworkAuthDataMissingException after inserting status updates, scheduling work", LotrSdkEventType.WARNING)
            syncWorkManager.scheduleSync()
        }
    }

    override fun addVisitStatusUpdate(visitStatusUpdateParams: VisitStatusUpdateParams): AsyncUpdatesManager {
        val url = ApiUrls.visitStatusUrl(user.clientId, visitStatusUpdateParams.taskId, visitStatusUpdateParams.visitId)
        // Trigger time and payload are fixed when the update is added, not when commit runs; null
        // checklist values are sent as an empty map.
        val updateRequest = VisitStatusRequest()
                .checklistValues(visitStatusUpdateParams.checklistValues ?: emptyMap())
                .status(visitStatusUpdateParams.status)
                .triggerTime(Date())
        val payload = jsonParser.toJson(updateRequest)
        // Keyed by task, so every update for one task shares the same entityId.
        pendingUpdates.add(AsyncUpdate(BulkUpdateTypeMapper.VISIT_STATUS, url, AsyncUpdateDao.compositeKey(user.clientId, visitStatusUpdateParams.taskId), payload))
        return this
    }

    override fun addVisitTransactionEndUpdate(taskId: String, visitId: String): AsyncUpdatesManager {
        val url = ApiUrls.transactionEndUrl(user.clientId, taskId, visitId)
        val updateRequest = UpdateTransactionEndRequest().triggerTime(Date())
        val payload = jsonParser.toJson(updateRequest)
        pendingUpdates.add(AsyncUpdate(BulkUpdateTypeMapper.TRANSACTION_END, url, AsyncUpdateDao.compositeKey(user.clientId, taskId), payload))
        return this
    }

    override fun addTaskStatusUpdate(taskStatusUpdateParams: TaskStatusUpdateParams): AsyncUpdatesManager {
        val url = ApiUrls.taskStatusUrl(user.clientId, taskStatusUpdateParams.taskId)
        val updateRequest = TaskStatusRequest()
                .checklistValues(taskStatusUpdateParams.checklistValues ?: emptyMap())
                .status(taskStatusUpdateParams.status)
                .triggerTime(Date())
        val payload = jsonParser.toJson(updateRequest)
        pendingUpdates.add(AsyncUpdate(BulkUpdateTypeMapper.TASK_STATUS, url, AsyncUpdateDao.compositeKey(user.clientId, taskStatusUpdateParams.taskId), payload))
        return this
    }

    override fun addLineItemTransaction(lineItemTransactionParams: LineItemTransactionParams): AsyncUpdatesManager {
        val url = ApiUrls.lineItemTransactionUrl(user.clientId, lineItemTransactionParams.taskId, lineItemTransactionParams.visitId)
        // The caller's request object is serialized as it is, with no trigger time added here.
        val payload = jsonParser.toJson(lineItemTransactionParams.updateLineItemTransactionRequest)
        pendingUpdates.add(AsyncUpdate(BulkUpdateTypeMapper.LINE_ITEM_TRANSACTION, url, AsyncUpdateDao.compositeKey(user.clientId, lineItemTransactionParams.taskId), payload))
        return this
    }

    override fun addTourStatusUpdate(tourStatusUpdateParams: TourStatusUpdateParams): AsyncUpdatesManager {
        val url = ApiUrls.tourVisitStatusUrl(user.clientId, tourStatusUpdateParams.tourId, tourStatusUpdateParams.visitId)
        val updateRequest = VisitStatusRequest()
                .status(tourStatusUpdateParams.status)
                .checklistValues(tourStatusUpdateParams.checklistValues ?: emptyMap())
                .triggerTime(Date())
        val payload = jsonParser.toJson(updateRequest)
        // Tour updates carry no task, so the entityId is clientId/userId, in the same shape
        // compositeKey produces.
        pendingUpdates.add(AsyncUpdate(BulkUpdateTypeMapper.TOUR_VISIT_STATUS, url, "${user.clientId}/${user.userId}", payload))
        return this
    }

    override fun commit() {
        // Both steps run off the caller's thread, so commit returns before any rows are stored.
        // The insert finishes before the sync starts.
        SdkUtils.runOnIoThread {
            asyncUpdateDao.insertAll(pendingUpdates)
            syncOrScheduleWork()
        }
    }
}
