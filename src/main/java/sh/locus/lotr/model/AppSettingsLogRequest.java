/*
 * Holds one log entry of settings and state as a mutable object. Each fluent method writes one
 * field and returns the same instance, so calls chain, and each getter returns the value as set.
 */
package sh.locus.lotr.model;

import java.util.Date;

/** Log entry of the app's settings and state. */
public class AppSettingsLogRequest {
    /**
     * The Date is stored by reference, so later changes to the caller's Date show through; the
     * same holds for locationLastCapturedOn.
     */
    private Date createdOn;
    private Integer appVersion;
    private String locationMode;
    private Boolean mobileData;
    /**
     * A boxed Integer, so an unset count reads as null rather than 0.
     */
    private Integer unsentCount;
    private Date locationLastCapturedOn;
    /**
     * Kept as one opaque String; this class puts no structure on it.
     */
    private String settings;

    /**
     * This class has no plain setters, so fields change only through the chaining methods.
     */
    public AppSettingsLogRequest createdOn(Date createdOn) { this.createdOn = createdOn; return this; }
    public Date getCreatedOn() { return createdOn; }

    public AppSettingsLogRequest appVersion(Integer appVersion) { this.appVersion = appVersion; return this; }
    public Integer getAppVersion() { return appVersion; }

    public AppSettingsLogRequest locationMode(String locationMode) { this.locationMode = locationMode; return this; }
    public String getLocationMode() { return locationMode; }

    public AppSettingsLogRequest mobileData(Boolean mobileData) { this.mobileData = mobileData; return this; }
    public Boolean getMobileData() { return mobileData; }

    public AppSettingsLogRequest unsentCount(Integer unsentCount) { this.unsentCount = unsentCount; return this; }
    public Integer getUnsentCount() { return unsentCount; }

    public AppSettingsLogRequest locationLastCapturedOn(Date locationLastCapturedOn) { this.locationLastCapturedOn = locationLastCapturedOn; return this; }
    public Date getLocationLastCapturedOn() { return locationLastCapturedOn; }

    public AppSettingsLogRequest settings(String settings) { this.settings = settings; return this; }
    public String getSettings() { return settings; }
}
