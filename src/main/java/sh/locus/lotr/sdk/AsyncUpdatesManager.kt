/*
 * Declares a chainable collector of pending task, tour, visit and line-item updates, where each
 * add method returns an AsyncUpdatesManager for further calls before commit.
 */
package sh.locus.lotr.sdk

interface AsyncUpdatesManager {
    fun addTaskStatusUpdate(
        taskStatusUpdateParams: TaskStatusUpdateParams
    ): AsyncUpdatesManager

    fun addTourStatusUpdate(
        tourStatusUpdateParams: TourStatusUpdateParams
    ): AsyncUpdatesManager

    fun addVisitStatusUpdate(
        visitStatusUpdateParams: VisitStatusUpdateParams
    ): AsyncUpdatesManager

    fun addVisitTransactionEndUpdate(
        taskId: String,
        visitId: String
    ): AsyncUpdatesManager

    fun addLineItemTransaction(
        lineItemTransactionParams: LineItemTransactionParams
    ): AsyncUpdatesManager

    /**
     * Takes no arguments and returns nothing, so the outcome of the batch is not reported to the
     * caller.
     */
    fun commit()
}
