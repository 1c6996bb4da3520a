package ro.renrerex.fmmobile;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;

/**
 * Starts the stand-in fleet server (stubs/server) once per test JVM, and plays the user's part
 * that most tests share.
 */
public class StubServer {
    public static void start() {
        fleetserver.FleetServer.start();
    }

    /**
     * Runs the main looper until the condition holds, for at most 30 s, while the app's
     * AsyncTasks talk to the server on their own threads.
     */
    public static void idleUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting for the app");
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Logs in on LoginActivity as a user does, against the default server setting, and waits
     * until the settings hold the new token and the statuses.
     */
    public static LoginActivity logIn(String user, String password, String plate) {
        start();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.txtUsername)).setText(user);
        ((EditText) login.findViewById(R.id.txtPassword)).setText(password);
        ((EditText) login.findViewById(R.id.txtAutoNumber)).setText(plate);
        FMPreferences preferences = new FMPreferences(login);
        String previousToken = preferences.get_access_token("");
        login.btnLoginClick(null);
        idleUntil(() -> !preferences.get_access_token("").isEmpty() && !preferences.get_access_token("").equals(previousToken)
                && !preferences.get_statusuri("").isEmpty());
        return login;
    }

    /** The driver of data.json, on the vehicle with driver identification and mandatory odometer. */
    public static LoginActivity logInDriver() {
        return logIn("ion.pop", "sofer123", "B-01-ABC");
    }
}
