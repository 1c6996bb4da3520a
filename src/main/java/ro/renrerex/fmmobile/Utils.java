/*
 * Static helpers used across the app. Endpoint path constants are joined to a base server URL, and
 * string, number and date conversions return defaults instead of throwing. The class also does
 * calendar arithmetic and reshapes JSON arrays and XML elements into lists and maps. Errors flow
 * from handleException to logException, which builds a short report from the exception and the
 * stored preferences and hands it to AsyncTaskSendError. Most converters catch their own
 * exceptions and print the stack trace, so bad input yields 0, false, "" or null rather than an
 * error.
 */
package ro.renrerex.fmmobile;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class Utils {

    public final static String APP_OWNER = "appowner";

    public final static String DEFAULT_APP_SERVER = "login.gps-tracking.example";

    /**
     * Not final, and getURL reads it on every call, so assigning a new base redirects every
     * request built afterwards.
     */
    public static String URL_BASE = "https://" + DEFAULT_APP_SERVER + "/webapigps/api/";

    public final static boolean DEBUG_MODE = false;
    public final static boolean LOG_MODE = true;

    public static final String FCM_SENDER_ID = "YOUR_FCM_SENDER_ID";
    public static final String APP_TYPE = "Android";

    public static final String URL_BASE_DISTRIBUTION = "https://login.gps-tracking.example/webapigps/api/";

    public static final String URL_BASE_COURIER = "https://login2.gps-tracking.example/webapigps/api/";

    public final static String URL_GEOCODING = "https://" + DEFAULT_APP_SERVER + "/geocoding/online.asmx";
    public final static String URL_GEOCODING2 = "https://login2.gps-tracking.example/geocoding/online.asmx";

    /**
     * Relative endpoint paths meant to be passed to getURL; for example getURL(URL_LOGIN) yields
     * URL_BASE followed by "sarcini/login".
     */
    public static final String URL_ACCIDENTE = "accidente";
    public static final String URL_CLIENTI = "clienti";
    public static final String URL_CLIENTIUPDATE = "clienti/updatelocation";
    public static final String URL_CLIENTIFILTRU = "clienti/filtru";
    public static final String URL_EVENIMENTE = "evenimente";
    public static final String URL_INTERVALUPDATE = "sarcini/updateinterval";
    public static final String URL_LOCALIZARI = "localizari";
    public static final String URL_LOGIN = "sarcini/login";
    public static final String URL_MESAJERADAR = "mesajeradar";
    public static final String URL_MESAJERADARINSERT = "mesajeradar/insertmesaj";
    public static final String URL_MESAJESOFER = "mesajesofer";
    public static final String URL_MESAJESOFERINSERT = "mesajesofer/insertmesaj";
    public static final String URL_MESAJESOFERUPDATE = "mesajesofer/updatemesaj";
    public static final String URL_MESAJESOSINSERT = "mesajesos/insertmesaj";
    public static final String URL_SARCINI = "sarcini";
    public static final String URL_SOFERI = "soferi";
    public static final String URL_SCORINGVEHICULE = "scoring";
    public static final String URL_SCORINGSOFERI = "scoring/scoringsoferi";
    public static final String URL_STATUSURI = "sarcini/statusuri";
    public static final String URL_STATUSUSUPDATE = "sarcini/updatestatus";
    public static final String URL_VEHICULE_ADDINDEX = "vehicule/addindex";
    public static final String URL_VEHICULECONFIG = "vehicule/configuratieGPS";
    public static final String URL_VEHICULEUPDATESTATUS = "vehicule/updatestatusidentificaresofer";
    public final static String URL_FIREBASEREGISTER = "firebase/registerv";
    public final static String URL_TICHETE = "tichete";
    public final static String URL_FOAIEPARCURS = "foaieparcurs";
    public final static String URL_FOAIEPARCURS_OBS = "foaieparcurs/insertdetalii";
    public final static String URL_SINTEZA = "sinteza";
    public final static String URL_ERORI = "eroriexterne";
    public final static String URL_CONFORMITATI = "conformitati";
    public final static String URL_NOMENCLATOR = "filtru/nomenclator";

    public final static String URL_COMENZI_TIPURI_ARTICOLE = "comenzi/tipuriarticole";
    public final static String URL_COMENZI_ARTICOLE = "comenzi/articole";
    public final static String URL_COMENZI_ARTICOLE_UPDATE = "comenzi/articoleupdate";
    public final static String URL_COMENZI_CAPTURA_UPLOAD = "comenzi/capturaupload";
    public final static String URL_COMENZI_SEMNATURI = "comenzi/semnaturi";
    public final static String URL_COMENZI_SEMNATURA_DOCUMENT = "comenzi/semnaturadocument";
    public final static String URL_COMENZI_SEMNATURA_DELETE = "comenzi/semnaturadelete";
    public final static String URL_COMENZI_SEMNATURA_UPLOAD = "comenzi/semnaturaupload";
    public final static String URL_ROUTINGPUNCTEDEATINS = "routing/punctedeatins";
    public final static String URL_ROUTING_PUNCTEDETALII = "routing/punctedetalii";
    public final static String URL_ROUTING_COMENZIDOCUMENTE = "routing/comenzidocumente";
    public final static String URL_ROUTING_PLANIFICARIDETALIAT = "routing/planificaridetaliat";

    public final static String APP_TAG = "FM_APP";

    /**
     * Integer codes for the three unit-of-measure systems, numbered 0 to 2.
     */
    public final static int UM_SYSTEM_METRIC = 0;
    public final static int UM_SYSTEM_IMPERIAL_US = 1;
    public final static int UM_SYSTEM_IMPERIAL_UK = 2;

    public final static int RC_HANDLE_CAMERA_PERM = 219;

    public final static int ACTIVITY_COURIER = 1;
    public final static int ACTIVITY_DISTRIBUTION = 0;

    /**
     * Plain concatenation with no separator added: URL_BASE already ends with a slash, so function
     * paths must not start with one.
     */
    public static String getURL(String function) {
        return URL_BASE + function;
    }

    /**
     * The literal text "null" also counts as empty, which matches how JSON null values come back
     * from getString in getListFromJsonArray.
     */
    public static boolean isNullOrEmpty(String text) {
        if (text==null || text.isEmpty() || text.equals("null")) return true;
        else return false;
    }

    /**
     * Counts dashes by comparing the length before and after removing them. For example
     * "a-b-c-d-e" has length 9, or 5 without dashes, so the difference is 4 and the id is
     * accepted; no other part of the format is checked.
     */
    public static boolean validUserId(String identifier) {
        if (isNullOrEmpty(identifier)) return false;
        // a valid id contains exactly four dashes
        if (identifier.length() - identifier.replace("-", "").length() == 4) return true;
        else return false;
    }

    /* Date and time functions */

    public static String getDateFormat() {
        // The empty code matches no case, so this always returns the ISO pattern "yyyy-MM-dd".
        return getDateFormat("");
    }

    /**
     * languageCode must not be null, because a switch on a null String throws
     * NullPointerException. Any code other than "ro" or "en" falls to the ISO pattern.
     */
    public static String getDateFormat(String languageCode) {
        String style = "";
        switch (languageCode) {
            case "ro":
                style = "dd.MM.yyyy";
                break;
            case "en":
                style = "MM/dd/yyyy";
                break;
            default:
                style = "yyyy-MM-dd";
        }
        return style;
    }

    public static String getDateLongFormat() {
        return getDateLongFormat("");
    }

    /**
     * The default pattern is the same one stringHourToDate uses to parse, so the two stay
     * compatible.
     */
    public static String getDateLongFormat(String languageCode) {
        String style = "";
        switch (languageCode) {
            case "ro":
                style = "dd.MM.yyyy HH:mm:ss";
                break;
            case "en":
                style = "MM/dd/yyyy HH:mm:ss";
                break;
            default:
                //2011-10-05T14:48:00 - xml date format
                style = "yyyy-MM-dd'T'HH:mm:ss";
        }
        return style;
    }

    /**
     * Only "ro" gets the day-first order; every other code, including "en", gets the month-first
     * form.
     */
    public static String getDateFormatMMMdyyyy(String languageCode) {
        String style = "";
        switch (languageCode) {
            case "ro":
                style = "d MMM yyyy";
                break;
            default:
                style = "MMM d, yyyy";
        }
        return style;
    }


    /**
     * Uses the device default locale, so the weekday name is localized; a null date is caught and
     * gives "".
     */
    public static String dayName(Date d) {
        SimpleDateFormat sdf = new SimpleDateFormat("EEEE", Locale.getDefault());
        String day = "";
        try {
            day = sdf.format(d);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return day;
    }

    /**
     * Despite its name, language is the SimpleDateFormat pattern itself, e.g. one returned by
     * getDateFormat. The constructor sits outside the try, so an invalid pattern throws to the
     * caller, while a failure in format only yields "".
     */
    public static String dateToString(Date d, String language) {
        SimpleDateFormat sdf = new SimpleDateFormat(language, Locale.getDefault());
        String date = "";
        try {
            date = sdf.format(d);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return date;
    }

    /**
     * Returns null when parsing fails, so callers must null-check the result.
     */
    public static Date stringToDate(String date, String language) {
        SimpleDateFormat sdf = new SimpleDateFormat(language, Locale.getDefault());
        Date result = null;
        try {
            result = sdf.parse(date);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return result;
    }

    /**
     * Expects an "HH:mm" time and joins it with today's date in ISO form; for example "14:30"
     * becomes today's date + "T14:30:00". Returns null for empty or unparseable input.
     */
    public static Date stringHourToDate(String time) {
        if (!isNullOrEmpty(time)) {
            String date = dateToString(new Date(),"yyyy-MM-dd");
            return Utils.stringToDate(date + "T" + time + ":00", "yyyy-MM-dd'T'HH:mm:ss");
        }
        else return null;
    }

    /**
     * Float.parseFloat only accepts '.' as decimal point; null or bad text is caught and returns
     * 0, which cannot be told apart from a real zero.
     */
    public static float stringToFloat(String value) {
        float floatValue = 0;
        try {
            floatValue = Float.parseFloat(value);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return floatValue;
    }

    /**
     * With 0 decimals the cast to long truncates toward zero first (3.7 gives "3", -3.7 gives
     * "-3"), and "0.##" then shows no fraction. From 1 to 4 decimals the patterns keep trailing
     * zeros. Above 4, a run of '#' of that length is built, e.g. 6 gives "0.######", so trailing
     * zeros are dropped. A negative count makes new char[] throw NegativeArraySizeException, which
     * is not caught.
     */
    public static String floatToString(float value, int decimals) {
        switch (decimals) {
            case 0: value = (long) value; return floatToString(value, "0.##");
            case 1: return floatToString(value, "0.0");
            case 2: return floatToString(value, "0.00");
            case 3: return floatToString(value, "0.000");
            case 4: return floatToString(value, "0.0000");
        }
        String decimalsString = "#";
        char[] chars = new char[decimals];
        decimalsString = new String(chars).replace("\0", "#");
        return floatToString(value, "0." + decimalsString);
    }

    /**
     * DecimalFormat uses the default locale's symbols, so the separator may be a comma, which
     * stringToFloat cannot read back. An invalid pattern throws IllegalArgumentException, which is
     * caught and yields "".
     */
    public static String floatToString(float value, String pattern) {
        try {
            DecimalFormat dF = new DecimalFormat(pattern);
            dF.setDecimalSeparatorAlwaysShown(false);
            return dF.format(value);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return "";
    }

    /**
     * Same rules as stringToFloat: dot-only decimals, and any failure gives 0.
     */
    public static double stringToDouble(String value) {
        double doubleValue = 0;
        try {
            doubleValue = Double.parseDouble(value);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return doubleValue;
    }

    /**
     * NumberFormat parses locale-specific text, so "1,5" under a comma-decimal locale gives 1.5.
     * It stops at the first character it cannot use. Empty or unparseable text throws
     * ParseException, which is caught and leaves 0.
     */
    public static double stringToDouble(String value, Locale locale) {
        double doubleValue = 0;
        try {
            Number number = NumberFormat.getInstance(locale).parse(value);
            if (number != null) doubleValue = number.doubleValue();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return doubleValue;
    }

    /**
     * Mirrors floatToString for doubles: truncation at 0 decimals, fixed zeros up to 4, and
     * optional '#' digits beyond.
     */
    public static String doubleToString(double value, int decimals) {
        switch (decimals) {
            case 0: value = (long) value; return doubleToString(value, "0.##");
            case 1: return doubleToString(value, "0.0");
            case 2: return doubleToString(value, "0.00");
            case 3: return doubleToString(value, "0.000");
            case 4: return doubleToString(value, "0.0000");
        }
        String decimalsString = "#";
        char[] chars = new char[decimals];
        decimalsString = new String(chars).replace("\0", "#");
        return doubleToString(value, "0." + decimalsString);
    }

    public static String doubleToString(double value, String pattern) {
        try {
            DecimalFormat dF = new DecimalFormat(pattern);
            dF.setDecimalSeparatorAlwaysShown(false);
            return dF.format(value);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return "";
    }

    /**
     * Boolean.parseBoolean itself never throws; only "true" in any letter case gives true, and
     * null gives false.
     */
    public static boolean stringToBool(String value) {
        boolean boolValue = false;
        try {
            boolValue = Boolean.parseBoolean(value);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return boolValue;
    }

    /**
     * Integer.parseInt rejects surrounding spaces, decimals and values beyond int range, so " 5",
     * "5.0" or "3000000000" all return 0.
     */
    public static int stringToInt(String value) {
        int intValue = 0;
        try {
            intValue = Integer.parseInt(value);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return intValue;
    }

    public static long stringToLong(String value) {
        long longValue = 0;
        try {
            longValue = Long.parseLong(value);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return longValue;
    }

    /**
     * Uses ";" as the default separator, matching csvToList.
     */
    public static String listToCSV(List<Integer> numbers) {
        return listToCSV(numbers,";");
    }

    /**
     * Appends the separator after each number and then cuts off the last one. For example [1,2,3]
     * becomes "1;2;3", and an empty list stays "". A null element throws NullPointerException
     * while being unboxed.
     */
    public static String listToCSV(List<Integer> numbers, String separator) {
        String result = "";
        for (int number : numbers) {
            result += String.valueOf(number) + separator;
        }
        if (!isNullOrEmpty(result)) result = result.substring(0, result.length() - separator.length());
        return result;
    }

    public static List<Integer> csvToList(String text) {
        return csvToList(text,";");
    }

    /**
     * The separator is a regular expression for String.split, so characters such as "|" or "."
     * must be escaped. Items that fail to parse become 0 instead of being dropped, and trailing
     * empty items vanish, e.g. "1;x;3;" gives [1,0,3].
     */
    public static List<Integer> csvToList(String text, String separator) {
        List<Integer> result = new ArrayList<>();
        if (!isNullOrEmpty(text)) {
            String[] numbers = text.split(separator);
            if (numbers.length > 0) {
                for (int i = 0; i < numbers.length; i++) {
                    result.add(Utils.stringToInt(numbers[i]));
                }
            }
        }
        return result;
    }

    /**
     * Same regex rule as csvToList; empty inner items are kept, so "a;;b" gives ["a","","b"].
     */
    public static List<String> csvToListText(String text, String separator) {
        List<String> result = new ArrayList<>();
        if (!isNullOrEmpty(text)) {
            String[] items = text.split(separator);
            if (items.length > 0) {
                for (int i = 0; i < items.length; i++) {
                    result.add(items[i]);
                }
            }
        }
        return result;
    }

    /**
     * Today at the given time in the default time zone. Calendar is lenient, so out-of-range
     * values roll over; for example hours 25 gives 01:00 tomorrow.
     */
    public static Date getDate(int hours, int minutes, int seconds) {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, hours);
        cal.set(Calendar.MINUTE, minutes);
        cal.set(Calendar.SECOND, seconds);
        cal.set(Calendar.MILLISECOND, 0);
        return new Date(cal.getTime().getTime());
    }

    public static Date getToday() {
        return getDay(new Date());
    }

    /**
     * Truncates to midnight in the device's default time zone, keeping the date.
     */
    public static Date getDay(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTime();
    }

    /**
     * Midnight on the first day of the current month, in the default time zone.
     */
    public static Date getStartOfMonth() {
        final Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());
        cal.set(Calendar.DAY_OF_MONTH, 1);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTime();
    }

    /**
     * Returns {days, hours, minutes, seconds}, and the sub-second remainder is dropped. For
     * example 90061000 ms is 90061 s, which gives {1,1,1,1}. Expects dateEnd not before dateStart:
     * a negative span is not reduced, so -90 s gives minutes -1 and seconds -90.
     */
    public static long[] dateDiff(Date dateStart, Date dateEnd) {
        long diff = dateEnd.getTime() - dateStart.getTime();
        long diffSeconds = diff / 1000;
        long[] result = { 0,0,0,0 };
        result[3] = (diffSeconds>=60)?diffSeconds%60:diffSeconds;
        long diffMinutes = diffSeconds / 60;
        result[2] = (diffMinutes>=60)?diffMinutes%60:diffMinutes;
        long diffHours = diffMinutes / 60;
        result[1] = (diffHours>=24)?diffHours%24:diffHours;
        result[0] = diffHours / 24;
        return result;
    }

    /**
     * Like dateDiff, but hours are not folded into days, so 90061 s gives {25,1,1}.
     */
    public static long[] dateDiffHHmmss(Date dateStart, Date dateEnd) {
        long diff = dateEnd.getTime() - dateStart.getTime();
        long diffSeconds = diff / 1000;
        long[] result = { 0,0,0 };
        result[2] = (diffSeconds>=60)?diffSeconds%60:diffSeconds;
        long diffMinutes = diffSeconds / 60;
        result[1] = (diffMinutes>=60)?diffMinutes%60:diffMinutes;
        long diffHours = diffMinutes / 60;
        result[0] = diffHours;
        return result;
    }

    /**
     * Calendar.add clamps to the end of a shorter month, so adding one month to the 31st lands on
     * that month's last day.
     */
    public static Date addMonths(Date date, int months) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.add(Calendar.MONTH, months);
        return cal.getTime();
    }

    public static Date addDays(Date date, int days) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.add(Calendar.DATE, days);
        return cal.getTime();
    }

    /**
     * Calendar.HOUR is the 12-hour field, but add on it still moves the time by whole hours across
     * noon and midnight.
     */
    public static Date addHours(Date date, int hours) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.add(Calendar.HOUR, hours);
        return cal.getTime();
    }

    public static Date addSeconds(Date date, int seconds) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.add(Calendar.SECOND, seconds);
        return cal.getTime();
    }

    /**
     * Next midnight minus one second gives 23:59:59.000, so moments later within that final second
     * fall after the returned value.
     */
    public static Date endOfDay(Date date) {
        return addSeconds(addDays(Utils.getDay(date), 1), -1);
    }

    /**
     * The sign is taken off first and put back at the end. For example -135 with "H" and "M" gives
     * hours 2 and minutes 15, so the result is "-2h 15m". Exactly 60 gives "1h", because zero
     * minutes are shown only when there are no hours; 0 therefore gives "0m".
     */
    public static String formatNoMinutesInHoursMinutes(int minutes, String hSyntax, String mSyntax) {
        String result = "";
        String sign = "";
        if (minutes<0) {
            sign = "-";
            minutes = (minutes * -1);
        }
        int hours = minutes / 60; //since both are ints, you get an int
        if (hours!=0) result = String.valueOf(hours) + hSyntax.toLowerCase() + " ";
        minutes = minutes % 60;
        if (minutes!=0 || minutes==0 && result=="") {
            result += String.valueOf(minutes) + mSyntax.toLowerCase();
        }
        result = sign + result.trim();
        return result;
    }

    /* Error handling */

    public static void handleException(Exception ex) {
        // With no context, logException leaves out the version prefix, the vehicle and company ids
        // and the token.
        handleException(ex, null);
    }

    /**
     * Reports the error remotely first, then prints it locally.
     */
    public static void handleException(Exception ex, Context context) {
        logException(ex, context);
        ex.printStackTrace();
    }

    /**
     * A null context is ignored without a message. Exceptions from Toast, for example when called
     * on a thread without a Looper, are caught.
     */
    public static void showMessage(Context context, String message) {
        if (context != null) {
            try {
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Any failure while building or sending the report is caught here, so reporting never throws
     * back into the caller's own exception handling.
     */
    private static void logException(Exception e, Context context) {
        try {
            AppExternalError error = new AppExternalError();
            String message = e.getClass().getName() + ":" + e.getMessage();
            //find the first part of the call stack trace where the message originated from
            StackTraceElement[] arr = e.getStackTrace();
            for (StackTraceElement element : arr) {
                if (element.getClassName().contains("renrerex")) {

                    // The prefix is "version-class-line-", taken from the first frame whose class
                    // name contains "renrerex". If no frame matches, the message stays
                    // "ExceptionClass:message".
                    message = (context != null ? Language.getString(context, R.string.app_version) : "") + "-" + element.getClassName() + "-" + element.getLineNumber() + "-" + message;
                    break;
                }
            }
            // The cap applies after the version-class-line prefix is added, so the prefix counts
            // toward the 399 characters.
            if (message.length() > 399) message = message.substring(0, 399);
            error.message = message;
            error.type = Utils.APP_TYPE;
            String token = "";
            if (context != null) {
                FMPreferences pref = new FMPreferences(context);
                // Concatenating with "" turns the numeric id into its string form.
                error.veh_id = pref.get_auto_id() + "";
                error.comp_id = pref.get_comp_id();
                token = pref.get_access_token("");
            }
            // Sent asynchronously, so handleException returns without waiting. The arguments are
            // positional: message, type, vehicle id, company id ("0" when null) and token.
            new AsyncTaskSendError().execute(error.message, error.type, error.veh_id, (error.comp_id!=null)?error.comp_id.toString():"0", token);
        } catch (Exception ex) {
            //already in exception handling
            ex.printStackTrace();
        }
    }

    /**
     * Splits the text into 4000-character chunks, logging each as its own entry; for example 9000
     * characters give entries of 4000, 4000 and 1000. A null string throws NullPointerException.
     */
    public static void longInfo(String str) {
        if(str.length() > 4000) {
            Log.i("LLOG", str.substring(0, 4000));
            longInfo(str.substring(4000));
        } else
            Log.i("LLOG", str);
    }

    /* Application & appearance */

    public static String getAppVersion(Context context) {
        // If the package lookup fails, it falls back to the version string stored in resources.
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionName;
        }
        catch (Exception ex) {
            ex.printStackTrace();
            return  Language.getString(context, R.string.app_version);
        }
    }

    /**
     * Leaves out the manufacturer when the model already starts with it, ignoring case. For
     * example manufacturer "X" and model "X 10" give "X 10 SDK <level> v <release>". Otherwise the
     * manufacturer is put in front.
     */
    public static String getDeviceModel() {
        String info = "";
        try {
            String manufacturer = Build.MANUFACTURER;
            String model = Build.MODEL;
            int version = android.os.Build.VERSION.SDK_INT;
            String versionRelease = android.os.Build.VERSION.RELEASE;
            if (model.toLowerCase().startsWith(manufacturer.toLowerCase())) {
                info = model + " SDK " + version + " v " + versionRelease;
            }
            else {
                info = manufacturer + " " + model + " SDK " + version + " v " + versionRelease;
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return info;
    }

    /**
     * Returns the first non-loopback IPv4 address in interface enumeration order, and skips IPv6
     * addresses. Returns "" when none is found or on any exception, including NullPointerException
     * if the interface list is null.
     */
    public static String getMobileIPAddress() {
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {
                List<InetAddress> addrs = Collections.list(intf.getInetAddresses());
                for (InetAddress addr : addrs) {
                    if (!addr.isLoopbackAddress()) {
                        String sAddr = addr.getHostAddress();
                        boolean isIPv4 = (addr instanceof Inet4Address);
                        if (isIPv4) return sAddr;
                    }
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return "";
    }

    /**
     * Reads the first child node of the first matching descendant. Per DOM rules getNodeValue is
     * null when that child is an element, so the result can be null. It is "" when the tag is
     * absent or empty.
     */
    public static String getElementValue(String tagName, Element element) {
        NodeList nodes = element.getElementsByTagName(tagName);
        if (nodes!=null && nodes.getLength()>0) {
            nodes = nodes.item(0).getChildNodes();
            if (nodes!=null && nodes.getLength()>0) {
                return nodes.item(0).getNodeValue();
            }
        }
        return "";
    }

    /**
     * Each object becomes a map of key to string value: getString turns numbers and booleans into
     * text, nested objects into JSON text, and JSON null into "null". A JSONException drops that
     * element, so the list can be shorter than the array. A non-object element throws
     * ClassCastException, which the catch does not handle.
     */
    public static List<HashMap<String, String>> getListFromJsonArray(JSONArray array) {
        HashMap<String, String> map = null;
        List<HashMap<String, String>> items = new ArrayList<HashMap<String, String>>();
        for (int i = 0; i < array.length(); i++) {
            map = new HashMap<String, String>();
            try {
                JSONObject obj = (JSONObject) array.get(i);
                Iterator<String> keys = obj.keys();
                while (keys.hasNext()) {
                    String keyValue = keys.next();
                    String valueString = obj.getString(keyValue);
                    map.put(keyValue, valueString);
                }
                items.add(map);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return items;
    }

    /**
     * Scans the keys in order and returns the value of the first exact match, or null when the key
     * is absent or a JSONException ends the scan.
     */
    public static String getJSONObjectValueByKey(JSONObject jsonObj, String key){
        try {
            Iterator<String> keys = jsonObj.keys();
            while (keys.hasNext()) {
                String keyValue = keys.next();
                String valueString = jsonObj.getString(keyValue);
                if(keyValue.equals(key)) {
                    return  valueString;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static HashMap<String, String> getMapFromJsonArray(JSONArray array, String key, String value) {
        return getMapFromArrayList(getListFromJsonArray(array), key, value);
    }

    /**
     * Returns the first map whose entry for key equals value, or null. Each map checked before a
     * match must contain key, or map.get(key) is null and equals throws NullPointerException; a
     * null value never matches.
     */
    public static HashMap<String, String> getMapFromArrayList(List<HashMap<String, String>> items, String key, String value) {
        HashMap<String, String> map = null;
        for (int index = 0; index < items.size(); index++) {
            map = items.get(index);
            if (map.get(key).equals(value)) {
                return map;
            }
        }
        return null;
    }

    /**
     * Inserting at index i is the same as appending, because i grows with the list. A missing
     * column adds a null element, and the size follows the objects parsed, not the array length.
     */
    public static List<String> convertJSONArrayToStringArray(JSONArray jsonArray, String columnName) {
        List<String> list = new ArrayList<>();
        List<HashMap<String, String>> items = getListFromJsonArray(jsonArray);
        for(int i = 0; i < items.size(); i++) {
            HashMap<String, String> map = items.get(i);
            list.add(i, map.get(columnName));
        }
        return list;
    }

}
