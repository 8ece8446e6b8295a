/*
 * Pairs one Location with a BatteryStatus; the two are set independently through chaining methods,
 * and either may be null.
 */
package sh.locus.lotr.model;

/** A location update with the battery status at that time. */
public class LocationUpdateRequestWrapper {
    private Location location;
    private BatteryStatus batteryStatus;

    public LocationUpdateRequestWrapper location(Location location) { this.location = location; return this; }
    public Location getLocation() { return location; }

    public LocationUpdateRequestWrapper batteryStatus(BatteryStatus batteryStatus) { this.batteryStatus = batteryStatus; return this; }
    public BatteryStatus getBatteryStatus() { return batteryStatus; }
}
