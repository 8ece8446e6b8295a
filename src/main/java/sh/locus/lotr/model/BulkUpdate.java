/*
 * Holds one queued update as a type, a target URL, a payload string and two identifiers, written
 * through chaining methods.
 */
package sh.locus.lotr.model;

/** One queued update, with its URL and JSON payload. */
public class BulkUpdate {
    /**
     * One of the BulkUpdateType constants, or null if never set.
     */
    private BulkUpdateType updateType;
    private String url;
    private String payload;
    /**
     * id and messageId are independent fields; neither is derived from the other here.
     */
    private String id;
    private String messageId;

    public BulkUpdate updateType(BulkUpdateType updateType) { this.updateType = updateType; return this; }
    public BulkUpdateType getUpdateType() { return updateType; }

    public BulkUpdate url(String url) { this.url = url; return this; }
    public String getUrl() { return url; }

    public BulkUpdate payload(String payload) { this.payload = payload; return this; }
    public String getPayload() { return payload; }
    /**
     * payload is the only field with a plain setter, so it can be replaced in place on an existing
     * instance.
     */
    public void setPayload(String payload) { this.payload = payload; }

    public BulkUpdate id(String id) { this.id = id; return this; }
    public String getId() { return id; }

    public BulkUpdate messageId(String messageId) { this.messageId = messageId; return this; }
    public String getMessageId() { return messageId; }
}
