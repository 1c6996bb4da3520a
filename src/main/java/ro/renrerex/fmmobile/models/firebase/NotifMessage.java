/*
 * Wraps one received push message. It keeps the sender, the time of receipt, the notification
 * title, body and sound, and the string data map. The getters read typed values out of that map by
 * the KEY_ constants. A missing map or key gives a default: 0 for ids, "" for strings and null for
 * the date. read and played are flags for the caller to set.
 */
package ro.renrerex.fmmobile.models.firebase;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import ro.renrerex.fmmobile.Utils;

public class NotifMessage {
    public static final String KEY_COMPANIEID = "companieid";
    public static final String KEY_VEHICULID = "vehiculid";
    public static final String KEY_PUNCTDEATINSID = "punctdeatinsid";
    public static final String KEY_NRINMATRICULARE = "nrinmatriculare";
    public static final String KEY_DESCRIERE = "descriere";
    public static final String KEY_SOUND = "sound";
    public static final String KEY_DATA = "data";

    public String sender;
    public Date received;
    public String title;
    public String body;
    public String sound;
    public Map<String, String> data;
    public boolean read;
    public boolean played;

    /**
     * Parsing of the stored string is left to Utils.stringToInt.
     */
    public int getCompanieId() {
        if (data != null && data.containsKey(KEY_COMPANIEID)) {
            return Utils.stringToInt(data.get(KEY_COMPANIEID));
        }
        return 0;
    }

    public long getPunctDeAtinsId() {
        if (data != null && data.containsKey(KEY_PUNCTDEATINSID)) {
            return Utils.stringToLong(data.get(KEY_PUNCTDEATINSID));
        }
        return 0L;
    }

    public int getVehiculId() {
        if (data != null && data.containsKey(KEY_VEHICULID)) {
            return Utils.stringToInt(data.get(KEY_VEHICULID));
        }
        return 0;
    }

    /**
     * An empty string, not null, stands for a missing value.
     */
    public String getNrInmatriculare() {
        if (data != null && data.containsKey(KEY_NRINMATRICULARE)) {
            return data.get(KEY_NRINMATRICULARE);
        }
        return "";
    }

    public void setNrInmatriculare(String nrInmatriculare) {
        // Creates the map on first use, so this setter works on a message that arrived without
        // data.
        if (data == null) {
            data = new HashMap<>();
        }
        data.put(KEY_NRINMATRICULARE, nrInmatriculare);
    }

    public String getDescriere() {
        if (data != null && data.containsKey(KEY_DESCRIERE)) {
            return data.get(KEY_DESCRIERE);
        }
        return "";
    }

    /**
     * Unlike the data field, this reads the "data" key as a date string in the
     * yyyy-MM-dd'T'HH:mm:ss format, parsed by Utils.stringToDate.
     */
    public Date getData() {
        if (data != null && data.containsKey(KEY_DATA)) {
            return Utils.stringToDate(data.get(KEY_DATA), "yyyy-MM-dd'T'HH:mm:ss");
        }
        return null;
    }
}
