/*
 * Keeps the app's settings in the default SharedPreferences: login and company data, the vehicle,
 * server addresses, the GPS tracking configuration, the driver identification state, and a
 * serialized list of task statuses with per-status filter flags. Every public getter and setter
 * goes through one typed private helper pair. Each write is applied asynchronously, but a read
 * right after a write still sees the new value. The status list is also cached in statusRS:
 * update_statusuri merges a server list into it, the filter methods toggle and query its flags,
 * and each change is written back as a serialized string. setSettings,
 * setDriverIdentificationStatus and setConfigGPS store whole server responses, and resetSettings
 * blanks them all.
 */
package ro.renrerex.fmmobile;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import ro.renrerex.fmmobile.models.ConfiguratieGPS;
import ro.renrerex.fmmobile.models.ConfiguratiiGPSRS;
import ro.renrerex.fmmobile.models.Status;
import ro.renrerex.fmmobile.models.StatusRS;
import ro.renrerex.fmmobile.models.firebase.VehiculToken;

public class FMPreferences {
    /**
     * Key strings are what is saved on the device, so changing a value here makes the app stop
     * finding data saved under the old key. Constant names do not always match their strings; for
     * example KEY_DEVICE stores the vehicle id under auto_id.
     */
    private static final String KEY_AUTO_COD = "auto_cod";
    private static final String KEY_DEVICE = "auto_id";
    private static final String KEY_AUTO = "auto_number";
    private static final String KEY_DRIVER_ID = "driver_id";
    private static final String KEY_DRIVER_NAME = "driver_name";
    private static final String KEY_DRIVER_CODRFID = "driver_codrfid";
    private static final String KEY_DRIVER_IDENTIF = "driver_identif";
    private static final String KEY_DRIVER_IDENTIF_STATUS = "driver_identif_status";
    private static final String KEY_DRIVER_IDENTIF_DATE = "driver_identif_date";
    private static final String KEY_DRIVER_IDENTIF_ODOMETER_MANDATORY = "driver_identif_odometer_mandatory";
    private static final String KEY_DRIVER_IDENTIF_DECLARED_ODOMETR = "driver_identif_declared_odometer";
    private static final String KEY_DRIVER_IDENTIF_DECLARED_REASON = "driver_identif_declared_reason";
    private static final String KEY_DRIVER_IDENTIF_VEHICLE_WORK_HOURS = "driver_identif_vehicle_work_hours";
    private static final String KEY_DRIVER_IDENTIF_VEHICLE_DRIVER_ID = "driver_identif_vehicle_driver_id";
    private static final String KEY_DRIVER_IDENTIF_VEHICLE_DRIVER = "driver_identif_vehicle_driver";
    private static final String KEY_MULTI_DRIVER = "multi_driver";
    private static final String KEY_UM_SYSTEM = "um_system";
    private static final String KEY_REROUTING_POINTS = "rerouting_points";
    private static final String KEY_GEOCODING_CLIENTS = "geocoding_clients";
    private static final String KEY_APP_SERVER = "app_server";
    private static final String KEY_DEVICE_REG_TOKEN = "device_reg_token";
    private static final String KEY_REFRESH = "refresh";
    private static final String KEY_LANGUAGE = "language";
    private static final String KEY_LIVRAT = "livrat_visible";
    private static final String KEY_ORDER_DESC = "order_desc";
    /**
     * The GPS keys use short generic strings such as url and status, so a new key must not reuse
     * them. A key written as one type and read as another makes the typed getters fail or fall
     * back to their default.
     */
    private static final String KEY_URL_GPS = "url";
    private static final String KEY_INTERVAL_GPS = "interval";
    private static final String KEY_DISTANCE_GPS = "distance";
    private static final String KEY_ANGLE_GPS = "angle";
    private static final String KEY_ACCURACY_GPS = "accuracy";
    private static final String KEY_STATUS_GPS = "status";
    private static final String KEY_ALLOW_GPS = "allow";
    private static final String KEY_STARTED_GPS = "started";
    private static final String KEY_ACTIVITY = "activity_type";


    /**
     * Compared case-insensitively with the stored user role in is_user_role_admin.
     */
    public static final String ROLE_ADMIN_SYSTEM = "AdminSistem";

    /**
     * Application-wide default preferences, so every instance reads and writes the same store.
     */
    private final SharedPreferences preferences;

    /**
     * Parsed status list, null until a status method first loads it. Those methods then work on
     * this copy and save it back. Each FMPreferences instance has its own cache, so two instances
     * can hold different copies.
     */
    private StatusRS statusRS = null;

    public FMPreferences(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Clear preferences
     */
    private void clearAll() {
        // Removes all keys, login data and the status list included, in a single asynchronous
        // write.
        if (preferences != null) {
            SharedPreferences.Editor edit = preferences.edit();
            edit.clear();
            edit.apply();
        }
    }

    /**
     * Each setter opens its own editor and applies it. A batch such as setSettings therefore makes
     * one separate write per value, not one transaction.
     */
    private void setPref(String key, String valueStr) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(key, valueStr);
        editor.apply();
    }

    private String getPref(String key, String defaultValue) {
        return preferences.getString(key, defaultValue);
    }

    private void setPrefDateTime(String key, Date date) {
        // A null date is stored as an empty string, which getPrefDateTime reads back as the
        // caller's default (null for the identification date).
        String dateString = "";
        if (date != null) {
            // The same pattern is used in getPrefDateTime; the two must stay identical or stored
            // dates stop parsing and the default is returned.
            dateString = Utils.dateToString(date, "yyyy-MM-dd'T'HH:mm:ss");
        }
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(key, dateString);
        editor.apply();
    }

    private Date getPrefDateTime(String key, Date defaultValue) {
        try {
            String dateString = preferences.getString(key, "");
            if (Utils.isNullOrEmpty(dateString)) {
                return defaultValue;
            } else {
                return Utils.stringToDate(dateString, "yyyy-MM-dd'T'HH:mm:ss");
            }
        } catch (Exception ex) {
            return defaultValue;
        }
    }

    private void setPrefInt(String key, int valueInt) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(key, valueInt);
        editor.apply();
    }

    private int getPrefInt(String key, int defaultValue) {
        // A value of another type under this key makes getInt throw ClassCastException, which
        // reaches the caller.
        return preferences.getInt(key, defaultValue);
    }

    private void setPrefLong(String key, long valueLong) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong(key, valueLong);
        editor.apply();
    }

    private long getPrefLong(String key, long defaultValue) {
        // getLong throws ClassCastException when the key holds another type; that case returns the
        // default.
        try {
            return preferences.getLong(key, defaultValue);
        } catch (Exception ex) {
            return defaultValue;
        }
    }

    private void setPrefFloat(String key, float valueFloat) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putFloat(key, valueFloat);
        editor.apply();
    }

    private float getPrefFloat(String key, float defaultValue) {
        try {
            // As with the long and boolean readers, a value of another type under the key gives
            // the default.
            return preferences.getFloat(key, defaultValue);
        } catch (Exception ex) {
            return defaultValue;
        }
    }

    private void setPrefBool(String key, boolean valueBool) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(key, valueBool);
        editor.apply();
    }

    private boolean getPrefBool(String key, boolean defaultValue) {
        try {
            return preferences.getBoolean(key, defaultValue);
        } catch (Exception ex) {
            return defaultValue;
        }
    }

    public void set_auto_number(String autoNumber) {
        setPref(KEY_AUTO, autoNumber);
    }

    /**
     * The argument is the default returned when no vehicle number is stored; the other String
     * getters that take an argument work the same way.
     */
    public String get_auto_number(String autoNumber) {
        return getPref(KEY_AUTO, autoNumber);
    }

    public void set_auto_cod(String autoCod) {
        setPref(KEY_AUTO_COD, autoCod);
    }

    public String get_auto_cod(String autoCod) {
        return getPref(KEY_AUTO_COD, autoCod);
    }

    public void set_auto_id(int autoId) {
        setPrefInt(KEY_DEVICE, autoId);
    }

    public int get_auto_id() {
        // 0 when no vehicle id has been stored.
        return getPrefInt(KEY_DEVICE, 0);
    }

    public void set_livrat_visible(boolean livrat) {
        setPrefBool(KEY_LIVRAT, livrat);
    }

    public boolean get_livrat_visible() {
        return getPrefBool(KEY_LIVRAT, false);
    }

    public void set_order_desc(boolean order) {
        setPrefBool(KEY_ORDER_DESC, order);
    }

    public boolean get_order_desc() {
        return getPrefBool(KEY_ORDER_DESC, false);
    }

    public void set_refresh(String time) {
        setPref(KEY_REFRESH, time);
    }

    public String get_refresh() {
        // An empty stored string, as written by resetSettings, also falls back to "1". For
        // example, after set_refresh("") this returns "1", while after set_refresh("5") it returns
        // "5".
        String pref = getPref(KEY_REFRESH, "1");
        if (!Utils.isNullOrEmpty(pref)) {
            return pref;
        } else {
            return "1";
        }
    }

    public void set_language(String language) {
        setPref(KEY_LANGUAGE, language);
    }

    /**
     * Empty string when no language is stored; the overload below lets the caller choose the
     * default.
     */
    public String get_language() {
        return getPref(KEY_LANGUAGE, "");
    }

    public String get_language(String defaultValue) {
        return getPref(KEY_LANGUAGE, defaultValue);
    }

    public void set_activity(int activity) {
        setPrefInt(KEY_ACTIVITY, activity);
    }

    public int get_activity() {
        return getPrefInt(KEY_ACTIVITY, 0);
    }

    private static final String KEY_USER_NAME = "user_name";
    private static final String KEY_USER_PASS = "user_pass";
    private static final String KEY_USER_ROLE = "user_role";
    private static final String KEY_USER_ID = "user_id";
    private static final String KEY_ACCES_TOKEN = "access_token";
    private static final String KEY_COMPANY_ID = "comp_id";
    private static final String KEY_COMPANY_NAME = "comp_name";


    public void set_appServer(String server) {
        setPref(KEY_APP_SERVER, server);
    }

    public String get_appServer() {
        return getPref(KEY_APP_SERVER, "login.fleet.example");
    }

    public String get_serverUrlBase() {
        String appServer = get_appServer();
        if(!appServer.contains("https")){
            appServer = "https://"+appServer;
        }
        return String.format("%s/%s", appServer, "webapigps/api/");
    }

    public void set_deviceRegToken(String token) {
        setPref(KEY_DEVICE_REG_TOKEN, token);
    }

    /**
     * Empty string when no registration token is stored; get_vehiculToken passes this value on.
     */
    public String get_deviceRegToken() {
        return getPref(KEY_DEVICE_REG_TOKEN, "");
    }

    public void set_link(String value) {
        // Uses an inline key literal, which must match the one in get_link.
        setPref("link", value);
    }

    public String get_link() {
        return getPref("link", "https://login.fleet.example/GTService/Services/GTService.svc");
    }

    public void set_sos_status(int value) {
        setPrefInt("sos_status", value);
    }

    /**
     * 0 when no SOS status was ever stored.
     */
    public int get_sos_status() {
        return getPrefInt("sos_status", 0);
    }

    public void set_user_name(String user) {
        setPref(KEY_USER_NAME, user);
    }

    public String get_user_name(String defaultValue) {
        return getPref(KEY_USER_NAME, defaultValue);
    }

    public void set_user_pass(String pass) {
        setPref(KEY_USER_PASS, pass);
    }

    public String get_user_pass(String defaultValue) {
        return getPref(KEY_USER_PASS, defaultValue);
    }

    public void set_user_role(String userRole) {
        setPref(KEY_USER_ROLE, userRole);
    }

    public String get_user_role(String defaultValue) {
        return getPref(KEY_USER_ROLE, defaultValue);
    }

    public void set_user_id(String userId) {
        setPref(KEY_USER_ID, userId);
    }

    public String get_user_id(String defaultValue) {
        return getPref(KEY_USER_ID, defaultValue);
    }

    public void set_access_token(String accesToken) {
        setPref(KEY_ACCES_TOKEN, accesToken);
    }

    public String get_access_token(String defaultValue) {
        return getPref(KEY_ACCES_TOKEN, defaultValue);
    }

    public void set_comp_id(int idComp) {
        setPrefInt(KEY_COMPANY_ID, idComp);
    }

    /**
     * Boxes the stored int, so the result is 0 when no company id is stored and never null.
     */
    public Integer get_comp_id() {
        return getPrefInt(KEY_COMPANY_ID, 0);
    }

    public void set_comp_name(String compName) {
        setPref(KEY_COMPANY_NAME, compName);
    }

    public String get_comp_name(String defaultValue) {
        return getPref(KEY_COMPANY_NAME, defaultValue);
    }

    public void set_url_gps(String url) {
        setPref(KEY_URL_GPS, url);
    }

    public String get_url_gps(String defaultValue) {
        return getPref(KEY_URL_GPS, defaultValue);
    }

    public void set_interval_gps(long interval) {
        setPrefLong(KEY_INTERVAL_GPS, interval);
    }

    public long get_interval_gps() {
        // 0 when no interval has been stored.
        return getPrefLong(KEY_INTERVAL_GPS, 0);
    }

    public void set_distance_gps(float distance) {
        setPrefFloat(KEY_DISTANCE_GPS, distance);
    }

    public float get_distance_gps() {
        return getPrefFloat(KEY_DISTANCE_GPS, 0);
    }

    public void set_angle_gps(float angle) {
        setPrefFloat(KEY_ANGLE_GPS, angle);
    }

    public float get_angle_gps() {
        return getPrefFloat(KEY_ANGLE_GPS, 0);
    }

    public void set_accuracy_gps(String acc) {
        setPref(KEY_ACCURACY_GPS, acc);
    }

    public String get_accuracy_gps() {
        // Defaults to medium when no accuracy level is stored.
        return getPref(KEY_ACCURACY_GPS, "medium");
    }

    public void set_status_gps(boolean status) {
        setPrefBool(KEY_STATUS_GPS, status);
    }

    public boolean get_status_gps() {
        return getPrefBool(KEY_STATUS_GPS, false);
    }

    public void set_started_gps(boolean status) {
        setPrefBool(KEY_STARTED_GPS, status);
    }

    public boolean get_started_gps() {
        return getPrefBool(KEY_STARTED_GPS, false);
    }

    public void set_allow_gps(boolean allow) {
        setPrefBool(KEY_ALLOW_GPS, allow);
    }

    public boolean get_allow_gps() {
        // The only GPS flag that defaults to true, so tracking is allowed until false is stored;
        // setConfigGPS sets it back to true.
        return getPrefBool(KEY_ALLOW_GPS, true);
    }

    public void set_driver_id(int idSofer) {
        setPrefInt(KEY_DRIVER_ID, idSofer);
    }

    public Integer get_driver_id() {
        // Boxed from the stored int; 0 when no driver has been identified.
        return getPrefInt(KEY_DRIVER_ID, 0);
    }

    public void set_driver_name(String numeSofer) {
        setPref(KEY_DRIVER_NAME, numeSofer);
    }

    public String get_driver_name(String defaultValue) {
        return getPref(KEY_DRIVER_NAME, defaultValue);
    }

    public void set_driver_codrfid(String codRFID) {
        setPref(KEY_DRIVER_CODRFID, codRFID);
    }

    public String get_driver_codrfid(String defaultValue) {
        return getPref(KEY_DRIVER_CODRFID, defaultValue);
    }

    public void set_driver_identif(boolean status) {
        setPrefBool(KEY_DRIVER_IDENTIF, status);
    }

    public boolean get_driver_identif() {
        return getPrefBool(KEY_DRIVER_IDENTIF, false);
    }

    public void set_driver_identif_status(boolean status) {
        setPrefBool(KEY_DRIVER_IDENTIF_STATUS, status);
    }

    public boolean get_driver_identif_status() {
        return getPrefBool(KEY_DRIVER_IDENTIF_STATUS, false);
    }

    public void set_driver_identif_date(Date date) {
        setPrefDateTime(KEY_DRIVER_IDENTIF_DATE, date);
    }

    public Date get_driver_identif_date() {
        // Null when no date is stored, when a null date was stored as an empty string, or when the
        // stored text cannot be parsed.
        return getPrefDateTime(KEY_DRIVER_IDENTIF_DATE, null);
    }

    public void set_driver_identif_declarare_odometru(boolean status) {
        setPrefBool(KEY_DRIVER_IDENTIF_ODOMETER_MANDATORY, status);
    }

    public boolean get_driver_identif_declarare_odometru() {
        return getPrefBool(KEY_DRIVER_IDENTIF_ODOMETER_MANDATORY, false);
    }

    public void set_driver_identif_odometru_declarat(Double odometru) {
        // A null Double leaves the stored value unchanged. Otherwise the value is narrowed to
        // float, which keeps only about seven significant digits; for example, 1234567.8 is stored
        // as 1234567.75.
        if(odometru != null)
            set_driver_identif_odometru_declarat(odometru.floatValue());
    }

    public void set_driver_identif_odometru_declarat(float odometru) {
        setPrefFloat(KEY_DRIVER_IDENTIF_DECLARED_ODOMETR, odometru);
    }

    public double get_driver_identif_odometru_declarat_double() {
        // Widens the stored float, so the double returned carries the float's rounding, not the
        // value originally passed in.
        return get_driver_identif_odometru_declarat();
    }

    public float get_driver_identif_odometru_declarat() {
        // 0 when no odometer value has been declared.
        return getPrefFloat(KEY_DRIVER_IDENTIF_DECLARED_ODOMETR, 0);
    }

    public void set_driver_identif_motiv_declarat(String motiv) {
        setPref(KEY_DRIVER_IDENTIF_DECLARED_REASON, motiv);
    }

    public String get_driver_identif_motiv_declarat(String defaultValue) {
        return getPref(KEY_DRIVER_IDENTIF_DECLARED_REASON, defaultValue);
    }


    public void set_vehicle_work_hours(boolean status) {
        setPrefBool(KEY_DRIVER_IDENTIF_VEHICLE_WORK_HOURS, status);
    }

    public boolean get_vehicle_work_hours() {
        return getPrefBool(KEY_DRIVER_IDENTIF_VEHICLE_WORK_HOURS, false);
    }

    public void set_vehicle_driver_id(int idDriver) {
        setPrefInt(KEY_DRIVER_IDENTIF_VEHICLE_DRIVER_ID, idDriver);
    }

    public Integer get_vehicle_driver_id() {
        // 0 when no default vehicle driver is stored.
        return getPrefInt(KEY_DRIVER_IDENTIF_VEHICLE_DRIVER_ID, 0);
    }

    public void set_vehicle_driver_name(String driver) {
        setPref(KEY_DRIVER_IDENTIF_VEHICLE_DRIVER, driver);
    }

    public String get_vehicle_driver_name(String defaultValue) {
        return getPref(KEY_DRIVER_IDENTIF_VEHICLE_DRIVER, defaultValue);
    }

    public void set_multi_driver(boolean status) {
        setPrefBool(KEY_MULTI_DRIVER, status);
    }

    public boolean get_multi_driver() {
        return getPrefBool(KEY_MULTI_DRIVER, false);
    }

    public void set_um_system(int um) {
        setPrefInt(KEY_UM_SYSTEM, um);
    }

    public int get_um_system() {
        return getPrefInt(KEY_UM_SYSTEM, 0);
    }

    public boolean is_um_imperial() {
        // True only when the stored code equals one of the two imperial constants in Utils.
        int umSystem = get_um_system();
        return(umSystem == Utils.UM_SYSTEM_IMPERIAL_US || umSystem == Utils.UM_SYSTEM_IMPERIAL_UK);
    }

    public void set_rerouting_points(boolean status) {
        setPrefBool(KEY_REROUTING_POINTS, status);
    }

    public boolean get_rerouting_point() {
        return getPrefBool(KEY_REROUTING_POINTS, false);
    }

    public void set_geocoding_clients(boolean status) {
        setPrefBool(KEY_GEOCODING_CLIENTS, status);
    }

    public boolean get_geocoding_clients() {
        return getPrefBool(KEY_GEOCODING_CLIENTS, false);
    }

    /**
     * Merges a serialized status list from the server into the cached and stored list. When a
     * non-empty local list exists, items with a matching id are overwritten field by field if
     * hasChanged reports a difference, new server items are appended, and local items the server
     * no longer sends are removed. The filtru flag of existing items is kept, so the user's filter
     * survives the sync. Example: local ids 1,2 and server ids 2,3 give 2 updated if changed, 3
     * added and 1 dropped. Otherwise the server list replaces the local one.
     */
    public void update_statusuri(String statusuri) {
        boolean isUpdateToServer = false;
        // Loads the cache from storage first, so the merge compares against what is saved.
        if (statusRS == null) {
            get_StatusRS();
        }
        // A merge needs both a non-empty stored string and a non-empty cached list; an empty or
        // missing local list takes the replace path below.
        if (!Utils.isNullOrEmpty(get_statusuri(""))
                && statusRS != null
                && statusRS.results != null
                && statusRS.results.size() != 0) {
            StatusRS server = StatusRS.deserialize(statusuri);
            // A server string that cannot be deserialized or has no results leaves the local list
            // untouched instead of clearing it.
            if (server == null || server.results == null)
                return;

            for (Status serverItem : server.results) {
                boolean found = false;
                for (Status localItem : statusRS.results) {
                    if (serverItem.id == localItem.id) {
                        found = true;
                        if (localItem.hasChanged(serverItem)) {
                            localItem.descriere = serverItem.descriere;
                            localItem.activ = serverItem.activ;
                            localItem.statusSarcinaId = serverItem.statusSarcinaId;
                            localItem.statusSarcina = serverItem.statusSarcina;
                            localItem.ordin = serverItem.ordin;
                            localItem.culoare = serverItem.culoare;

                            isUpdateToServer = true;
                        }
                        break;
                    }
                }
                if (!found) {
                    // New statuses whose task state equals the open constant start selected in the
                    // filter. The null check guards the comparison because statusSarcinaId can be
                    // null.
                    if ((serverItem.statusSarcinaId != null) && serverItem.statusSarcinaId == Status.STATUS_SARCINA_DESCHISA) {
                        serverItem.filtru = true;
                    }
                    statusRS.results.add(serverItem);
                    isUpdateToServer = true;
                }
            }

            // remove items that do not exists on server
            Iterator<Status> iter = statusRS.results.iterator();
            while (iter.hasNext()) {
                Status localItem = iter.next();
                boolean found = false;
                for (Status serverItem : server.results) {
                    if (serverItem.id == localItem.id) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    // Removal goes through the iterator because removing from the list inside a
                    // for-each over it would throw ConcurrentModificationException.
                    iter.remove();
                    isUpdateToServer = true;
                }
            }

            // Appending an empty string turns a null echo into the text null, so two null echoes
            // compare equal without a NullPointerException. The comparison ignores case.
            String server_echo_str = server.echo + "";
            String local_echo_str = statusRS.echo + "";
            if (!server_echo_str.equalsIgnoreCase(local_echo_str)) {
                statusRS.echo = server.echo;
            } else {
                // With the same echo and no item added, changed or removed, nothing is written. A
                // new echo alone is enough to save the list.
                if (!isUpdateToServer)
                    return;
            }
            set_statusuri(StatusRS.serialize(statusRS));
        } else {
            // no local statuses yet: store the server list as it is
            StatusRS server = StatusRS.deserialize(statusuri);
            if (server == null || server.results == null)
                return;

            for (Status item : server.results) {
                // Same open-state preselection as for new items in a merge, here applied to every
                // status on first load.
                if ((item.statusSarcinaId != null) && item.statusSarcinaId == Status.STATUS_SARCINA_DESCHISA) {
                    item.filtru = true;
                }
            }
            // Cache and store now hold the same list, which later calls merge into.
            statusRS = server;
            set_statusuri(StatusRS.serialize(server));
        }
    }

    public void set_statusuri(String statusuri) {
        setPref("statusuri", statusuri);
    }

    public String get_statusuri(String defaultValue) {
        return getPref("statusuri", defaultValue);
    }

    /**
     * Rereads the stored string on every call and replaces the cache with it when it is non-empty.
     * When storage is empty, the existing cache is kept or a new empty StatusRS is created, so the
     * result is never null. Changes made to the returned object are saved only by a later
     * set_statusuri call.
     */
    public StatusRS get_StatusRS() {
        String statusuri = get_statusuri("");
        if (!Utils.isNullOrEmpty(statusuri)) {
            statusRS = StatusRS.deserialize(statusuri);
        }
        if (statusRS == null) {
            statusRS = new StatusRS();
        }
        return statusRS;
    }

    /**
     * Flips the filtru flag of the status with this id and saves the whole list. An id that is not
     * in the list changes nothing, but the list is still written and true is returned.
     */
    public boolean change_filter_status(int status) {
        if (statusRS == null) {
            get_StatusRS();
        }
        if (statusRS != null) {
            for (Status item : statusRS.results) {
                if (item.id == status) {
                    item.filtru = !item.filtru;
                    break;
                }
            }
            set_statusuri(StatusRS.serialize(statusRS));
            return true;
        } else {
            return false;
        }
    }

    /**
     * Loads from storage only when the cache is empty, so it reads the cached copy. Returns false
     * for an id not in the list.
     */
    public boolean get_filter_status(int status) {
        if (statusRS == null) {
            get_StatusRS();
        }
        if (statusRS != null) {
            for (Status item : statusRS.results) {
                if (item.id == status) {
                    return item.filtru;
                }
            }
        }
        return false;
    }

    /**
     * True as soon as any status is selected in the filter; false for an empty list.
     */
    public boolean has_filter_status() {
        if (statusRS == null) {
            get_StatusRS();
        }
        if (statusRS != null) {
            for (Status item : statusRS.results) {
                if (item.filtru) {
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    /**
     * Collects the ids of selected statuses in list order and joins them with Utils.listToCSV, or
     * returns an empty string when none is selected. Because it calls get_StatusRS, the cache is
     * refreshed from storage first.
     */
    public String get_filter_status_csv() {
        List<Integer> selected = null;
        StatusRS status = get_StatusRS();
        if (status != null) {
            selected = new ArrayList<Integer>();
            if (status.results.size() > 0) {
                for (Status item : status.results) {
                    if (item.filtru) {
                        selected.add(item.id);
                    }
                }
            }
        }
        if (selected != null && selected.size() > 0) {
            return Utils.listToCSV(selected);
        }
        return "";
    }

    public VehiculToken get_vehiculToken() {
        // Combines the stored registration token, vehicle id and vehicle number (with an empty
        // default), plus an empty fourth argument.
        return new VehiculToken(get_deviceRegToken(), get_auto_id(), get_auto_number(""), "");
    }

    public boolean is_user_role_admin() {
        // A missing role reads as an empty string, so the comparison never sees null and returns
        // false.
        String role = get_user_role("");
        if (role.equalsIgnoreCase(ROLE_ADMIN_SYSTEM)) {
            return true;
        }
        return false;
    }

    public boolean is_driver_on_duty() {
        // Being on duty needs both flags: identification enabled for the vehicle and an active
        // identification status.
        if (get_driver_identif() && get_driver_identif_status()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Formats the time since the stored identification date with the caller's format string, which
     * receives the first two values from Utils.dateDiffHHmmss. Returns an empty string when the
     * driver is not on duty or no start date is stored.
     */
    public String get_driver_online_time(String format) {
        if (is_driver_on_duty()) {
            Date now = new Date();
            Date start = get_driver_identif_date();
            if (start != null) {
                long[] diff = Utils.dateDiffHHmmss(start, now);
                return String.format(format, diff[0], diff[1]);
            }
        }
        return "";
    }

    /**
     * Stores a login result in one pass, as separate asynchronous writes. It also resets
     * livrat_visible and order_desc to false, and always returns true.
     */
    public boolean setSettings(String userName, String userPass, String userId, String userRole, String autoNumber, int autoId, String autoCod, String accesToken, String companyName, int companyId) {
        set_user_name(userName);
        set_user_pass(userPass);
        set_user_id(userId);
        set_user_role(userRole);

        set_auto_number(autoNumber);
        set_auto_id(autoId);
        set_auto_cod(autoCod);

        set_access_token(accesToken);

        set_comp_name(companyName);
        set_comp_id(companyId);

        set_livrat_visible(false);
        set_order_desc(false);

        return true;
    }

    /**
     * id must not be null, since it is unboxed to int for set_driver_id. Always returns true.
     */
    public boolean setDriverIdentification(Integer id, String name, String codrfid) {
        set_driver_id(id);
        set_driver_name(name);
        set_driver_codrfid(codrfid);
        return true;
    }

    /**
     * Copies driver identification and vehicle settings from a server configuration. Each nullable
     * Boolean or Integer field falls back to false or 0, and a null date is stored as empty, which
     * reads back as null. configurariGPS itself must not be null. Always returns true.
     */
    public boolean setDriverIdentificationStatus(ConfiguratiiGPSRS configurariGPS) {
        set_driver_identif((configurariGPS.identificareSofer != null) ? configurariGPS.identificareSofer.booleanValue() : false);
        set_driver_identif_status((configurariGPS.statusIdentificareSofer != null) ? configurariGPS.statusIdentificareSofer.booleanValue() : false);
        set_driver_identif_date(configurariGPS.dataIdentificareSofer);
        set_driver_identif_declarare_odometru((configurariGPS.declarareOdometruIdentificareSofer != null) ? configurariGPS.declarareOdometruIdentificareSofer.booleanValue() : false);
        set_vehicle_work_hours((configurariGPS.ore != null) ? configurariGPS.ore.booleanValue() : false);
        set_vehicle_driver_id((configurariGPS.soferIdImplicit != null) ? configurariGPS.soferIdImplicit.intValue() : 0);
        set_vehicle_driver_name(configurariGPS.soferImplicit);
        set_um_system((configurariGPS.umSistem != null) ? configurariGPS.umSistem.intValue() : 0);
        set_rerouting_points(configurariGPS.rerutarePuncteDeAtins);
        set_geocoding_clients(configurariGPS.geocodareClienti);
        return true;
    }

    /**
     * Stores a GPS configuration and marks tracking as not started and allowed, so a newly
     * received configuration never keeps an earlier started or disallowed state. Always returns
     * true.
     */
    public boolean setConfigGPS(ConfiguratieGPS configGps) {
        set_url_gps(configGps.url);
        set_interval_gps(configGps.interval);
        set_distance_gps(configGps.distance);
        set_angle_gps(configGps.angle);
        set_accuracy_gps(configGps.accuracy);
        set_status_gps(configGps.status);
        set_started_gps(false);
        set_allow_gps(true);
        return true;
    }

    public boolean hasConfigGPS() {
        // A configuration counts as present only when a non-empty GPS url is stored.
        return !Utils.isNullOrEmpty(get_url_gps(""));
    }

    /**
     * Tracking may start only when the GPS status and allow flags are both true and, if driver
     * identification is enabled, its status is active. Example: status, allow and identification
     * true with identification status false gives false; with identification false it gives true.
     */
    public boolean canStartTrackingService() {
        if (get_status_gps() && get_allow_gps()) {
            if (!get_driver_identif() || (get_driver_identif() && get_driver_identif_status())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Blanks the stored session. Language, refresh and token become empty; login and vehicle
     * fields become empty or 0; the status list is emptied; GPS fields take the values of a new
     * ConfiguratieGPS; and driver data and flags are cleared through a new ConfiguratiiGPSRS.
     * Afterwards get_refresh returns "1". Always returns true.
     */
    public boolean resetSettings() {
        set_language("");
        set_refresh("");
        set_deviceRegToken("");

        setSettings("", "", "", "",  "",0, "",  "", "", 0);
        set_statusuri("");
        setConfigGPS(new ConfiguratieGPS());
        set_multi_driver(false);
        setDriverIdentification(0, "", "");
        setDriverIdentificationStatus(new ConfiguratiiGPSRS());
        set_driver_identif_odometru_declarat(0f);
        set_driver_identif_motiv_declarat("");
        return true;
    }
}
