/*
 * Names a task by client ID and task ID; the example builds one to tag a file upload and to count
 * pending updates.
 */
package sh.locus.lotr.model;

/** A task identified by client and task ID. */
public class Task {
    /**
     * Both IDs are null until set; no check here requires them.
     */
    private String clientId;
    private String taskId;

    public Task clientId(String clientId) { this.clientId = clientId; return this; }
    public String getClientId() { return clientId; }
    public void setClientId(String clientId) { this.clientId = clientId; }

    public Task taskId(String taskId) { this.taskId = taskId; return this; }
    public String getTaskId() { return taskId; }
    public void setTaskId(String taskId) { this.taskId = taskId; }
}
