/*
 * Holds one device motion reading (MOVING, STATIONARY or UNSET) that Jackson builds through the
 * annotated constructor, and that callers can only read afterwards.
 */
package sh.locus.lotr.sdk.location;

import com.fasterxml.jackson.annotation.JsonProperty;

public class ActivityRecognitionState {
    public enum DeviceMotionState {
        MOVING,
        STATIONARY,
        UNSET
    }

    private DeviceMotionState deviceMotionState;

    /**
     * Jackson maps the JSON key named in the annotation to this argument; if that key is absent,
     * Jackson passes null by default, so the stored state is null rather than UNSET.
     */
    public ActivityRecognitionState(@JsonProperty("deviceMotionState") DeviceMotionState deviceMotionState) {
        this.deviceMotionState = deviceMotionState;
    }

    public DeviceMotionState getDeviceMotionState() {
        return deviceMotionState;
    }
}
