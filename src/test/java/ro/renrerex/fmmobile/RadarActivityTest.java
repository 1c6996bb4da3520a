/*
 * Robolectric test of the radar screen, driven by a real position flow. onTheRoad logs in on
 * B-02-XYZ, starts the TrackingService the menu requested, and feeds the device a GPS fix. It then
 * waits until the stub server's pozitii table holds that fix for vehicle 346. RadarActivity should
 * then list the alerts near that position with distance and direction and mark them on the map. A
 * radar it reports at the current position should appear on another vehicle's radar screen. Store
 * is read only under Store.LOCK.
 */
package ro.renrerex.fmmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import fleetserver.Store;

@RunWith(RobolectricTestRunner.class)
public class RadarActivityTest {

    /**
     * Logs in on B-02-XYZ (GPS tracking without driver identification), opens the menu, which
     * starts the tracking service, and gives the device a GPS fix, which the service reports to the
     * server as the vehicle's position.
     */
    static MenuActivity onTheRoad(double lat, double lon) {
        Application app = RuntimeEnvironment.getApplication();
        // Fine location is granted up front so that the tracking service may use GPS.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MenuActivity menu = MessengerActivityTest.menu(StubServer.logIn("ion.pop", "sofer123", "B-02-XYZ"));
        // A one-element array lets the lambda keep the intent it found.
        Intent[] service = new Intent[1];
        // Each started service is consumed as it is checked, until the one for TrackingService
        // turns up.
        StubServer.idleUntil(() -> (service[0] = shadowOf(app).getNextStartedService()) != null
                && service[0].getComponent().getClassName().equals(TrackingService.class.getName()));
        // Robolectric only records started services, so the test creates the service and delivers
        // its start command itself.
        Robolectric.buildService(TrackingService.class, service[0]).create().startCommand(0, 1);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lon);
        // 5 m accuracy with current wall-clock and elapsed-realtime stamps, so the fix counts as
        // recent and precise.
        fix.setAccuracy(5);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        // The shadow LocationManager delivers the fix to the listeners registered with it.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        StubServer.idleUntil(() -> {
            synchronized (Store.LOCK) {
                // Exact equality, so the server must store the coordinates exactly as sent.
                return !Store.where("pozitii", p -> Store.is(p, "vehiculId", 346)
                        && Store.num(p, "latitudine", 0) == lat && Store.num(p, "longitudine", 0) == lon).isEmpty();
            }
        });
        return menu;
    }

    private static int radarReports() {
        synchronized (Store.LOCK) {
            return Store.list("mesajeRadar").size();
        }
    }

    private static View row(ListView list, int i) {
        // Asks the adapter for a new row view each time, with nothing recycled.
        return list.getAdapter().getView(i, null, list);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheAlertsNearTheVehicleAndReportsARadarWhereItIs() {
        MenuActivity menu = onTheRoad(44.4480, 26.0900);
        Intent open = MessengerActivityTest.fromMoreMenu(menu, R.id.actionRadar, RadarActivity.class);
        RadarActivity radar = Robolectric.buildActivity(RadarActivity.class, open).setup().get();
        ListView list = radar.findViewById(R.id.list_radar);
        StubServer.idleUntil(() -> list.getAdapter().getCount() > 0);
        // B-01-ABC's fixed radar at Piata Victoriei, some 500 m away; its radar near Ploiesti is too far
        assertEquals(1, list.getAdapter().getCount());
        View row = row(list, 0);
        assertEquals("B-01-ABC", text(row, R.id.NUMARINMATRICULAREEXPEDITOR));
        assertEquals("Piata Victoriei 1, Bucuresti", text(row, R.id.DETAIL));
        // The distance must be three digits in metres, 100 to 999. The actual text is the failure
        // message.
        assertTrue(text(row, R.id.DISTANTA), text(row, R.id.DISTANTA).matches("[1-9]\\d\\d m"));
        assertEquals(View.VISIBLE, row.findViewById(R.id.radar_fix).getVisibility());
        assertEquals(View.VISIBLE, row.findViewById(R.id.radar_sens_right).getVisibility());
        // and on the map
        Marker marker = radar.map.getMarkers().get(radar.map.getMarkers().size() - 1);
        assertEquals(44.452, marker.getPosition().latitude, 1e-6);
        assertEquals(26.086, marker.getPosition().longitude, 1e-6);

        // a fixed radar on the left, here: B-01-ABC gets it among its alerts
        int reports = radarReports();
        radar.onFixLeft(null);
        StubServer.idleUntil(() -> radarReports() == reports + 1);
        // Logs in again as the default driver and reopens the radar screen with the same intent.
        StubServer.logInDriver();
        RadarActivity other = Robolectric.buildActivity(RadarActivity.class, open).setup().get();
        ListView otherList = other.findViewById(R.id.list_radar);
        int[] found = {-1};
        // Each poll scans every row and keeps the last B-02-XYZ row that shows the fixed-radar
        // icon.
        StubServer.idleUntil(() -> {
            for (int i = 0; i < otherList.getAdapter().getCount(); i++) {
                View r = row(otherList, i);
                if (text(r, R.id.NUMARINMATRICULAREEXPEDITOR).equals("B-02-XYZ")
                        && r.findViewById(R.id.radar_fix).getVisibility() == View.VISIBLE)
                    found[0] = i;
            }
            return found[0] >= 0;
        });
        View reported = row(otherList, found[0]);
        assertEquals(View.VISIBLE, reported.findViewById(R.id.radar_sens_left).getVisibility());
        // After the row is tapped, the latest marker sits at the fix given in onTheRoad: 44.448,
        // 26.09.
        otherList.performItemClick(reported, found[0], found[0]);
        Marker last = other.map.getMarkers().get(other.map.getMarkers().size() - 1);
        assertEquals(44.448, last.getPosition().latitude, 1e-6);
        assertEquals(26.09, last.getPosition().longitude, 1e-6);
    }
}
