/*
 * Groups the three configuration blocks: user location thresholds, GPS sensor timing and the
 * provider setting. Each is a separate object, and any of them is null unless set, through either
 * a chaining method or a plain setter.
 */
package sh.locus.lotr.model;

/** Client app configuration returned on SDK initialization. */
public class ClientAppConfig {
    private LocationPollingParam userLocationPollingParam;
    /**
     * When unset, the getter returns null, not an object holding SensorPollingParam's defaults.
     */
    private SensorPollingParam sensorPollingParam;
    /**
     * Holds the choice between GOOGLE and SKYHOOK plus that provider's extra settings.
     */
    private LocationSetting locationSetting;

    public ClientAppConfig userLocationPollingParam(LocationPollingParam userLocationPollingParam) { this.userLocationPollingParam = userLocationPollingParam; return this; }
    public LocationPollingParam getUserLocationPollingParam() { return userLocationPollingParam; }
    public void setUserLocationPollingParam(LocationPollingParam userLocationPollingParam) { this.userLocationPollingParam = userLocationPollingParam; }

    public ClientAppConfig sensorPollingParam(SensorPollingParam sensorPollingParam) { this.sensorPollingParam = sensorPollingParam; return this; }
    public SensorPollingParam getSensorPollingParam() { return sensorPollingParam; }
    public void setSensorPollingParam(SensorPollingParam sensorPollingParam) { this.sensorPollingParam = sensorPollingParam; }

    public ClientAppConfig locationSetting(LocationSetting locationSetting) { this.locationSetting = locationSetting; return this; }
    public LocationSetting getLocationSetting() { return locationSetting; }
    public void setLocationSetting(LocationSetting locationSetting) { this.locationSetting = locationSetting; }
}
