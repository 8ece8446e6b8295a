/*
 * Wraps a two-value availability enum, AVAILABLE or BUSY_LOGGED_OUT, which stays null until set.
 */
package sh.locus.lotr.model;

/** Availability status of a user. */
public class UserStatus {
    public enum StatusEnum { AVAILABLE, BUSY_LOGGED_OUT }

    private StatusEnum status;

    public UserStatus status(StatusEnum status) { this.status = status; return this; }
    public StatusEnum getStatus() { return status; }
    public void setStatus(StatusEnum status) { this.status = status; }
}
