/*
 * Holds a task status change with optional checklist values and a trigger time, set through
 * chaining methods.
 */
package sh.locus.lotr.model;

import java.util.Date;
import java.util.Map;

/** Request to change a task's status. */
public class TaskStatusRequest {
    /**
     * The example sends STARTED.
     */
    public enum StatusEnum { ACCEPTED, STARTED, COMPLETED, CANCELLED }

    private StatusEnum status;
    /**
     * The map and the trigger Date are stored by reference, not copied.
     */
    private Map<String, String> checklistValues;
    private Date triggerTime;

    public TaskStatusRequest status(StatusEnum status) { this.status = status; return this; }
    public StatusEnum getStatus() { return status; }

    public TaskStatusRequest checklistValues(Map<String, String> checklistValues) { this.checklistValues = checklistValues; return this; }
    public Map<String, String> getChecklistValues() { return checklistValues; }

    public TaskStatusRequest triggerTime(Date triggerTime) { this.triggerTime = triggerTime; return this; }
    public Date getTriggerTime() { return triggerTime; }
}
