/*
 * Checks GPS tracking against StubServer: after login the menu starts TrackingService, the test
 * starts it itself, feeds two simulated fixes and polls the vehicle's positions through
 * LocationsAsyncTask until the newer fix is reported. The test then removes these reports from the
 * shared store under its lock. A second test calls AutostartReceiver directly and expects a
 * service start only once the driver-identification status is set as well as the GPS and
 * identification flags.
 */
package ro.renrerex.fmmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import fleetserver.Store;
import ro.renrerex.fmmobile.models.Localizare;
import ro.renrerex.fmmobile.models.LocalizariRS;

@RunWith(RobolectricTestRunner.class)
public class TrackingServiceTest {
    /**
     * Raw reply of the last positions request, written by the task's delegate and reset to null by
     * lastPosition before each request.
     */
    private String _localizari;

    /** A fix of some seconds ago; later tests of the same vehicle report later ones. */
    private static Location fix(double lat, double lon, long secondsAgo) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setAccuracy(5);
        // The wall-clock time goes back by secondsAgo, and the elapsed realtime is (1000 −
        // secondsAgo) s, so a fix from 100 s ago gets 900 s and a fix from now gets 1000 s,
        // keeping later fixes later on both clocks.
        location.setTime(System.currentTimeMillis() - secondsAgo * 1000);
        location.setElapsedRealtimeNanos((1000 - secondsAgo) * 1_000_000_000L);
        return location;
    }

    @Test
    public void theServiceStartedByTheMenuReportsTheDevicesPositions() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // the vehicle without driver identification, so tracking may start at once
        StubServer.logIn("ion.pop", "sofer123", "B-02-XYZ");
        FMPreferences preferences = new FMPreferences(app);

        Robolectric.buildActivity(MenuActivity.class).setup();
        // The menu sets this flag when it starts tracking, and the intent is checked only after
        // that has happened.
        StubServer.idleUntil(preferences::get_started_gps);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(TrackingService.class.getName(), started.getComponent().getClassName());
        // The service is created and sent the captured intent here, because the intent recorded by
        // the shadow application does not run the service on its own.
        Robolectric.buildService(TrackingService.class, started).create().startCommand(0, 1);

        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).simulateLocation(fix(44.4300, 26.1000, 100));
        shadowOf(locationManager).simulateLocation(fix(44.4400, 26.1100, 0));

        try {
            StubServer.idleUntil(() -> {
                Localizare last = lastPosition(preferences);
                // The wait ends only when the latest reported position has the second fix's
                // latitude, not the first's.
                return last != null && Math.abs(last.latitudine - 44.44) < 1e-4;
            });
            assertEquals(26.11, lastPosition(preferences).longitudine, 1e-4);
        } finally {
            // the reports stay out of the other tests' positions of this vehicle
            synchronized (Store.LOCK) {
                // Only positions of vehicle 346 within 0.006 of 44.435 are removed, a window that
                // covers both fixes, at 44.43 and 44.44.
                Store.list("pozitii").asList().removeIf(p -> Store.is(p.getAsJsonObject(), "vehiculId", 346)
                        && Math.abs(Store.num(p.getAsJsonObject(), "latitudine", 0) - 44.435) < 0.006);
            }
        }
    }

    private Localizare lastPosition(FMPreferences preferences) {
        _localizari = null;
        // Positions are requested as the app would ask for them, with the company, user, token,
        // language and vehicle id from the stored login.
        LocationsAsyncTask task = new LocationsAsyncTask(RuntimeEnvironment.getApplication(), 0, true);
        task.delegate = (result, index) -> _localizari = result;
        task.execute("" + preferences.get_comp_id(), preferences.get_user_id(""),
                preferences.get_access_token(""), "ro", "" + preferences.get_auto_id());
        StubServer.idleUntil(() -> _localizari != null);
        LocalizariRS rs = LocalizariRS.deserialize(_localizari);
        // The first result is taken as the latest position, and null is returned when the vehicle
        // has none.
        return rs.results.isEmpty() ? null : rs.results.get(0);
    }

    @Test
    public void theAlarmRestartsTheServiceOnlyWhenTrackingIsAllowed() {
        Application app = RuntimeEnvironment.getApplication();
        FMPreferences preferences = new FMPreferences(app);
        preferences.set_status_gps(true);
        preferences.set_driver_identif(true);

        new AutostartReceiver().onReceive(app, new Intent());
        // With GPS and identification required but no identification status set, the receiver must
        // not start the service.
        assertNull(shadowOf(app).getNextStartedService());

        preferences.set_driver_identif_status(true);
        new AutostartReceiver().onReceive(app, new Intent());
        assertNotNull(shadowOf(app).getNextStartedService());
    }
}
