/*
 * Holds a user's client ID, user ID and status, each settable through a chaining method or a plain
 * setter.
 */
package sh.locus.lotr.model;

/** A user identified by client and user ID, with a status. */
public class User {
    private String clientId;
    private String userId;
    /**
     * A UserStatus wrapper rather than the enum itself, so reading the value takes two getters,
     * and either step can be null.
     */
    private UserStatus status;

    public User clientId(String clientId) { this.clientId = clientId; return this; }
    public String getClientId() { return clientId; }
    public void setClientId(String clientId) { this.clientId = clientId; }

    public User userId(String userId) { this.userId = userId; return this; }
    public String getUserId() { return userId; }
    public void setUserId(String userId) { this.userId = userId; }

    public User status(UserStatus status) { this.status = status; return this; }
    public UserStatus getStatus() { return status; }
    public void setStatus(UserStatus status) { this.status = status; }
}
