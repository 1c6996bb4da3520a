/*
 * Runs LoginAsyncTask against the stub server and decodes its JSON reply as LoginRS. login sets a
 * delegate that stores the raw response in _result, starts the task, and pumps the main looper in
 * 20 ms steps for up to ten seconds until an answer arrives. The server base URL comes from the
 * FMPreferences default, so the task targets the address the stub answers.
 */
package ro.renrerex.fmmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ro.renrerex.fmmobile.models.LoginRS;

@RunWith(RobolectricTestRunner.class)
public class LoginAsyncTaskTest {
    /**
     * Activity that serves as the task's context.
     */
    private Activity _activity;
    /**
     * Raw JSON handed to the delegate, or null until it arrives.
     */
    private String _result;

    @Before
    public void setUp() {
        StubServer.start();
        _activity = Robolectric.buildActivity(Activity.class).setup().get();
        // the default server setting, login.fleet.example
        Utils.URL_BASE = new FMPreferences(_activity).get_serverUrlBase();
    }

    private LoginRS login(String user, String password, String plate) throws Exception {
        // Cleared so an answer left from an earlier call can't end the wait early.
        _result = null;
        LoginAsyncTask task = new LoginAsyncTask(_activity, 0);
        // The delegate gets the response and the index given to the constructor, here 0.
        task.delegate = (response, index) -> _result = response;
        task.execute(user, password, plate);
        long end = System.currentTimeMillis() + 10000;
        while (_result == null && System.currentTimeMillis() < end) {
            // The task's result reaches the delegate through the main looper, which runs posted
            // work only when idled here; the sleep gives the background thread time to finish.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // If ten seconds pass without a reply, the test fails with this message rather than
        // failing to parse a null.
        assertNotNull("no answer from the server", _result);
        return new Gson().fromJson(_result, LoginRS.class);
    }

    @Test
    public void logsTheDriverIn() throws Exception {
        LoginRS rs = login("ion.pop", "sofer123", "B-01-ABC");
        assertTrue(rs.succes);
        assertEquals("ion.pop", rs.user_name);
        assertEquals("6f1c2a9e-3b7d-4c1e-9a2f-0d5e8b7c4a11", rs.user_id);
        assertEquals("Sofer", rs.user_role);
        // Plate B-01-ABC belongs to vehicle 345 of company 12.
        assertEquals(345, rs.vehicul.vehiculId);
        assertEquals(12, rs.companie.id);
        assertFalse(rs.token.access_token.isEmpty());
    }

    @Test
    public void wrongPasswordIsRefused() throws Exception {
        LoginRS rs = login("ion.pop", "wrong", "B-01-ABC");
        assertFalse(rs.succes);
        assertEquals("Utilizator sau parola incorecta.", rs.errors.get(0).text);
        // getErrors must carry the same text as the first entry of errors.
        assertTrue(rs.getErrors().contains("Utilizator sau parola incorecta."));
    }
}
