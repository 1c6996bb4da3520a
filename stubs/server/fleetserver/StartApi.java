// Stand-in for the fleet server: the endpoints of the start path (login, statuses, the vehicle's
// GPS configuration, the tracking service's position reports, last position, drivers on/off duty,
// odometer / work-hours index, push-token registration, error reports).
package fleetserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.time.Duration;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.List;
import java.util.Locale;

/**
 * POSITION REPORTS (for the tracking service). vehicule/configuratieGPS answers
 * {@code url = "https://login.gps-tracking.example/gps/pozitii"} and {@code deviceId = "<vehiculId>"}.
 * The tracking service sends each fix there, GET or POST, as query parameters (a POST may instead
 * carry them as an application/x-www-form-urlencoded body), the OsmAnd/Traccar client format:
 * <pre>
 *   id=&lt;deviceId, i.e. the vehicle id&gt;  lat=&lt;deg&gt;  lon=&lt;deg&gt;  (required, dot decimals)
 *   timestamp=&lt;Unix time, seconds (or milliseconds)&gt;  (absent: now)
 *   speed=&lt;knots&gt;  bearing=&lt;deg&gt;  altitude=&lt;m&gt;  accuracy=&lt;m&gt;  batt=&lt;percent&gt;  (optional)
 * </pre>
 * No token is needed. Answer: HTTP 200, empty body; 400 when id, lat or lon is missing or the id
 * names no vehicle. The report is what {@code localizari} then returns for that vehicle.
 */
public class StartApi {
    public static final String POSITIONS_PATH = "/gps/pozitii";
    public static final String POSITIONS_URL = "https://login.gps-tracking.example" + POSITIONS_PATH;

    static void register() {
        FleetServer.routeOpen(FleetServer.API + "sarcini/login", StartApi::login);
        FleetServer.route("sarcini/statusuri", StartApi::statusuri);
        FleetServer.route("vehicule/configuratieGPS", StartApi::configuratieGPS);
        FleetServer.routeOpen(POSITIONS_PATH, StartApi::pozitie);
        FleetServer.route("localizari", StartApi::localizari);
        FleetServer.route("soferi", StartApi::soferi);
        FleetServer.route("vehicule/updatestatusidentificaresofer", StartApi::statusSofer);
        FleetServer.route("vehicule/addindex", StartApi::addIndex);
        FleetServer.route("firebase/registerv", StartApi::registerDevice);
        FleetServer.routeOpen(FleetServer.API + "eroriexterne", StartApi::eroareExterna);
    }

    /** POST sarcini/login, a form body: utilizator=&parola=&nrInmatriculare= (never in the url). */
    static void login(Req r) throws Exception {
        if (!"POST".equals(r.method()) || r.ex.getRequestURI().getRawQuery() != null) {
            r.send(405, "text/plain", "credentials go in a POST body");
            return;
        }
        r.readFormBody();
        String userName = r.param("utilizator", ""), pass = r.param("parola", ""), plate = r.param("nrInmatriculare", "");
        JsonObject user = Store.find("utilizatori", "user_name", userName);
        if (user == null || !pass.equals(Store.str(user, "parola"))) {
            r.json(Req.error(r.text("Utilizator sau parola incorecta.", "Wrong user name or password.")));
            return;
        }
        int compId = user.get("companieId").getAsInt();
        JsonObject vehicul = null;
        for (JsonObject v : Store.where("vehicule", v -> Store.is(v, "companieId", compId)))
            if (plateKey(Store.str(v, "nrInmatriculare")).equals(plateKey(plate)))
                vehicul = v;
        if (vehicul == null) {
            r.json(Req.error(r.text("Vehiculul " + plate + " nu exista.", "Vehicle " + plate + " does not exist.")));
            return;
        }
        JsonObject companie = Store.find("companii", "id", compId);
        Store.Session s = Store.issueToken(user, companie, vehicul);

        JsonObject o = Req.ok();
        o.addProperty("user_name", Store.str(user, "user_name"));
        o.addProperty("user_id", Store.str(user, "user_id"));
        o.addProperty("user_role", Store.str(user, "user_role"));
        JsonObject comp = Store.pick(companie, "id", "descriere", "umSistem", "logoURL");
        o.add("companie", comp);
        JsonArray companii = new JsonArray();
        companii.add(comp.deepCopy());
        o.add("companii", companii);
        o.add("vehicul", Store.pick(vehicul, "vehiculId", "nrInmatriculare", "cod"));
        JsonObject token = new JsonObject();
        token.addProperty("access_token", s.token);
        token.addProperty("token_type", "bearer");
        token.addProperty("expires_in", 86399);
        o.add("token", token);
        r.json(o);
    }

    private static String plateKey(String plate) {
        return plate == null ? "" : plate.replaceAll("[^A-Za-z0-9]", "").toUpperCase(Locale.ROOT);
    }

    /** GET sarcini/statusuri?companieId=&lang=&userId=&filtrareStatusuri= */
    static void statusuri(Req r) throws Exception {
        int compId = r.session.companieId();
        JsonArray results = new JsonArray();
        for (JsonObject s : Store.where("statusuri", s -> Store.is(s, "companieId", compId)))
            results.add(Store.pick(s, "id", "descriere", "activ", "statusSarcinaId", "statusSarcina", "ordin", "culoare"));
        JsonObject o = Req.ok(results);
        // "1" turns on the app's automatic next status
        o.addProperty("echo", Store.flag(r.session.companie, "schimbareAutomataStatus") ? "1" : "0");
        r.json(o);
    }

    /** The company's vehicle named by the vehiculId parameter, else the session's one. */
    static JsonObject vehicle(Req r) {
        int id = r.intParam("vehiculId", r.session.vehiculId());
        JsonObject v = Store.find("vehicule", "vehiculId", id);
        return v != null && Store.is(v, "companieId", r.session.companieId()) ? v : null;
    }

    /** GET vehicule/configuratieGPS?companieId=&vehiculId=&userId=&lang=&versiune= */
    static void configuratieGPS(Req r) throws Exception {
        JsonObject v = vehicle(r);
        if (v == null) {
            r.json(Req.error(r.text("Vehicul necunoscut.", "Unknown vehicle.")));
            return;
        }
        JsonObject o = Req.ok();
        o.addProperty("identificareSofer", Store.flag(v, "identificareSofer"));
        o.addProperty("statusIdentificareSofer", Store.flag(v, "statusIdentificareSofer"));
        if (Store.str(v, "dataIdentificareSofer") != null)
            o.addProperty("dataIdentificareSofer", Store.str(v, "dataIdentificareSofer"));
        o.addProperty("declarareOdometruIdentificareSofer", Store.flag(v, "declarareOdometruIdentificareSofer"));
        o.addProperty("ore", Store.flag(v, "ore"));
        JsonObject implicit = Store.find("soferi", "soferId", Store.str(v, "soferIdImplicit"));
        if (implicit != null) {
            o.addProperty("soferIdImplicit", implicit.get("soferId").getAsInt());
            o.addProperty("soferImplicit", driverName(implicit));
        }
        o.addProperty("umSistem", (int) Store.num(r.session.companie, "umSistem", 0));
        o.addProperty("rerutarePuncteDeAtins", Store.flag(v, "rerutarePuncteDeAtins"));
        o.addProperty("geocodareClienti", Store.flag(v, "geocodareClienti"));
        JsonObject gps = v.has("gps") ? v.getAsJsonObject("gps") : new JsonObject();
        JsonObject c = new JsonObject();
        c.addProperty("deviceId", String.valueOf(v.get("vehiculId").getAsInt()));
        c.addProperty("url", POSITIONS_URL);
        c.addProperty("interval", (long) Store.num(gps, "interval", 30000));
        c.addProperty("distance", Store.num(gps, "distance", 0));
        c.addProperty("angle", Store.num(gps, "angle", 0));
        c.addProperty("accuracy", gps.has("accuracy") ? Store.str(gps, "accuracy") : "medium");
        c.addProperty("status", !gps.has("status") || Store.flag(gps, "status"));
        JsonArray results = new JsonArray();
        results.add(c);
        o.add("results", results);
        r.json(o);
    }

    private static String driverName(JsonObject sofer) {
        return (Store.str(sofer, "nume") + " " + Store.str(sofer, "prenume")).trim();
    }

    /** The tracking service's position report: see the class comment. */
    static void pozitie(Req r) throws Exception {
        r.readFormBody();
        JsonObject v = Store.find("vehicule", "vehiculId", r.param("id"));
        Double lat = r.doubleParam("lat"), lon = r.doubleParam("lon");
        if (v == null || lat == null || lon == null) {
            r.send(400, "text/plain", "id, lat and lon are required");
            return;
        }
        long ts = r.longParam("timestamp", 0);
        String when = ts <= 0 ? Store.now() : LocalDateTime.ofInstant(
                ts > 100000000000L ? Instant.ofEpochMilli(ts) : Instant.ofEpochSecond(ts), ZoneId.systemDefault()).format(Store.DATE_TIME);
        JsonObject p = new JsonObject();
        p.addProperty("vehiculId", v.get("vehiculId").getAsInt());
        p.addProperty("data", when);
        p.addProperty("latitudine", lat);
        p.addProperty("longitudine", lon);
        Double speed = r.doubleParam("speed");
        p.addProperty("viteza", speed == null ? 0 : (int) Math.round(speed * 1.852));
        if (r.doubleParam("bearing") != null)
            p.addProperty("curs", r.doubleParam("bearing"));
        if (r.doubleParam("altitude") != null)
            p.addProperty("altitudine", r.doubleParam("altitude"));
        if (r.doubleParam("accuracy") != null)
            p.addProperty("precizie", r.doubleParam("accuracy"));
        if (r.doubleParam("batt") != null)
            p.addProperty("baterie", r.doubleParam("batt"));
        Store.insert("pozitii", "id", p);
        r.send(200, "text/plain", "");
    }

    /** The vehicle's position reports, oldest first. */
    static List<JsonObject> positions(int vehiculId) {
        List<JsonObject> list = Store.where("pozitii", p -> Store.is(p, "vehiculId", vehiculId));
        list.sort((a, b) -> Store.str(a, "data").compareTo(Store.str(b, "data")));
        return list;
    }

    /** The latest declared index (operatie 0 = odometer, 1 = work hours) of the vehicle, or null. */
    static JsonObject lastIndex(int vehiculId, int operatie) {
        JsonObject last = null;
        for (JsonObject i : Store.where("indexuri", i -> Store.is(i, "vehiculId", vehiculId) && Store.is(i, "operatie", operatie)))
            if (last == null || Store.str(i, "data").compareTo(Store.str(last, "data")) >= 0)
                last = i;
        return last;
    }

    /**
     * GET localizari?companieId=&userId=&lang=&vehiculId= : the last reported position; odometer =
     * last declared index + distance reported since; work time = last declared hours + time moving since.
     */
    static void localizari(Req r) throws Exception {
        JsonObject v = vehicle(r);
        if (v == null) {
            r.json(Req.error(r.text("Vehicul necunoscut.", "Unknown vehicle.")));
            return;
        }
        int id = v.get("vehiculId").getAsInt();
        List<JsonObject> pos = positions(id);
        JsonArray results = new JsonArray();
        JsonObject l = new JsonObject();
        l.addProperty("vehiculId", id);
        l.addProperty("nrInmatriculare", Store.str(v, "nrInmatriculare"));
        JsonObject driver = Store.find("soferi", "soferId",
                Store.flag(v, "statusIdentificareSofer") ? Store.str(v, "soferId") : Store.str(v, "soferIdImplicit"));
        if (driver != null)
            l.addProperty("sofer", driverName(driver));
        if (v.has("nivelCombustibil"))
            l.add("nivelCombustibil", v.get("nivelCombustibil"));

        JsonObject odo = lastIndex(id, 0), hours = lastIndex(id, 1);
        String odoSince = odo == null ? "" : Store.str(odo, "data"), hoursSince = hours == null ? "" : Store.str(hours, "data");
        double km = 0, hrs = 0, kmToday = 0;
        String today = Store.dateTime(0, null);
        for (int i = 1; i < pos.size(); i++) {
            JsonObject a = pos.get(i - 1), b = pos.get(i);
            double d = Store.km(Store.num(a, "latitudine", 0), Store.num(a, "longitudine", 0),
                    Store.num(b, "latitudine", 0), Store.num(b, "longitudine", 0));
            if (Store.str(a, "data").compareTo(odoSince) >= 0)
                km += d;
            if (Store.sameDay(a, "data", today))
                kmToday += d;
            if (Store.str(a, "data").compareTo(hoursSince) >= 0 && Store.num(a, "viteza", 0) > 0)
                hrs += Duration.between(Store.parse(Store.str(a, "data")), Store.parse(Store.str(b, "data"))).getSeconds() / 3600.0;
        }
        if (odo != null)
            l.addProperty("odometru", Math.round((Store.num(odo, "index", 0) + km) * 10) / 10.0);
        if (hours != null)
            l.addProperty("timpFunctionare", Math.round((Store.num(hours, "index", 0) + hrs) * 10) / 10.0);
        l.addProperty("distantaZi", Math.round(kmToday * 10) / 10.0);

        if (!pos.isEmpty()) {
            JsonObject last = pos.get(pos.size() - 1);
            int speed = (int) Store.num(last, "viteza", 0);
            boolean moving = speed > 0;
            l.addProperty("data", Store.str(last, "data"));
            l.addProperty("dataUltimEveniment", Store.str(last, "data"));
            l.addProperty("viteza", speed);
            l.addProperty("motorPornit", moving);
            l.addProperty("statusMotor", moving ? r.text("Pornit", "On") : r.text("Oprit", "Off"));
            l.addProperty("statusId", moving ? 1 : 2);
            l.addProperty("status", moving ? r.text("In miscare", "Moving") : r.text("Stationare", "Stopped"));
            l.addProperty("telecomanda", false);
            double lat = Store.num(last, "latitudine", 0), lon = Store.num(last, "longitudine", 0);
            l.addProperty("latitudine", lat);
            l.addProperty("longitudine", lon);
            JsonObject near = Store.nearestAddress(lat, lon);
            if (near != null)
                l.addProperty("adresa", Store.str(near, "adresa"));
            long min = Math.max(0, Duration.between(Store.parse(Store.str(last, "data")), LocalDateTime.now()).toMinutes());
            l.addProperty("durataText", min < 60 ? min + " min" : (min / 60) + " h " + (min % 60) + " min");
        }
        results.add(l);
        r.json(Req.ok(results));
    }

    /** GET soferi?companieId=&userId=&lang=[&codRFID=][&userName=] */
    static void soferi(Req r) throws Exception {
        int compId = r.session.companieId();
        String rfid = r.param("codRFID", ""), userName = r.param("userName", "");
        JsonArray elemente = new JsonArray();
        for (JsonObject s : Store.where("soferi", s -> Store.is(s, "companieId", compId) && !Store.flag(s, "sters")
                && (rfid.isEmpty() || Store.is(s, "codRFID", rfid))
                && (userName.isEmpty() || Store.is(s, "userName", userName))))
            elemente.add(Store.pick(s, "soferId", "soferIdERP", "codRFID", "nume", "prenume", "departament",
                    "telefon", "email", "adresa", "cnp", "sters"));
        JsonObject o = Req.ok();
        o.add("elemente", elemente);
        r.json(o);
    }

    /**
     * GET vehicule/updatestatusidentificaresofer?vehiculId=&soferId=&status=&data=&userId=&dataUtc=&versiune=
     * [&latitudine=&longitudine=][&index=][&companieId=][&observatii=] : puts the driver on or off duty
     * (what configuratieGPS then returns); a declared index is stored as an odometer index.
     */
    static void statusSofer(Req r) throws Exception {
        JsonObject v = vehicle(r);
        JsonObject s = Store.find("soferi", "soferId", r.param("soferId"));
        if (v == null || s == null || !Store.is(s, "companieId", r.session.companieId())) {
            r.json(Req.error(r.text("Vehicul sau sofer necunoscut.", "Unknown vehicle or driver.")));
            return;
        }
        boolean on = r.boolParam("status");
        String when = Store.parse(r.param("data")) != null ? Store.parse(r.param("data")).format(Store.DATE_TIME) : Store.now();
        v.addProperty("statusIdentificareSofer", on);
        v.addProperty("dataIdentificareSofer", when);
        v.addProperty("soferId", s.get("soferId").getAsInt());
        JsonObject h = new JsonObject();
        h.addProperty("vehiculId", v.get("vehiculId").getAsInt());
        h.addProperty("soferId", s.get("soferId").getAsInt());
        h.addProperty("status", on);
        h.addProperty("data", when);
        if (r.doubleParam("latitudine") != null && r.doubleParam("longitudine") != null) {
            h.addProperty("latitudine", r.doubleParam("latitudine"));
            h.addProperty("longitudine", r.doubleParam("longitudine"));
        }
        if (r.param("observatii") != null)
            h.addProperty("observatii", r.param("observatii"));
        if (r.doubleParam("index") != null) {
            h.addProperty("index", r.doubleParam("index"));
            storeIndex(r, v, 0, when, r.doubleParam("index"));
        }
        Store.insert("identificariSofer", "id", h);
        r.json(Req.ok(new JsonArray()));
    }

    private static void storeIndex(Req r, JsonObject v, int operatie, String when, double index) {
        JsonObject i = new JsonObject();
        i.addProperty("vehiculId", v.get("vehiculId").getAsInt());
        i.addProperty("operatie", operatie);
        i.addProperty("data", when);
        i.addProperty("index", index);
        i.addProperty("userId", Store.str(r.session.user, "user_id"));
        Store.insert("indexuri", "id", i);
    }

    /**
     * GET vehicule/addindex?operatie=0|1&companieId=&vehiculId=&data=&index=&userId=&lang=&skipValidare=
     * Refuses an index below the last declared one unless skipValidare=true.
     */
    static void addIndex(Req r) throws Exception {
        JsonObject v = vehicle(r);
        Double index = r.doubleParam("index");
        int operatie = r.intParam("operatie", 0);
        if (v == null || index == null || index < 0 || (operatie != 0 && operatie != 1)) {
            r.json(Req.error(r.text("Date invalide.", "Invalid data.")));
            return;
        }
        JsonObject last = lastIndex(v.get("vehiculId").getAsInt(), operatie);
        if (last != null && index < Store.num(last, "index", 0) && !r.boolParam("skipValidare")) {
            String lastText = String.format(Locale.ROOT, "%.1f", Store.num(last, "index", 0));
            String newText = String.format(Locale.ROOT, "%.1f", index);
            r.json(Req.error(r.text("Indexul " + newText + " este mai mic decat ultimul index declarat (" + lastText + "). Continuati?",
                    "The index " + newText + " is below the last declared index (" + lastText + "). Continue?")));
            return;
        }
        String when = Store.parse(r.param("data")) != null ? Store.parse(r.param("data")).format(Store.DATE_TIME) : Store.now();
        storeIndex(r, v, operatie, when, index);
        JsonArray results = new JsonArray();
        results.add(Store.pick(v, "vehiculId", "nrInmatriculare", "cod"));
        r.json(Req.ok(results));
    }

    /**
     * POST firebase/registerv, JSON RegisterRQ {vehicul_token:{token, imei, nrInmatriculare, vehiculId,
     * tipSistem, id, delete}, companieId, companie, user_id, user_name}: keeps the device's push token
     * for the vehicle, or drops it when delete is true.
     */
    static void registerDevice(Req r) throws Exception {
        JsonObject rq = r.bodyJson();
        JsonObject vt = rq.has("vehicul_token") && rq.get("vehicul_token").isJsonObject() ? rq.getAsJsonObject("vehicul_token") : null;
        if (vt == null) {
            r.json(Req.error(r.text("Lipseste vehicul_token.", "vehicul_token is missing.")));
            return;
        }
        String token = Store.str(vt, "token");
        int vehiculId = vt.has("vehiculId") && !vt.get("vehiculId").isJsonNull() ? vt.get("vehiculId").getAsInt() : r.session.vehiculId();
        JsonArray regs = Store.list("dispozitive");
        for (int i = regs.size() - 1; i >= 0; i--) {
            JsonObject d = regs.get(i).getAsJsonObject();
            if (Store.is(d, "vehiculId", vehiculId) && String.valueOf(token).equals(String.valueOf(Store.str(d, "token"))))
                regs.remove(i);
        }
        JsonArray results = new JsonArray();
        if (!Store.flag(vt, "delete")) {
            JsonObject d = Store.pick(vt, "token", "imei", "nrInmatriculare", "tipSistem");
            d.addProperty("vehiculId", vehiculId);
            d.addProperty("companieId", r.session.companieId());
            d.addProperty("user_id", Store.str(r.session.user, "user_id"));
            d.addProperty("data", Store.now());
            results.add(Store.insert("dispozitive", "id", d));
        }
        r.json(Req.ok(results));
    }

    /**
     * POST eroriexterne, JSON AppExternalError {comp_id, type, veh_id, message}: stores the report.
     * A report sent without a context carries no token and is stored without a user; a token that
     * is sent must be valid.
     */
    static void eroareExterna(Req r) throws Exception {
        String auth = r.ex.getRequestHeaders().getFirst("Authorization");
        if (!r.authorize() && auth != null && !auth.trim().equals("Bearer")) {
            r.send(401, "text/plain", "unauthorized");
            return;
        }
        JsonObject e = Store.pick(r.bodyJson(), "comp_id", "type", "veh_id", "message");
        e.addProperty("data", Store.now());
        e.addProperty("user_id", r.session == null ? null : Store.str(r.session.user, "user_id"));
        JsonArray results = new JsonArray();
        results.add(Store.insert("eroriExterne", "id", e));
        r.json(Req.ok(results));
    }
}
