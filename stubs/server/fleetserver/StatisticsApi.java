// Stand-in for the fleet server: the endpoints of the daily summary and the trip sheets (sinteza,
// scoring, foaieparcurs, evenimente, foaieparcurs/insertdetalii), computed from the vehicle's trips
// ("foiParcurs"), events ("evenimente") and position reports ("pozitii").
package fleetserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.time.Duration;
import java.time.LocalDateTime;
import java.util.List;

/**
 * The vehicle's track is its events and its position reports together (a report at the time of an
 * event is left out), oldest first. A trip sheet belongs to the day of its dataStart.
 */
public class StatisticsApi {
    /** Above this speed (km/h) a point of the track counts as speeding. */
    static final int SPEED_LIMIT = 50;
    /** A speed change of more than this (km/h) between two points of the track is a harsh acceleration or braking. */
    static final int HARSH_CHANGE = 40;

    static void register() {
        FleetServer.route("sinteza", StatisticsApi::sinteza);
        FleetServer.route("scoring", StatisticsApi::scoring);
        FleetServer.route("foaieparcurs", StatisticsApi::foaieParcurs);
        FleetServer.route("evenimente", StatisticsApi::evenimente);
        FleetServer.route("foaieparcurs/insertdetalii", StatisticsApi::insertDetalii);
    }

    private static boolean within(JsonObject r, String field, LocalDateTime from, LocalDateTime to) {
        LocalDateTime d = Store.parse(Store.str(r, field));
        return d != null && !d.isBefore(from) && d.isBefore(to);
    }

    /** The vehicle's trip sheets that start in [from, to), by start. */
    static List<JsonObject> trips(int vehiculId, LocalDateTime from, LocalDateTime to) {
        List<JsonObject> list = Store.where("foiParcurs", t -> Store.is(t, "vehiculId", vehiculId) && within(t, "dataStart", from, to));
        list.sort((a, b) -> Store.str(a, "dataStart").compareTo(Store.str(b, "dataStart")));
        return list;
    }

    /** The vehicle's track in [from, to). */
    static List<JsonObject> track(int vehiculId, LocalDateTime from, LocalDateTime to) {
        List<JsonObject> list = Store.where("evenimente", e -> Store.is(e, "vehiculId", vehiculId) && within(e, "data", from, to));
        for (JsonObject p : Store.where("pozitii", p -> Store.is(p, "vehiculId", vehiculId) && within(p, "data", from, to)))
            if (list.stream().noneMatch(e -> Store.str(e, "data").equals(Store.str(p, "data"))))
                list.add(p);
        list.sort((a, b) -> Store.str(a, "data").compareTo(Store.str(b, "data")));
        return list;
    }

    /** A trip sheet's own span, its stop included. */
    private static List<JsonObject> track(int vehiculId, JsonObject trip) {
        LocalDateTime start = Store.parse(Store.str(trip, "dataStart")), stop = Store.parse(Store.str(trip, "dataStop"));
        return track(vehiculId, start, stop == null ? start.toLocalDate().plusDays(1).atStartOfDay() : stop.plusSeconds(1));
    }

    private static boolean refused(Req r, JsonObject v, LocalDateTime from, LocalDateTime to) throws Exception {
        if (v == null) {
            r.json(Req.error(r.text("Vehicul necunoscut.", "Unknown vehicle.")));
            return true;
        }
        if (from == null || to == null || !from.isBefore(to)) {
            r.json(Req.error(r.text("Interval invalid.", "Invalid interval.")));
            return true;
        }
        return false;
    }

    /**
     * GET sinteza?companieId=&dataStart=&dataStop=&userId=&vehiculId=&lang= : one summary of the
     * trips that start in [dataStart, dataStop): distance, fuel, running hours (the trips' minutes),
     * of which stationary (track points in a trip's span where the speed stays 0), on-duty share
     * (oreInteresServiciu weighted by minutes), average speed (distance / running hours), top speed
     * (trips and track), odometers of the first and last trip, the vehicle's fuel level and tank.
     */
    static void sinteza(Req r) throws Exception {
        JsonObject v = StartApi.vehicle(r);
        LocalDateTime from = Store.parse(r.param("dataStart")), to = Store.parse(r.param("dataStop"));
        if (refused(r, v, from, to))
            return;
        int id = v.get("vehiculId").getAsInt();
        List<JsonObject> trips = trips(id, from, to);
        double km = 0, litres = 0, minutes = 0, onDuty = 0, idle = 0;
        int top = 0;
        for (JsonObject t : trips) {
            double min = Store.num(t, "minute", 0);
            km += Store.num(t, "distanta", 0);
            litres += Store.num(t, "consumLitri", 0);
            minutes += min;
            onDuty += min * Store.num(t, "oreInteresServiciu", 0) / 100;
            top = Math.max(top, (int) Store.num(t, "vitezaMax", 0));
            List<JsonObject> points = track(id, t);
            for (int i = 1; i < points.size(); i++)
                if (Store.num(points.get(i - 1), "viteza", 0) == 0 && Store.num(points.get(i), "viteza", 0) == 0)
                    idle += Duration.between(Store.parse(Store.str(points.get(i - 1), "data")),
                            Store.parse(Store.str(points.get(i), "data"))).getSeconds() / 60.0;
        }
        for (JsonObject p : track(id, from, to))
            top = Math.max(top, (int) Store.num(p, "viteza", 0));
        double hours = minutes / 60;

        JsonObject s = new JsonObject();
        s.addProperty("vehiculId", id);
        s.addProperty("nrInmatriculare", Store.str(v, "nrInmatriculare"));
        s.addProperty("dataStart", from.format(Store.DATE_TIME));
        s.addProperty("dataStop", to.format(Store.DATE_TIME));
        if (!trips.isEmpty()) {
            s.add("odometruStart", trips.get(0).get("odometruStart"));
            s.add("odometruStop", trips.get(trips.size() - 1).get("odometruStop"));
        }
        s.addProperty("distantaKm", km);
        s.addProperty("consum", litres);
        s.addProperty("consumMediuKm", km > 0 ? litres * 100 / km : 0);
        s.addProperty("consumMediuOra", hours > 0 ? litres / hours : 0);
        s.addProperty("oreInteresServiciu", minutes > 0 ? onDuty * 100 / minutes : 0);
        s.addProperty("oreFunctionare", hours);
        s.addProperty("oreFunctionarePeLoc", idle / 60);
        s.addProperty("oreFunctionareInMers", (minutes - idle) / 60);
        s.addProperty("vitezaMedie", hours > 0 ? (int) Math.round(km / hours) : 0);
        s.addProperty("vitezaMax", top);
        if (v.has("nivelCombustibil"))
            s.add("nivelCombustibil", v.get("nivelCombustibil"));
        if (v.has("capacitateRezervor"))
            s.add("capacitateRezervor", v.get("capacitateRezervor"));
        JsonArray results = new JsonArray();
        results.add(s);
        r.json(Req.ok(results));
    }

    /**
     * GET scoring?companieId=&dataStart=&dataStop=&userId=&vehiculId=&lang=&scoringFlota=false : the
     * vehicle's driving score over its track in [dataStart, dataStop): points above SPEED_LIMIT,
     * harsh accelerations and brakings (HARSH_CHANGE between two points); statusId = 1 + their
     * number, at most 5 (Scoring.EXCEPTIONAL .. DANGEROUS). No results when the track is empty.
     */
    static void scoring(Req r) throws Exception {
        JsonObject v = StartApi.vehicle(r);
        LocalDateTime from = Store.parse(r.param("dataStart")), to = Store.parse(r.param("dataStop"));
        if (refused(r, v, from, to))
            return;
        List<JsonObject> points = track(v.get("vehiculId").getAsInt(), from, to);
        JsonArray results = new JsonArray();
        if (!points.isEmpty()) {
            int over = 0, acc = 0, dec = 0;
            for (int i = 0; i < points.size(); i++) {
                double speed = Store.num(points.get(i), "viteza", 0);
                if (speed > SPEED_LIMIT)
                    over++;
                if (i > 0) {
                    double change = speed - Store.num(points.get(i - 1), "viteza", 0);
                    if (change > HARSH_CHANGE)
                        acc++;
                    if (change < -HARSH_CHANGE)
                        dec++;
                }
            }
            int status = Math.min(5, 1 + over + acc + dec);
            String[] ro = {"Exceptional", "Sigur", "Normal", "Nesigur", "Periculos"};
            String[] en = {"Exceptional", "Safe", "Normal", "Unsafe", "Dangerous"};
            JsonObject s = new JsonObject();
            s.addProperty("vehiculSofer", Store.str(v, "nrInmatriculare"));
            s.addProperty("statusId", status);
            s.addProperty("statusDescriere", r.text(ro[status - 1], en[status - 1]));
            s.addProperty("depasiri", over);
            s.addProperty("accelerari", acc);
            s.addProperty("decelerari", dec);
            results.add(s);
        }
        r.json(Req.ok(results));
    }

    /** GET foaieparcurs?companieId=&vehiculId=&dataFiltru=yyyy-MM-dd&userId=&lang= : the day's trip sheets. */
    static void foaieParcurs(Req r) throws Exception {
        JsonObject v = StartApi.vehicle(r);
        LocalDateTime day = Store.parse(r.param("dataFiltru"));
        if (refused(r, v, day, day == null ? null : day.plusDays(1)))
            return;
        JsonArray results = new JsonArray();
        for (JsonObject t : trips(v.get("vehiculId").getAsInt(), day, day.plusDays(1)))
            results.add(t.deepCopy());
        r.json(Req.ok(results));
    }

    /** GET evenimente?companieId=&userId=&vehiculId=&dataStart=&dataStop=&lang= : the track in [dataStart, dataStop]. */
    static void evenimente(Req r) throws Exception {
        JsonObject v = StartApi.vehicle(r);
        LocalDateTime from = Store.parse(r.param("dataStart")), to = Store.parse(r.param("dataStop"));
        if (refused(r, v, from, to == null ? null : to.plusSeconds(1)))
            return;
        JsonArray results = new JsonArray();
        for (JsonObject p : track(v.get("vehiculId").getAsInt(), from, to.plusSeconds(1)))
            results.add(Store.pick(p, "id", "vehiculId", "data", "latitudine", "longitudine", "viteza", "adresa"));
        r.json(Req.ok(results));
    }

    /**
     * GET foaieparcurs/insertdetalii?vehiculId=&dataStart=&evenimentTraseuId=&userId=&companieId=
     * [&soferId=][&observatii=] : sets the observations of the vehicle's trip sheet with that id and
     * start; no observatii (the app leaves an empty text out) clears them.
     */
    static void insertDetalii(Req r) throws Exception {
        JsonObject v = StartApi.vehicle(r);
        LocalDateTime start = Store.parse(r.param("dataStart"));
        JsonObject trip = null;
        if (v != null && start != null)
            for (JsonObject t : Store.where("foiParcurs", t -> Store.is(t, "traseuId", r.param("evenimentTraseuId"))
                    && Store.is(t, "vehiculId", v.get("vehiculId").getAsInt()) && start.equals(Store.parse(Store.str(t, "dataStart")))))
                trip = t;
        if (trip == null) {
            r.json(Req.error(r.text("Foaia de parcurs nu exista.", "No such trip sheet.")));
            return;
        }
        trip.addProperty("observatii", r.param("observatii", ""));
        JsonArray results = new JsonArray();
        results.add(trip.deepCopy());
        r.json(Req.ok(results));
    }
}
