package ro.renrerex.fmmobile;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.BatteryManager;

/**
 * Source of the vehicle's positions for the tracking service. The thresholds come from the GPS
 * configuration stored in the preferences; the device is the vehicle (its id and code).
 */
public abstract class PositionProvider {

    protected final Context context;
    protected final PositionListener listener;
    protected final FMPreferences preferences;

    protected final String deviceId;
    protected final String deviceCode;
    /** Milliseconds. */
    protected final long interval;
    /** Meters. */
    protected final double distance;
    /** Degrees. */
    protected final double angle;

    private Location lastLocation;

    public PositionProvider(Context context, PositionListener listener) {
        this.context = context;
        this.listener = listener;
        preferences = new FMPreferences(context);
        deviceId = String.valueOf(preferences.get_auto_id());
        deviceCode = preferences.get_auto_cod("");
        interval = preferences.get_interval_gps();
        distance = preferences.get_distance_gps();
        angle = preferences.get_angle_gps();
    }

    public abstract void startUpdates();

    public abstract void stopUpdates();

    public abstract void requestSingleLocation();

    /**
     * Hands the location on as a Position when it is the first one, or when since the last one
     * handed on the interval has passed, or the distance or angle threshold (when above 0) is
     * reached.
     */
    protected void processLocation(Location location) {
        if (location != null && (lastLocation == null
                || location.getTime() - lastLocation.getTime() >= interval
                || (distance > 0 && location.distanceTo(lastLocation) >= distance)
                || (angle > 0 && bearingChange(lastLocation, location) >= angle))) {
            lastLocation = location;
            listener.onPositionUpdate(new Position(deviceId, location, getBatteryLevel(context),
                    deviceCode, Utils.getAppVersion(context)));
        }
    }

    private static double bearingChange(Location from, Location to) {
        double change = Math.abs(to.getBearing() - from.getBearing());
        return change > 180 ? 360 - change : change;
    }

    /**
     * Percent; 0 when the battery state is not known.
     */
    public static double getBatteryLevel(Context context) {
        Intent batteryIntent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (batteryIntent != null) {
            int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
            int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, 1);
            return level * 100.0 / scale;
        }
        return 0;
    }
}
