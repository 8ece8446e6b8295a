/*
 * Holds five descriptive strings about the device, each null until set through its chaining
 * method.
 */
package sh.locus.lotr.model;

/** Identifying details of the device. */
public class DeviceInfo {
    /**
     * deviceId and deviceIdType are set separately; nothing here checks that they agree.
     */
    private String deviceId;
    private String deviceIdType;
    private String deviceType;
    private String osName;
    private String osVersion;

    public DeviceInfo deviceId(String deviceId) { this.deviceId = deviceId; return this; }
    public String getDeviceId() { return deviceId; }

    public DeviceInfo deviceIdType(String deviceIdType) { this.deviceIdType = deviceIdType; return this; }
    public String getDeviceIdType() { return deviceIdType; }

    public DeviceInfo deviceType(String deviceType) { this.deviceType = deviceType; return this; }
    public String getDeviceType() { return deviceType; }

    public DeviceInfo osName(String osName) { this.osName = osName; return this; }
    public String getOsName() { return osName; }

    public DeviceInfo osVersion(String osVersion) { this.osVersion = osVersion; return this; }
    public String getOsVersion() { return osVersion; }
}
