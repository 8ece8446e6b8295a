/*
 * Carries the auth key, combined user id and device info used for requests. The three derived
 * getters are marked JsonIgnore, so Jackson serializes only the stored properties, while the user
 * agent and the device id fields are computed from them on demand.
 */
package sh.locus.lotr.sdk.network;

import com.fasterxml.jackson.annotation.JsonIgnore;

import sh.locus.lotr.model.DeviceInfo;

public class ContextParams {
    private static final String USER_AGENT = "sh.locus.lotr.sdk";

    private String authKey;
    private String combinedUserId;
    private DeviceInfo deviceInfo;

    /**
     * The no-argument constructor together with the setters lets the object be filled property by
     * property.
     */
    public ContextParams() {}

    public ContextParams(String authKey, String combinedUserId, DeviceInfo deviceInfo) {
        this.authKey = authKey;
        this.combinedUserId = combinedUserId;
        this.deviceInfo = deviceInfo;
    }

    public String getAuthKey() {
        return authKey;
    }

    public void setAuthKey(String authKey) {
        this.authKey = authKey;
    }

    public String getCombinedUserId() {
        return combinedUserId;
    }

    public void setCombinedUserId(String combinedUserId) {
        this.combinedUserId = combinedUserId;
    }

    public DeviceInfo getDeviceInfo() {
        return deviceInfo;
    }

    public void setDeviceInfo(DeviceInfo deviceInfo) {
        this.deviceInfo = deviceInfo;
    }

    @JsonIgnore
    public String getUserAgent() {
        // For combinedUserId "u1" and device id "d9" this yields "sh.locus.lotr.sdk/u1/d9"; a null
        // user id appears as the text "null", and a null deviceInfo throws NullPointerException.
        return USER_AGENT + "/" + combinedUserId + "/" + deviceInfo.getDeviceId();
    }

    @JsonIgnore
    public String getDeviceId() {
        return deviceInfo.getDeviceId();
    }

    @JsonIgnore
    public String getDeviceIdType() {
        return deviceInfo.getDeviceIdType();
    }
}
