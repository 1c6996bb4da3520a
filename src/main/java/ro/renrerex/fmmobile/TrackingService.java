package ro.renrerex.fmmobile;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationChannelCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Foreground service that reports the vehicle's GPS positions, from the moment it is created until
 * it is destroyed, to the url of the vehicle's GPS configuration.
 */
public class TrackingService extends Service implements PositionListener {

    private static final String TAG = "TrackingService";
    private static final String CHANNEL_ID = "tracking";
    private static final int NOTIFICATION_ID = 1;

    private PositionProvider _positionProvider;
    private String _url;

    @Override
    public void onCreate() {
        super.onCreate();
        NotificationManagerCompat.from(this).createNotificationChannel(
                new NotificationChannelCompat.Builder(CHANNEL_ID, NotificationManagerCompat.IMPORTANCE_LOW)
                        .setName(Language.getString(this, R.string.GPSTracking))
                        .build());

        _url = new FMPreferences(this).get_url_gps("");
        // onCreate runs on the main thread, whose looper delivers the location updates.
        _positionProvider = new GooglePositionProvider(this, this);
        _positionProvider.startUpdates();
    }

    /**
     * Every start (MenuActivity's, then the alarm's) comes through ContextCompat.startForegroundService,
     * so each one is answered with startForeground.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_menu_mylocation)
                .setContentTitle(Language.getString(this, R.string.GPSTracking))
                .setContentText(Language.getString(this, R.string.TrackingNotification))
                .setOngoing(true)
                .build();
        startForeground(NOTIFICATION_ID, notification);
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        _positionProvider.stopUpdates();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onPositionUpdate(Position position) {
        if (!Utils.isNullOrEmpty(_url)) {
            new SendPositionAsyncTask().execute(_url + (_url.contains("?") ? "&" : "?") + query(position));
        }
    }

    /**
     * The position report: OsmAnd protocol query parameters, dot decimals, time in Unix seconds,
     * speed in knots, battery in percent.
     */
    private static String query(Position position) {
        return String.format(Locale.US,
                "id=%s&timestamp=%d&lat=%.6f&lon=%.6f&speed=%.1f&bearing=%.1f&altitude=%.1f&accuracy=%.1f&batt=%.1f",
                position.deviceId, position.time / 1000, position.latitude, position.longitude,
                position.speed, position.course, position.altitude, position.accuracy, position.battery);
    }

    /**
     * GETs the report url; a failed report is only logged.
     */
    private static class SendPositionAsyncTask extends AsyncTask<String, Void, Void> {

        @Override
        protected Void doInBackground(String... params) {
            HttpURLConnection urlConnection = null;
            try {
                urlConnection = (HttpURLConnection) new URL(params[0]).openConnection();
                urlConnection.setRequestMethod("GET");
                int respCode = urlConnection.getResponseCode();
                if (respCode != HttpURLConnection.HTTP_OK) {
                    Log.e(TAG, "position report refused: " + respCode);
                }
            } catch (Exception ex) {
                Log.e(TAG, "position report failed", ex);
            } finally {
                if (urlConnection != null) urlConnection.disconnect();
            }
            return null;
        }
    }
}
