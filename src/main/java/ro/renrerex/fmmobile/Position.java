package ro.renrerex.fmmobile;

import android.location.Location;

/**
 * One GPS fix of the vehicle as the tracking service reports it. The speed is in knots, as the
 * position report expects.
 */
public class Position {

    public final String deviceId;
    /** Milliseconds since the epoch. */
    public final long time;
    public final double latitude;
    public final double longitude;
    public final double altitude;
    public final double speed;
    public final double course;
    public final double accuracy;
    /** Percent. */
    public final double battery;
    public final String deviceCode;
    public final String appVersion;

    public Position(String deviceId, Location location, double battery, String deviceCode, String appVersion) {
        this.deviceId = deviceId;
        this.time = location.getTime();
        this.latitude = location.getLatitude();
        this.longitude = location.getLongitude();
        this.altitude = location.getAltitude();
        this.speed = location.getSpeed() * 1.943844; // m/s to knots
        this.course = location.getBearing();
        this.accuracy = location.getAccuracy();
        this.battery = battery;
        this.deviceCode = deviceCode;
        this.appVersion = appVersion;
    }
}
