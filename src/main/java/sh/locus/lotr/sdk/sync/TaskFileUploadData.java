/*
 * Plain data holder for a task file upload, made of client id, task id, server-side file name and
 * local file name. @Keep asks the code shrinker to retain the class, and the no-argument
 * constructor plus setters allow it to be filled property by property.
 */
package sh.locus.lotr.sdk.sync;

import androidx.annotation.Keep;

@Keep
public class TaskFileUploadData {

    private String clientId;
    private String taskId;
    private String filenameOnServer;
    private String filename;

    public TaskFileUploadData() { }

    /**
     * All four parameters are Strings, so swapping their order still compiles; keep callers in
     * clientId, taskId, filenameOnServer, filename order.
     */
    public TaskFileUploadData(String clientId, String taskId, String filenameOnServer, String filename) {
        this.clientId = clientId;
        this.taskId = taskId;
        this.filenameOnServer = filenameOnServer;
        this.filename = filename;
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public String getFilenameOnServer() {
        return filenameOnServer;
    }

    public void setFilenameOnServer(String filenameOnServer) {
        this.filenameOnServer = filenameOnServer;
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }
}
