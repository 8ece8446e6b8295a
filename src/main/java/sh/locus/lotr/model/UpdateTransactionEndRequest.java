/*
 * Holds only the trigger time for ending a transaction; the Date is stored by reference.
 */
package sh.locus.lotr.model;

import java.util.Date;

/** Request to end a transaction. */
public class UpdateTransactionEndRequest {
    private Date triggerTime;

    public UpdateTransactionEndRequest triggerTime(Date triggerTime) { this.triggerTime = triggerTime; return this; }
    public Date getTriggerTime() { return triggerTime; }
}
