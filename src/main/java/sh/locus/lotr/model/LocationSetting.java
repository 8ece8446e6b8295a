/*
 * Holds the location provider choice along with a key, tiling settings and a cleaning flag. Each
 * can be written by a chaining method or a plain setter, and each is null until set.
 */
package sh.locus.lotr.model;

/** Location provider choice and its settings. */
public class LocationSetting {
    /**
     * GOOGLE or SKYHOOK, or null if the config gives none.
     */
    private LocationProvider provider;
    private String skyhookKey;
    /**
     * Null until set; the defaults in SkyhookTilingSettings apply only once such an object exists.
     */
    private SkyhookTilingSettings skyhookTilingSettings;
    /**
     * A boxed Boolean, so it can be true, false or unset.
     */
    private Boolean cleanLocations;

    public LocationSetting provider(LocationProvider provider) { this.provider = provider; return this; }
    public LocationProvider getProvider() { return provider; }
    public void setProvider(LocationProvider provider) { this.provider = provider; }

    public LocationSetting skyhookKey(String skyhookKey) { this.skyhookKey = skyhookKey; return this; }
    public String getSkyhookKey() { return skyhookKey; }
    public void setSkyhookKey(String skyhookKey) { this.skyhookKey = skyhookKey; }

    public LocationSetting skyhookTilingSettings(SkyhookTilingSettings skyhookTilingSettings) { this.skyhookTilingSettings = skyhookTilingSettings; return this; }
    public SkyhookTilingSettings getSkyhookTilingSettings() { return skyhookTilingSettings; }
    public void setSkyhookTilingSettings(SkyhookTilingSettings skyhookTilingSettings) { this.skyhookTilingSettings = skyhookTilingSettings; }

    public LocationSetting cleanLocations(Boolean cleanLocations) { this.cleanLocations = cleanLocations; return this; }
    public Boolean getCleanLocations() { return cleanLocations; }
    public void setCleanLocations(Boolean cleanLocations) { this.cleanLocations = cleanLocations; }
}
