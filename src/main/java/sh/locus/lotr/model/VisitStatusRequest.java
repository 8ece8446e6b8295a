/*
 * Holds a visit status change with optional checklist values and a trigger time, set through
 * chaining methods.
 */
package sh.locus.lotr.model;

import java.util.Date;
import java.util.Map;

/** Request to change a visit's status. */
public class VisitStatusRequest {
    /**
     * Starts from ARRIVED where the task enum starts from ACCEPTED; the example sends ARRIVED.
     */
    public enum StatusEnum { ARRIVED, STARTED, COMPLETED, CANCELLED }

    private StatusEnum status;
    /**
     * The example passes null here, which leaves the field null.
     */
    private Map<String, String> checklistValues;
    private Date triggerTime;

    public VisitStatusRequest status(StatusEnum status) { this.status = status; return this; }
    public StatusEnum getStatus() { return status; }

    public VisitStatusRequest checklistValues(Map<String, String> checklistValues) { this.checklistValues = checklistValues; return this; }
    public Map<String, String> getChecklistValues() { return checklistValues; }

    public VisitStatusRequest triggerTime(Date triggerTime) { this.triggerTime = triggerTime; return this; }
    public Date getTriggerTime() { return triggerTime; }
}
