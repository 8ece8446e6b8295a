/*
 * Pairs an UpdateLineItemTransactionRequest with a task id and visit id for
 * addLineItemTransaction.
 */
package sh.locus.lotr.sdk

import sh.locus.lotr.model.UpdateLineItemTransactionRequest

data class LineItemTransactionParams(
    val taskId: String,
    val visitId: String,
    val updateLineItemTransactionRequest: UpdateLineItemTransactionRequest
)
