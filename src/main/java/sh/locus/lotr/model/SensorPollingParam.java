/*
 * Holds three GPS timing values. Each starts at a field default and keeps it until a chaining
 * method or a plain setter overwrites it.
 */
package sh.locus.lotr.model;

/** GPS polling intervals and wait time, in seconds. */
public class SensorPollingParam {
    /**
     * The defaults are 10, 60 and 30; the example's config replaces them with 1, 5 and 2.
     */
    private int quickGpsPollingInterval = 10;
    private int slowGpsPollingInterval = 60;
    /**
     * Nothing here checks that the quick interval is shorter than the slow one, or that any value
     * is positive.
     */
    private int gpsMaxWaitTime = 30;

    public SensorPollingParam quickGpsPollingInterval(int quickGpsPollingInterval) { this.quickGpsPollingInterval = quickGpsPollingInterval; return this; }
    public int getQuickGpsPollingInterval() { return quickGpsPollingInterval; }
    public void setQuickGpsPollingInterval(int quickGpsPollingInterval) { this.quickGpsPollingInterval = quickGpsPollingInterval; }

    public SensorPollingParam slowGpsPollingInterval(int slowGpsPollingInterval) { this.slowGpsPollingInterval = slowGpsPollingInterval; return this; }
    public int getSlowGpsPollingInterval() { return slowGpsPollingInterval; }
    public void setSlowGpsPollingInterval(int slowGpsPollingInterval) { this.slowGpsPollingInterval = slowGpsPollingInterval; }

    public SensorPollingParam gpsMaxWaitTime(int gpsMaxWaitTime) { this.gpsMaxWaitTime = gpsMaxWaitTime; return this; }
    public int getGpsMaxWaitTime() { return gpsMaxWaitTime; }
    public void setGpsMaxWaitTime(int gpsMaxWaitTime) { this.gpsMaxWaitTime = gpsMaxWaitTime; }
}
