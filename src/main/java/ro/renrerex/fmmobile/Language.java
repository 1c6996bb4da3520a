/*
 * Holds the language codes and date and time patterns, and applies the user's language to the app.
 * setDefaultLocale takes the language from FMPreferences, falls back to the device language, and
 * switches both the default Locale and the resource configuration to it, so strings and formatting
 * follow it. getString then reads strings through those updated resources.
 */
package ro.renrerex.fmmobile;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

public class Language {

    public static final String ENGLISH = "English";
    public static final String ROMANIAN = "Romanian";

    public static final String ROMANIAN_SHORT = "ro";
    public static final String ENGLISH_SHORT = "en";

    public static final String DATE_FORMAT_RO = "dd.MM.yyyy";
    public static final String DATE_FORMAT_EN = "MM/dd/yyyy";
    public static final String DATE_FORMAT_ISO = "yyyy-MM-dd";

    public static final String SHORT_DATE_FORMAT = "MMM-dd";
    public static final String SHORT_DATE_TIME_FORMAT = "dd-MMM-yy HH:mm";

    public static final String TIME_FORMAT = "HH:mm";
    public static final String TIME_LONG_FORMAT = "HH:mm:ss";

    public static final String DATE_LONG_FORMAT_ISO = "yyyy-MM-dd'T'HH:mm:ss";
    public static final String DATE_LONG_FORMAT_RO = "dd.MM.yyyy HH:mm:ss";
    public static final String DATE_LONG_FORMAT_EN = "MM/dd/yyyy HH:mm:ss";

    public static final String DATE_FORMAT_MMMdyyyy_RO = "d MMM yyyy";
    public static final String DATE_FORMAT_MMMdyyyy_EN = "MMM d, yyyy";


    public static String setDefaultLocale(Context context) {
        String sLang = "";
        FMPreferences preferences = new FMPreferences(context);

        sLang = preferences.get_language();
        // First run: only a Romanian device locale gives "ro" and any other language gives "en",
        // and the choice is saved so later calls skip this branch.
        if (Utils.isNullOrEmpty(sLang)) {
            Locale defaultLang = Locale.getDefault();
            if (defaultLang.getLanguage().equals(Language.ROMANIAN_SHORT)) {
                sLang = Language.ROMANIAN_SHORT;
                preferences.set_language(sLang);
            }
            else {
                sLang = Language.ENGLISH_SHORT;
                preferences.set_language(sLang);
            }
        }
        Locale locale = new Locale(sLang);
        // Setting the default Locale also changes locale-dependent formatting such as month names
        // in SimpleDateFormat patterns.
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        Resources resources = context.getResources();
        // Updating the resources makes later getString calls on this context resolve in the chosen
        // language.
        resources.updateConfiguration(config, resources.getDisplayMetrics());
        return sLang;
    }

    public static String getString(Context context, int stringID) {
        Resources resources = context.getResources();
        return resources.getString(stringID);
    }

}
