// Stand-in for the fleet server: its database, in memory. Loaded from stubs/server/data.json at
// start; inserts and updates change it for the life of the JVM.
package fleetserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * data.json holds one array per collection ("vehicule", "sarcini", ...). A date is written relative
 * to today as "day+0 08:30" (today), "day-1 17:45", "day+2" (midnight); at load every such string
 * becomes a local "yyyy-MM-dd'T'HH:mm:ss", the format the app's Gson reads. Handlers run one at a
 * time (FleetServer holds {@link #LOCK}), so nothing here needs its own locking.
 */
public class Store {
    public static final Object LOCK = new Object();
    public static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
    public static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd");
    static final String DATA = "stubs/server/data.json";
    private static final Pattern DAY = Pattern.compile("day([+-]\\d+)(?: (\\d{1,2}:\\d{2}(?::\\d{2})?))?");

    public static JsonObject data = new JsonObject();
    private static final Map<String, Session> TOKENS = new HashMap<>();

    /** What a login holds: its user, company and vehicle records. */
    public static class Session {
        public String token;
        public JsonObject user, companie, vehicul;

        public int companieId() {
            return companie.get("id").getAsInt();
        }

        public int vehiculId() {
            return vehicul.get("vehiculId").getAsInt();
        }
    }

    static void load() throws Exception {
        String text = new String(Files.readAllBytes(Paths.get(DATA)), StandardCharsets.UTF_8);
        data = (JsonObject) resolveDates(JsonParser.parseString(text));
    }

    // Collections

    /** The named collection (created empty when data.json has none). */
    public static JsonArray list(String name) {
        if (!data.has(name))
            data.add(name, new JsonArray());
        return data.getAsJsonArray(name);
    }

    public static List<JsonObject> where(String name, Predicate<JsonObject> p) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : list(name))
            if (p.test(e.getAsJsonObject()))
                out.add(e.getAsJsonObject());
        return out;
    }

    /** The first record whose field has this value (compared as text), or null. */
    public static JsonObject find(String name, String field, Object value) {
        for (JsonObject o : where(name, r -> is(r, field, value)))
            return o;
        return null;
    }

    /** Whether the record's field, as text, equals value (ignoring case). */
    public static boolean is(JsonObject r, String field, Object value) {
        return value != null && r.has(field) && !r.get(field).isJsonNull()
                && r.get(field).getAsString().equalsIgnoreCase(String.valueOf(value));
    }

    /** One more than the largest idField in the collection. */
    public static long nextId(String name, String idField) {
        long max = 0;
        for (JsonElement e : list(name)) {
            JsonObject o = e.getAsJsonObject();
            if (o.has(idField) && !o.get(idField).isJsonNull())
                max = Math.max(max, o.get(idField).getAsLong());
        }
        return max + 1;
    }

    /** Gives the record the next id and adds it to the collection. */
    public static JsonObject insert(String name, String idField, JsonObject rec) {
        rec.addProperty(idField, nextId(name, idField));
        list(name).add(rec);
        return rec;
    }

    public static String str(JsonObject r, String field) {
        return r.has(field) && !r.get(field).isJsonNull() ? r.get(field).getAsString() : null;
    }

    public static double num(JsonObject r, String field, double def) {
        return r.has(field) && !r.get(field).isJsonNull() ? r.get(field).getAsDouble() : def;
    }

    public static boolean flag(JsonObject r, String field) {
        return r.has(field) && !r.get(field).isJsonNull() && r.get(field).getAsBoolean();
    }

    /** A copy holding only the named fields that the record has. */
    public static JsonObject pick(JsonObject r, String... fields) {
        JsonObject o = new JsonObject();
        for (String f : fields)
            if (r.has(f))
                o.add(f, r.get(f).deepCopy());
        return o;
    }

    // Dates (local time, as the app reads them)

    public static String now() {
        return LocalDateTime.now().withNano(0).format(DATE_TIME);
    }

    /** Today + dayOffset at hh:mm ("" or null = midnight). */
    public static String dateTime(int dayOffset, String hhmm) {
        LocalTime t = hhmm == null || hhmm.isEmpty() ? LocalTime.MIDNIGHT : LocalTime.parse(hhmm.length() == 4 ? "0" + hhmm : hhmm);
        return LocalDate.now().plusDays(dayOffset).atTime(t).format(DATE_TIME);
    }

    /** Reads "yyyy-MM-dd'T'HH:mm:ss" (extra text after the seconds ignored) or "yyyy-MM-dd"; null if neither. */
    public static LocalDateTime parse(String s) {
        if (s == null)
            return null;
        try {
            if (s.length() >= 19)
                return LocalDateTime.parse(s.substring(0, 19), DATE_TIME);
            return LocalDate.parse(s.substring(0, 10), DATE).atStartOfDay();
        } catch (Exception e) {
            return null;
        }
    }

    /** Whether the record's date field falls on the day of the given date text (its first 10 characters). */
    public static boolean sameDay(JsonObject r, String field, String day) {
        String v = str(r, field);
        return v != null && day != null && day.length() >= 10 && v.startsWith(day.substring(0, 10));
    }

    private static JsonElement resolveDates(JsonElement e) {
        if (e.isJsonObject()) {
            for (Map.Entry<String, JsonElement> m : e.getAsJsonObject().entrySet())
                m.setValue(resolveDates(m.getValue()));
        } else if (e.isJsonArray()) {
            JsonArray a = e.getAsJsonArray();
            for (int i = 0; i < a.size(); i++)
                a.set(i, resolveDates(a.get(i)));
        } else if (e.isJsonPrimitive() && e.getAsJsonPrimitive().isString()) {
            Matcher m = DAY.matcher(e.getAsString());
            if (m.matches())
                return new JsonPrimitive(dateTime(Integer.parseInt(m.group(1)), m.group(2)));
        }
        return e;
    }

    // Tokens

    public static Session issueToken(JsonObject user, JsonObject companie, JsonObject vehicul) {
        Session s = new Session();
        s.token = UUID.randomUUID().toString().replace("-", "");
        s.user = user;
        s.companie = companie;
        s.vehicul = vehicul;
        TOKENS.put(s.token, s);
        return s;
    }

    public static Session session(String token) {
        return TOKENS.get(token);
    }

    // Places

    /** Distance in km between two points (haversine). */
    public static double km(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 6371.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /**
     * The addresses the store holds ("adrese": address, latitudine, longitudine), the clients'
     * and the tasks' with coordinates, as {adresa, latitudine, longitudine}.
     */
    public static List<JsonObject> addresses() {
        List<JsonObject> out = new ArrayList<>();
        addPlaces(out, "adrese", "adresa");
        addPlaces(out, "clienti", "adresa");
        addPlaces(out, "sarcini", "adresaClient");
        addPlaces(out, "sarcini", "adresaLocatie");
        return out;
    }

    private static void addPlaces(List<JsonObject> out, String name, String field) {
        for (JsonObject r : where(name, r -> str(r, field) != null && num(r, "latitudine", 0) != 0 && num(r, "longitudine", 0) != 0)) {
            JsonObject p = new JsonObject();
            p.addProperty("adresa", str(r, field));
            p.addProperty("latitudine", num(r, "latitudine", 0));
            p.addProperty("longitudine", num(r, "longitudine", 0));
            out.add(p);
        }
    }

    /** The held address nearest to the point, or null when there is none. */
    public static JsonObject nearestAddress(double lat, double lon) {
        JsonObject best = null;
        double bestKm = Double.MAX_VALUE;
        for (JsonObject p : addresses()) {
            double d = km(lat, lon, num(p, "latitudine", 0), num(p, "longitudine", 0));
            if (d < bestKm) {
                bestKm = d;
                best = p;
            }
        }
        return best;
    }
}
