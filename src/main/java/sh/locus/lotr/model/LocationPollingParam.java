/*
 * Holds four integer thresholds for user location polling, each settable by a chaining method or a
 * plain setter. Being primitives, unset fields read as 0. The example's config gives minTimeGap 0,
 * minChange 25 and maxTimeGap 60, and leaves leftDistance at 0.
 */
package sh.locus.lotr.model;

/** Thresholds for polling the user's location. */
public class LocationPollingParam {
    /**
     * No unit is fixed here, and no check ties minTimeGap to maxTimeGap.
     */
    private int minTimeGap;
    private int minChange;
    private int maxTimeGap;
    /**
     * Not present in the example config, so it keeps its default of 0 there.
     */
    private int leftDistance;

    public LocationPollingParam minTimeGap(int minTimeGap) { this.minTimeGap = minTimeGap; return this; }
    public int getMinTimeGap() { return minTimeGap; }
    public void setMinTimeGap(int minTimeGap) { this.minTimeGap = minTimeGap; }

    public LocationPollingParam minChange(int minChange) { this.minChange = minChange; return this; }
    public int getMinChange() { return minChange; }
    public void setMinChange(int minChange) { this.minChange = minChange; }

    public LocationPollingParam maxTimeGap(int maxTimeGap) { this.maxTimeGap = maxTimeGap; return this; }
    public int getMaxTimeGap() { return maxTimeGap; }
    public void setMaxTimeGap(int maxTimeGap) { this.maxTimeGap = maxTimeGap; }

    public LocationPollingParam leftDistance(int leftDistance) { this.leftDistance = leftDistance; return this; }
    public int getLeftDistance() { return leftDistance; }
    public void setLeftDistance(int leftDistance) { this.leftDistance = leftDistance; }
}
