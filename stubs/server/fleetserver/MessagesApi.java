// Stand-in for the fleet server: the endpoints of messages with dispatch (mesajesofer), radar alerts
// (mesajeradar), SOS alarms (mesajesos) and tickets (tichete).
package fleetserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * The app reads the answer's {@code echo}: "insert" after a new message or radar report (and an SOS
 * send or cancel), "update" after a message is marked read, "" for a list.
 * A radar report is stored as a "reported" message (tipMesajRadarID 1) at the reporting vehicle's
 * last position; every other vehicle of the company within {@link #RADAR_KM} of its own last
 * position gets it as an alert (tipMesajRadarID 2), with the distance in metres.
 */
public class MessagesApi {
    static final int RADAR_RAPORTAT = 1, RADAR_GENERAT = 2;
    static final double RADAR_KM = 10;
    static final String[] TICHET = {"id", "tipTichetId", "tipTichet", "data", "userId", "utilizator", "statusId",
            "status", "vehiculId", "nrInmatriculare", "soferId", "sofer", "descriere", "dataInchidere",
            "dataEmitere", "categorie", "proprietarVehicul"};

    static void register() {
        FleetServer.route("mesajesofer", MessagesApi::mesaje);
        FleetServer.route("mesajesofer/insertmesaj", MessagesApi::insertMesaj);
        FleetServer.route("mesajesofer/updatemesaj", MessagesApi::updateMesaj);
        FleetServer.route("mesajeradar", MessagesApi::radare);
        FleetServer.route("mesajeradar/insertmesaj", MessagesApi::insertRadar);
        FleetServer.route("mesajesos/insertmesaj", MessagesApi::sos);
        FleetServer.route("tichete", r -> {
            if ("POST".equalsIgnoreCase(r.method()))
                saveTichete(r);
            else
                tichete(r);
        });
    }

    private static JsonObject echo(JsonObject o, String echo) {
        o.addProperty("echo", echo);
        return o;
    }

    private static boolean unknownVehicle(Req r, JsonObject v) throws Exception {
        if (v == null)
            r.json(Req.error(r.text("Vehicul necunoscut.", "Unknown vehicle.")));
        return v == null;
    }

    private static int id(JsonObject v) {
        return v.get("vehiculId").getAsInt();
    }

    /** The vehicle's last reported position, or null. */
    private static JsonObject lastPosition(JsonObject v) {
        List<JsonObject> pos = StartApi.positions(id(v));
        return pos.isEmpty() ? null : pos.get(pos.size() - 1);
    }

    // Messages

    /** GET mesajesofer?companieId=&dataDeLa=yyyy-MM-dd&vehiculId=&userId=&lang= : the conversation since that day. */
    static void mesaje(Req r) throws Exception {
        JsonObject v = StartApi.vehicle(r);
        if (unknownVehicle(r, v))
            return;
        String from = r.param("dataDeLa", Store.dateTime(0, null)).substring(0, 10);
        List<JsonObject> list = Store.where("mesajeSofer", m -> Store.is(m, "vehiculId", id(v))
                && Store.str(m, "data") != null && Store.str(m, "data").compareTo(from) >= 0);
        list.sort((a, b) -> Store.str(a, "data").compareTo(Store.str(b, "data")));
        JsonArray results = new JsonArray();
        for (JsonObject m : list)
            results.add(m.deepCopy());
        r.json(Req.ok(results));
    }

    /** GET mesajesofer/insertmesaj?companieId=&vehiculId=&descriere=&username=&lang= : a message to dispatch. */
    static void insertMesaj(Req r) throws Exception {
        JsonObject v = StartApi.vehicle(r);
        if (unknownVehicle(r, v))
            return;
        String text = r.param("descriere", "").trim();
        if (text.isEmpty()) {
            r.json(Req.error(r.text("Mesajul este gol.", "The message is empty.")));
            return;
        }
        JsonObject m = new JsonObject();
        m.addProperty("companieId", r.session.companieId());
        m.addProperty("vehiculId", id(v));
        m.addProperty("nrInmatriculare", Store.str(v, "nrInmatriculare"));
        m.addProperty("username", r.param("username", Store.str(r.session.user, "user_name")));
        m.addProperty("descriere", text);
        m.addProperty("data", Store.now());
        m.addProperty("directiaID", 1);
        m.addProperty("statusID", 1);
        JsonArray results = new JsonArray();
        results.add(Store.insert("mesajeSofer", "mesajID", m).deepCopy());
        r.json(echo(Req.ok(results), "insert"));
    }

    /** GET mesajesofer/updatemesaj?companieId=&mesajId=&lang= : marks the message read. */
    static void updateMesaj(Req r) throws Exception {
        JsonObject m = Store.find("mesajeSofer", "mesajID", r.param("mesajId"));
        if (m == null || !Store.is(m, "companieId", r.session.companieId())) {
            r.json(Req.error(r.text("Mesaj necunoscut.", "Unknown message.")));
            return;
        }
        if (Store.is(m, "statusID", 1)) {
            m.addProperty("statusID", 2);
            m.addProperty("dataCitire", Store.now());
        }
        JsonArray results = new JsonArray();
        results.add(m.deepCopy());
        r.json(echo(Req.ok(results), "update"));
    }

    // Radar

    /**
     * GET mesajeradar?companieId=&dataDeLa=&vehiculId=&tipMesajId=&userId=&lang= : tipMesajId 2 = the
     * alerts for the vehicle since that day (nearest first), 1 = the vehicle's own reports.
     */
    static void radare(Req r) throws Exception {
        JsonObject v = StartApi.vehicle(r);
        if (unknownVehicle(r, v))
            return;
        int vid = id(v), tip = r.intParam("tipMesajId", RADAR_GENERAT);
        String from = r.param("dataDeLa", Store.dateTime(0, null)).substring(0, 10);
        JsonObject here = lastPosition(v);
        List<JsonObject> list = Store.where("mesajeRadar", m -> Store.is(m, "companieId", r.session.companieId())
                && Store.str(m, "data") != null && Store.str(m, "data").compareTo(from) >= 0
                && (tip == RADAR_RAPORTAT
                ? Store.is(m, "tipMesajRadarID", RADAR_RAPORTAT) && Store.is(m, "vehiculIdExpeditor", vid)
                : Store.is(m, "tipMesajRadarID", RADAR_GENERAT) && Store.is(m, "vehiculId", vid)
                || Store.is(m, "tipMesajRadarID", RADAR_RAPORTAT) && !Store.is(m, "vehiculIdExpeditor", vid)));
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject m : list) {
            JsonObject o = m.deepCopy();
            if (tip != RADAR_RAPORTAT) {
                o.addProperty("tipMesajRadarID", RADAR_GENERAT);
                o.addProperty("vehiculId", vid);
                o.addProperty("nrInmatriculare", Store.str(v, "nrInmatriculare"));
                if (here != null) {
                    double km = Store.km(Store.num(here, "latitudine", 0), Store.num(here, "longitudine", 0),
                            Store.num(m, "latitudine", 0), Store.num(m, "longitudine", 0));
                    if (km > RADAR_KM)
                        continue;
                    o.addProperty("distanta", Math.round(km * 1000));
                }
            }
            out.add(o);
        }
        // nearest first when the distances are known, else newest first
        if (here != null && tip != RADAR_RAPORTAT)
            out.sort(Comparator.comparingDouble(o -> Store.num(o, "distanta", 0)));
        else
            out.sort((a, b) -> Store.str(b, "data").compareTo(Store.str(a, "data")));
        JsonArray results = new JsonArray();
        for (JsonObject o : out)
            results.add(o);
        r.json(Req.ok(results));
    }

    /** GET mesajeradar/insertmesaj?companieId=&vehiculId=&tipRadarId=1|2&sensRadarId=1|2&lang= : a radar at the vehicle's position. */
    static void insertRadar(Req r) throws Exception {
        JsonObject v = StartApi.vehicle(r);
        if (unknownVehicle(r, v))
            return;
        int tipRadar = r.intParam("tipRadarId", 0), sens = r.intParam("sensRadarId", 0);
        if (tipRadar < 1 || tipRadar > 2 || sens < 1 || sens > 2) {
            r.json(Req.error(r.text("Tip sau sens de radar invalid.", "Invalid radar type or direction.")));
            return;
        }
        JsonObject here = lastPosition(v);
        if (here == null) {
            r.json(Req.error(r.text("Pozitia vehiculului nu este cunoscuta.", "The vehicle's position is not known.")));
            return;
        }
        double lat = Store.num(here, "latitudine", 0), lon = Store.num(here, "longitudine", 0);
        JsonObject m = new JsonObject();
        m.addProperty("companieId", r.session.companieId());
        m.addProperty("tipMesajRadarID", RADAR_RAPORTAT);
        m.addProperty("tipRadarID", tipRadar);
        m.addProperty("sensRadarID", sens);
        m.addProperty("vehiculIdExpeditor", id(v));
        m.addProperty("nrInmatriculareExpeditor", Store.str(v, "nrInmatriculare"));
        m.addProperty("data", Store.now());
        m.addProperty("latitudine", lat);
        m.addProperty("longitudine", lon);
        JsonObject near = Store.nearestAddress(lat, lon);
        if (near != null)
            m.addProperty("adresa", Store.str(near, "adresa"));
        JsonArray results = new JsonArray();
        results.add(Store.insert("mesajeRadar", "mesajID", m).deepCopy());
        r.json(echo(Req.ok(results), "insert"));
    }

    // SOS

    /**
     * GET mesajesos/insertmesaj?companieId=&vehiculId=&anulare=true|false&userId=&lang= : an alarm at
     * the vehicle's last position, or the cancel of its open alarm (refused when there is none).
     */
    static void sos(Req r) throws Exception {
        JsonObject v = StartApi.vehicle(r);
        if (unknownVehicle(r, v))
            return;
        JsonObject m;
        if (r.boolParam("anulare")) {
            m = null;
            for (JsonObject s : Store.where("mesajeSOS", s -> Store.is(s, "vehiculId", id(v)) && !Store.flag(s, "anulat")))
                m = s;
            if (m == null) {
                r.json(Req.error(r.text("Nu exista o alarma SOS activa.", "There is no active SOS alarm.")));
                return;
            }
            m.addProperty("anulat", true);
            m.addProperty("dataAnulare", Store.now());
        } else {
            m = new JsonObject();
            m.addProperty("companieId", r.session.companieId());
            m.addProperty("vehiculId", id(v));
            m.addProperty("userId", r.param("userId", Store.str(r.session.user, "user_id")));
            m.addProperty("data", Store.now());
            m.addProperty("anulat", false);
            JsonObject here = lastPosition(v);
            if (here != null) {
                m.addProperty("latitudine", Store.num(here, "latitudine", 0));
                m.addProperty("longitudine", Store.num(here, "longitudine", 0));
            }
            Store.insert("mesajeSOS", "mesajId", m);
        }
        JsonArray results = new JsonArray();
        results.add(m.deepCopy());
        r.json(echo(Req.ok(results), "insert"));
    }

    // Tickets

    /** GET tichete?companieId=&vehiculId=&dataStart=&dataStop=&userId=&lang= : the vehicle's tickets in the range, newest first. */
    static void tichete(Req r) throws Exception {
        JsonObject v = StartApi.vehicle(r);
        if (unknownVehicle(r, v))
            return;
        String start = r.param("dataStart", ""), stop = r.param("dataStop", "9999");
        List<JsonObject> list = Store.where("tichete", t -> Store.is(t, "companieId", r.session.companieId())
                && Store.is(t, "vehiculId", id(v)) && Store.str(t, "data") != null
                && Store.str(t, "data").compareTo(start) >= 0 && Store.str(t, "data").compareTo(stop) <= 0);
        list.sort((a, b) -> Store.str(b, "data").compareTo(Store.str(a, "data")));
        JsonArray results = new JsonArray();
        for (JsonObject t : list)
            results.add(Store.pick(t, TICHET));
        r.json(Req.ok(results));
    }

    /**
     * POST tichete, JSON PostRQ&lt;Tichet&gt; {companieId, companie, user_id, user_name, elemente:[Tichet]}:
     * id 0 adds a ticket, another id changes that ticket. Type and status are required; their names
     * come from the lookups. Answers the saved tickets in "elemente".
     */
    static void saveTichete(Req r) throws Exception {
        JsonObject rq = r.bodyJson();
        JsonArray in = rq.has("elemente") && rq.get("elemente").isJsonArray() ? rq.getAsJsonArray("elemente") : new JsonArray();
        if (in.isEmpty()) {
            r.json(Req.error(r.text("Niciun tichet de salvat.", "No ticket to save.")));
            return;
        }
        JsonArray saved = new JsonArray();
        for (JsonElement e : in) {
            JsonObject t = e.getAsJsonObject();
            JsonObject v = Store.find("vehicule", "vehiculId", Store.str(t, "vehiculId"));
            String tip = lookup("GPS_TIPURITICHETE", Store.str(t, "tipTichetId"));
            String status = lookup("GPS_STATUSURITICHETE", Store.str(t, "statusId"));
            if (v == null || !Store.is(v, "companieId", r.session.companieId()) || tip == null || status == null
                    || Store.str(t, "data") == null) {
                r.json(Req.error(r.text("Vehiculul, data, tipul si statusul tichetului sunt obligatorii.",
                        "The ticket's vehicle, date, type and status are required.")));
                return;
            }
            JsonObject rec = Store.pick(t, TICHET);
            rec.addProperty("tipTichet", tip);
            rec.addProperty("status", status);
            rec.addProperty("companieId", r.session.companieId());
            int id = (int) Store.num(t, "id", 0);
            if (id > 0) {
                JsonObject old = Store.find("tichete", "id", id);
                if (old == null || !Store.is(old, "companieId", r.session.companieId())) {
                    r.json(Req.error(r.text("Tichet necunoscut.", "Unknown ticket.")));
                    return;
                }
                for (String f : TICHET)
                    old.remove(f);
                for (String f : rec.keySet())
                    old.add(f, rec.get(f));
                rec = old;
            } else {
                rec = Store.insert("tichete", "id", rec);
            }
            saved.add(Store.pick(rec, TICHET));
        }
        JsonObject o = Req.ok(new JsonArray());
        o.add("elemente", saved);
        r.json(o);
    }

    /** The description of the lookup entry with this id, or null. */
    private static String lookup(String nomenclator, String id) {
        JsonObject all = Store.data.has("nomenclatoare") ? Store.data.getAsJsonObject("nomenclatoare") : new JsonObject();
        if (id == null || !all.has(nomenclator))
            return null;
        for (JsonElement e : all.getAsJsonArray(nomenclator))
            if (Store.is(e.getAsJsonObject(), "id", id))
                return Store.str(e.getAsJsonObject(), "descriere");
        return null;
    }
}
