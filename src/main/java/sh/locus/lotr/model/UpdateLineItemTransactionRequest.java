/*
 * Holds one line item change: its ID, status, quantity and trigger time, each null until set
 * through its chaining method.
 */
package sh.locus.lotr.model;

import java.util.Date;

/** Request to update a line item in a transaction. */
public class UpdateLineItemTransactionRequest {
    private String lineItemId;
    /**
     * A free String, unlike the enum statuses of the task and visit requests.
     */
    private String status;
    /**
     * A boxed Integer, so an unset quantity reads as null rather than 0.
     */
    private Integer quantity;
    private Date triggerTime;

    public UpdateLineItemTransactionRequest lineItemId(String lineItemId) { this.lineItemId = lineItemId; return this; }
    public String getLineItemId() { return lineItemId; }

    public UpdateLineItemTransactionRequest status(String status) { this.status = status; return this; }
    public String getStatus() { return status; }

    public UpdateLineItemTransactionRequest quantity(Integer quantity) { this.quantity = quantity; return this; }
    public Integer getQuantity() { return quantity; }

    public UpdateLineItemTransactionRequest triggerTime(Date triggerTime) { this.triggerTime = triggerTime; return this; }
    public Date getTriggerTime() { return triggerTime; }
}
