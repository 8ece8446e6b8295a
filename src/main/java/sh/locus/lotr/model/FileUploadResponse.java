/*
 * Holds an upload result whose status is SUCCESS, FAILURE or, when never set, null.
 */
package sh.locus.lotr.model;

/** Result of a file upload. */
public class FileUploadResponse {
    public enum StatusEnum { SUCCESS, FAILURE }

    private StatusEnum status;

    public FileUploadResponse status(StatusEnum status) { this.status = status; return this; }
    public StatusEnum getStatus() { return status; }
}
