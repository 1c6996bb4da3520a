/*
 * Base activity that loads the preferences and sets the server base URL and locale on creation. It
 * also plays alerts for push notifications while the screen is started. Between onStart and
 * onStop, a receiver listens for the notification broadcast and looks up the message for the point
 * id it carries through NotifManager. When that message belongs to the saved company and vehicle
 * and is dated the same day this activity was created, it plays the requested sound and shows the
 * message title. Subclasses use the shared preferences, the vehicle check and the device token
 * helper.
 */
package ro.renrerex.fmmobile;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.google.firebase.iid.FirebaseInstanceId;

import java.util.Date;

import ro.renrerex.fmmobile.models.firebase.NotifManager;
import ro.renrerex.fmmobile.models.firebase.NotifMessage;

public abstract class MenuBaseActivity extends Activity
{
    protected FMPreferences _preferences;
    protected String _myLang = "";
    protected BroadcastReceiver _notifReceiver;
    protected Ringtone _ringtone;
    /**
     * Set when the activity object is created, so notifications are compared against this day, not
     * the day they arrive.
     */
    protected Date _dateCrt = new Date();
    protected boolean _reloadConfigGPS = false;

    @Override
    protected void onCreate(Bundle savedInstanceState)   {
        super.onCreate(savedInstanceState);
        _preferences = new FMPreferences(this);
        // order is important
        Utils.URL_BASE = _preferences.get_serverUrlBase();
        // ref to Lang est mechanism
        _myLang = Language.setDefaultLocale(this);
    }

    @Override
    public void onStart() {
        super.onStart();

        // register FB reciever
        _notifReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Missing extras give id 0 and a null sound; a null sound plays the default
                // notification sound.
                long puncteDeAtinsId = intent.getLongExtra("punctdeatinsid", 0);
                String sound = intent.getStringExtra("sound");
                updateNotificationsControls(puncteDeAtinsId, sound);
            }
        };
        // filtru
        registerReceiver(_notifReceiver, new IntentFilter("INTENT_FILTER_NOTIFICATION_FM"));
    }

    @Override
    public void onStop() {
        super.onStop();

        try {
            // Stops a sound that is still playing when the screen leaves the foreground.
            if (_ringtone != null) {
                if (_ringtone.isPlaying())
                    _ringtone.stop();
            }
            if (_notifReceiver != null)
                unregisterReceiver(_notifReceiver);
        } catch (Exception e) {
            Utils.handleException(e, getApplicationContext());
        }
    }

    /**
     * Returns true when the preferences are not loaded or the saved vehicle id is positive. An id
     * of 0 or less shows the enter-number toast and returns false.
     */
    protected boolean hasNumber() {
        if (_preferences != null)
            if (_preferences.get_auto_id() <= 0) {
                Toast.makeText(this, Language.getString(this, R.string.title_enter_car_numver), Toast.LENGTH_SHORT).show();
                return false;
            }
        return true;
    }

    protected String getDeviceRegToken() {
        String token = "";
        try {
            // Any exception leaves the empty string in place, so callers get "" instead of an
            // error.
            token = FirebaseInstanceId.getInstance().getToken();

        } catch (Exception e) {
            Utils.handleException(e);
        }
        return token;
    }

    private void updateNotificationsControls(long pctdId, String sound) {
        NotifMessage notifMessage = NotifManager.findLastComandaByPunctDeAtinsId(pctdId);
        // pentru o firm, numar auto
        if (notifMessage != null) {
            // Both company and vehicle must match the saved ones, so a notification for another
            // vehicle of the same company is ignored.
            if (notifMessage.getCompanieId() == _preferences.get_comp_id()
                    && notifMessage.getVehiculId() == _preferences.get_auto_id()) {
                // daca data notif e aceeasi cu cea curenta
                if (_dateCrt != null && notifMessage.getData() != null) {
                    Date currentDay = Utils.getDay(_dateCrt);
                    Date notifDay = Utils.getDay(notifMessage.getData());
                    // The sound and toast happen only when both dates are non-null and
                    // Utils.getDay gives equal values for them.
                    if (currentDay.equals(notifDay)) {
                        playRingTone(RingtoneManager.TYPE_NOTIFICATION, sound);
                        Toast.makeText(this, notifMessage.title, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }
    }

    private void playRingTone(int type, String sound) {
        try {
            Log.e("FM_SOUND", String.valueOf(sound));
            Uri uri_sound = RingtoneManager.getDefaultUri(type);
            // sound
            if (!Utils.isNullOrEmpty(sound)) {
                // Names are matched ignoring case. "alarma" and "stop" pick bundled raw sounds,
                // and any other value keeps the default notification sound.
                if (sound.equalsIgnoreCase("alarma"))
                    uri_sound = Uri.parse("android.resource://" + this.getPackageName() + "/" + R.raw.alarma);
                else if (sound.equalsIgnoreCase("stop"))
                    uri_sound = Uri.parse("android.resource://" + this.getPackageName() + "/" + R.raw.stop);
            }
            Log.e("FM_SOUND_URI", uri_sound.toString());
            // create, stopping the one still playing
            if (_ringtone != null && _ringtone.isPlaying()) _ringtone.stop();
            _ringtone = RingtoneManager.getRingtone(getApplicationContext(), uri_sound);
            _ringtone.play();

        } catch (Exception ex) {
                ex.printStackTrace();
        }
    }
}
