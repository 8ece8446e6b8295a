/*
 * Holds one fix: coordinates, accuracy, provider, time, speed, direction and a GPS flag. Every
 * field has a chaining method and a plain setter, and all but provider are primitives. An unset
 * value therefore reads as 0 or false, which cannot be told apart from a real zero.
 */
package sh.locus.lotr.model;

/** A location fix with its metadata. */
public class Location {
    /**
     * Plain doubles with no range check; an out-of-range latitude is stored as given.
     */
    private double lat;
    private double lng;
    /**
     * A double, while the Android fix in the example carries its accuracy as a float.
     */
    private double accuracy;
    private String provider;
    /**
     * Defaults to 0 when never set.
     */
    private long timestamp;
    private float speed;
    private float direction;
    /**
     * Defaults to false when never set.
     */
    private boolean gpsEnabled;

    public Location lat(double lat) { this.lat = lat; return this; }
    public double getLat() { return lat; }
    public void setLat(double lat) { this.lat = lat; }

    public Location lng(double lng) { this.lng = lng; return this; }
    public double getLng() { return lng; }
    public void setLng(double lng) { this.lng = lng; }

    public Location accuracy(double accuracy) { this.accuracy = accuracy; return this; }
    public double getAccuracy() { return accuracy; }
    public void setAccuracy(double accuracy) { this.accuracy = accuracy; }

    public Location provider(String provider) { this.provider = provider; return this; }
    public String getProvider() { return provider; }
    public void setProvider(String provider) { this.provider = provider; }

    public Location timestamp(long timestamp) { this.timestamp = timestamp; return this; }
    public long getTimestamp() { return timestamp; }
    public void setTimestamp(long timestamp) { this.timestamp = timestamp; }

    public Location speed(float speed) { this.speed = speed; return this; }
    public float getSpeed() { return speed; }
    public void setSpeed(float speed) { this.speed = speed; }

    public Location direction(float direction) { this.direction = direction; return this; }
    public float getDirection() { return direction; }
    public void setDirection(float direction) { this.direction = direction; }

    public Location gpsEnabled(boolean gpsEnabled) { this.gpsEnabled = gpsEnabled; return this; }
    public boolean getGpsEnabled() { return gpsEnabled; }
    public void setGpsEnabled(boolean gpsEnabled) { this.gpsEnabled = gpsEnabled; }
}
