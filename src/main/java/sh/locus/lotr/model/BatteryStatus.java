/*
 * Holds charge, expected life, charging state and a timestamp. Each field can be written through a
 * chaining method that returns this or through a plain setter, and both write the same field.
 */
package sh.locus.lotr.model;

/** Battery state of the device; unset fields stay null. */
public class BatteryStatus {
    /**
     * A null chargingStatus is a third state apart from NONE and UNAVAILABLE.
     */
    public enum ChargingStatusEnum { PLUGGED_USB, PLUGGED_AC, CHARGING, NONE, UNAVAILABLE }

    /**
     * Boxed and unchecked: any Integer, including a negative one, is kept as given.
     */
    private Integer charge;
    private Integer expectedLife;
    private ChargingStatusEnum chargingStatus;
    /**
     * A Long with no unit fixed by this class.
     */
    private Long timestamp;

    public BatteryStatus charge(Integer charge) { this.charge = charge; return this; }
    public Integer getCharge() { return charge; }
    public void setCharge(Integer charge) { this.charge = charge; }

    public BatteryStatus expectedLife(Integer expectedLife) { this.expectedLife = expectedLife; return this; }
    public Integer getExpectedLife() { return expectedLife; }
    public void setExpectedLife(Integer expectedLife) { this.expectedLife = expectedLife; }

    public BatteryStatus chargingStatus(ChargingStatusEnum chargingStatus) { this.chargingStatus = chargingStatus; return this; }
    public ChargingStatusEnum getChargingStatus() { return chargingStatus; }
    public void setChargingStatus(ChargingStatusEnum chargingStatus) { this.chargingStatus = chargingStatus; }

    public BatteryStatus timestamp(Long timestamp) { this.timestamp = timestamp; return this; }
    public Long getTimestamp() { return timestamp; }
    public void setTimestamp(Long timestamp) { this.timestamp = timestamp; }
}
