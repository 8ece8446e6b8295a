/*
 * Wraps the DeviceInfo sent to initialize the SDK.
 */
package sh.locus.lotr.model;

/** Request body for SDK initialization. */
public class SdkInitRequest {
    private DeviceInfo deviceInfo;

    public SdkInitRequest deviceInfo(DeviceInfo deviceInfo) { this.deviceInfo = deviceInfo; return this; }
    public DeviceInfo getDeviceInfo() { return deviceInfo; }
}
