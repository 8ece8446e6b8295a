/*
 * Holds the client config and user returned on initialization; only user has a plain setter, so
 * config can be set only through its chaining method.
 */
package sh.locus.lotr.model;

/** Response to SDK initialization. */
public class SdkInitializationResponse {
    private ClientAppConfig config;
    private User user;

    public SdkInitializationResponse config(ClientAppConfig config) { this.config = config; return this; }
    public ClientAppConfig getConfig() { return config; }

    public SdkInitializationResponse user(User user) { this.user = user; return this; }
    public User getUser() { return user; }
    public void setUser(User user) { this.user = user; }
}
