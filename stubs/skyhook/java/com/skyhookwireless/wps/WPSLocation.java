// Stand-in for the Skyhook SDK class WPSLocation, which is not served by any registry;
// written from the project's calls.
package com.skyhookwireless.wps;

import android.location.Location;

public class WPSLocation {
    private final double latitude;
    private final double longitude;
    private final long time;
    private final double bearing;
    private final double speed;
    private final int hpe;

    /** Builds a report from a device location; speed is kept in km/h, hpe in metres. */
    public WPSLocation(Location location) {
        this.latitude = location.getLatitude();
        this.longitude = location.getLongitude();
        this.time = location.getTime();
        this.bearing = location.getBearing();
        this.speed = location.getSpeed() * 3.6;
        this.hpe = Math.round(location.getAccuracy());
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    /** Fix time in milliseconds since the epoch. */
    public long getTime() {
        return time;
    }

    public double getBearing() {
        return bearing;
    }

    /** Speed in km/h. */
    public double getSpeed() {
        return speed;
    }

    /** Horizontal position error in metres. */
    public int getHpe() {
        return hpe;
    }
}
