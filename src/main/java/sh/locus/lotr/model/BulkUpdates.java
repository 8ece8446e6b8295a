/*
 * Wraps a list of BulkUpdate entries; the list is stored by reference, so the caller's later
 * changes to it show through.
 */
package sh.locus.lotr.model;

import java.util.List;

/** A batch of queued updates. */
public class BulkUpdates {
    private List<BulkUpdate> updates;

    public BulkUpdates updates(List<BulkUpdate> updates) { this.updates = updates; return this; }
    public List<BulkUpdate> getUpdates() { return updates; }
}
