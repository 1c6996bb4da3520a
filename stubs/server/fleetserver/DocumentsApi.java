// Stand-in for the fleet server: the endpoints of the day's documents, ramps and routing plan
// (routing/comenzidocumente, routing/planificaridetaliat, routing/punctedetalii).
package fleetserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class DocumentsApi {

    static void register() {
        FleetServer.route("routing/comenzidocumente", DocumentsApi::comenziDocumente);
        FleetServer.route("routing/planificaridetaliat", DocumentsApi::planificariDetaliat);
        FleetServer.route("routing/punctedetalii", DocumentsApi::puncteDetalii);
    }

    /** The ids of vehiculIdList (comma separated) that are vehicles of the session's company; null if companieId is another company. */
    private static List<String> vehicles(Req r) {
        if (r.intParam("companieId", r.session.companieId()) != r.session.companieId())
            return null;
        List<String> ids = new ArrayList<>();
        for (String id : r.param("vehiculIdList", "").split(",")) {
            JsonObject v = Store.find("vehicule", "vehiculId", id.trim());
            if (v != null && Store.is(v, "companieId", r.session.companieId()))
                ids.add(id.trim());
        }
        return ids;
    }

    /** Whether the record's date field (its day) lies between the start and end days (yyyy-MM-dd), both included. */
    private static boolean inDays(JsonObject rec, String field, String start, String end) {
        String d = Store.str(rec, field);
        if (d == null || d.length() < 10 || start.length() < 10 || end.length() < 10)
            return false;
        d = d.substring(0, 10);
        return d.compareTo(start.substring(0, 10)) >= 0 && d.compareTo(end.substring(0, 10)) <= 0;
    }

    private static Comparator<JsonObject> byNum(String... fields) {
        Comparator<JsonObject> c = Comparator.comparingDouble(o -> Store.num(o, fields[0], 0));
        for (int i = 1; i < fields.length; i++) {
            String f = fields[i];
            c = c.thenComparingDouble(o -> Store.num(o, f, 0));
        }
        return c;
    }

    /**
     * GET routing/comenzidocumente?companieId=&vehiculIdList=&startDateLivrare=&endDateLivrare=&userId=&lang=
     * The document lines of the vehicles' deliveries in those days, in route order, then by document line.
     */
    static void comenziDocumente(Req r) throws Exception {
        List<String> ids = vehicles(r);
        if (ids == null) {
            r.json(Req.error(r.text("Companie necunoscuta.", "Unknown company.")));
            return;
        }
        String start = r.param("startDateLivrare", ""), end = r.param("endDateLivrare", start);
        List<JsonObject> lines = Store.where("comenziDocumente", d -> ids.contains(Store.str(d, "vehiculId"))
                && inDays(d, "dataLivrare", start, end));
        lines.sort(byNum("nrRuta", "ordineInRuta", "livrareId", "ordin"));
        JsonArray results = new JsonArray();
        for (JsonObject d : lines)
            results.add(d.deepCopy());
        r.json(Req.ok(results));
    }

    /**
     * GET routing/planificaridetaliat?companieId=&vehiculIdList=&startDate=&endDate=&userId=&lang=
     * The planned deliveries of the vehicles in those days, by route and order in the route.
     */
    static void planificariDetaliat(Req r) throws Exception {
        List<String> ids = vehicles(r);
        if (ids == null) {
            r.json(Req.error(r.text("Companie necunoscuta.", "Unknown company.")));
            return;
        }
        String start = r.param("startDate", ""), end = r.param("endDate", start);
        List<JsonObject> plan = Store.where("planificari", p -> ids.contains(Store.str(p, "vehiculId"))
                && inDays(p, "dataRuta", start, end));
        plan.sort(byNum("nrRuta", "ordineInRuta"));
        JsonArray results = new JsonArray();
        for (JsonObject p : plan)
            results.add(p.deepCopy());
        r.json(Req.ok(results));
    }

    /**
     * GET routing/punctedetalii?companieId=&livrareId= : the route geometry of one planned delivery of
     * the company (its matrix's points, whose matriceId is the delivery's id), in order.
     */
    static void puncteDetalii(Req r) throws Exception {
        JsonObject livrare = Store.find("planificari", "livrareId", r.param("livrareId"));
        JsonObject v = livrare == null ? null : Store.find("vehicule", "vehiculId", Store.str(livrare, "vehiculId"));
        if (v == null || !Store.is(v, "companieId", r.session.companieId())
                || r.intParam("companieId", r.session.companieId()) != r.session.companieId()) {
            r.json(Req.error(r.text("Livrarea " + r.param("livrareId") + " nu exista.",
                    "Delivery " + r.param("livrareId") + " does not exist.")));
            return;
        }
        List<JsonObject> points = Store.where("puncteMatrice", p -> Store.is(p, "matriceId", Store.str(livrare, "livrareId")));
        points.sort(byNum("punctId"));
        JsonArray results = new JsonArray();
        for (JsonObject p : points)
            results.add(Store.pick(p, "matriceId", "punctId", "latitudine", "longitudine"));
        r.json(Req.ok(results));
    }
}
