// Stand-in for the fleet server: the endpoints of the route screens (the day's stops, a stop's
// status and delivery window, rerouting, the clients and their positions) and the SOAP geocoder.
package fleetserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import java.io.StringReader;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * THE GEOCODER (SOAP, POST text/xml, no token) answers on every geocoding host the code names
 * (Utils.URL_GEOCODING, URL_GEOCODING2, RoutesGeocodingAsyncTask's hosts), path
 * {@code /geocoding/online.asmx}. The request's {@code Credentials User= Password= Company=} must name
 * a user of that company. Forward ({@code GeocodingRequest/GeocodingRQ/Address}): the held address
 * (Store.addresses) that equals the text, ignoring case and punctuation, else the one containing it
 * or contained in it. Reverse ({@code GeocodingReverseRequest/GeocodingReverseRQ/Latitude, Longitude}):
 * the nearest held address. Answer, in the namespace http://www.renrerex.ro/:
 * <pre>
 *   ...&lt;GeocodingRS&gt;
 *        &lt;Address&gt;&lt;Latitude&gt;44.4275&lt;/Latitude&gt;&lt;Longitude&gt;26.104&lt;/Longitude&gt;&lt;Address&gt;Bd. Unirii 15, Bucuresti&lt;/Address&gt;&lt;/Address&gt;
 *        &lt;AddressParsed&gt;&lt;Street&gt;..&lt;/Street&gt;&lt;Number&gt;..&lt;/Number&gt;&lt;City&gt;..&lt;/City&gt;&lt;/AddressParsed&gt;
 *      &lt;/GeocodingRS&gt;...
 * </pre>
 * Nothing found: no outer Address, only AddressParsed (the parts read from the request). Wrong
 * credentials: HTTP 500 with a SOAP Fault.
 */
public class RouteApi {
    public static final String GEOCODER_PATH = "/geocoding/online.asmx";
    static final String NS = "http://www.renrerex.ro/";

    static void register() {
        FleetServer.route("sarcini", RouteApi::sarcini);
        FleetServer.route("sarcini/updatestatus", RouteApi::updateStatus);
        FleetServer.route("sarcini/updateinterval", RouteApi::updateInterval);
        FleetServer.route("routing/punctedeatins", RouteApi::rerutare);
        FleetServer.route("clienti", RouteApi::client);
        FleetServer.route("clienti/filtru", RouteApi::clientiFiltru);
        FleetServer.route("clienti/updatelocation", RouteApi::updateLocation);
        FleetServer.routeOpen(GEOCODER_PATH, RouteApi::geocoding);
    }

    /** The company's stop with this id, or null. */
    static JsonObject sarcina(Req r, long punctDeAtinsId) {
        JsonObject s = Store.find("sarcini", "punctDeAtinsID", punctDeAtinsId);
        return s != null && Store.is(s, "companieId", r.session.companieId()) ? s : null;
    }

    static JsonArray copies(List<JsonObject> records) {
        JsonArray a = new JsonArray();
        for (JsonObject o : records)
            a.add(o.deepCopy());
        return a;
    }

    static JsonObject withElemente(List<JsonObject> records) {
        JsonObject o = Req.ok();
        o.add("elemente", copies(records));
        return o;
    }

    /** GET sarcini?companieId=&vehiculId=&data=yyyy-MM-dd&lang=&userId= : the vehicle's stops of the day, by dataOrdonare. */
    static void sarcini(Req r) throws Exception {
        JsonObject v = StartApi.vehicle(r);
        String day = r.param("data", "");
        if (v == null || Store.parse(day) == null) {
            r.json(Req.error(r.text("Vehicul sau data invalida.", "Invalid vehicle or date.")));
            return;
        }
        int vid = v.get("vehiculId").getAsInt();
        List<JsonObject> list = Store.where("sarcini", s -> Store.is(s, "companieId", r.session.companieId())
                && Store.is(s, "vehiculId", vid) && Store.sameDay(s, "dataSosireProgramata", day));
        list.sort((a, b) -> Store.str(a, "dataOrdonare").compareTo(Store.str(b, "dataOrdonare")));
        r.json(Req.ok(copies(list)));
    }

    /**
     * GET sarcini/updatestatus?punctDeAtinsId=&statusId=&latitudine=&longitudine=&userId=[&observatii=][&toate=true][&adresa=]&companieId=
     * Gives the stop (with toate=true every stop of its client that day) the status; statusID (1 missed,
     * 2 late, 3 on time, 4 not reached, 5 early) follows from the status's task state and the arrival
     * time against the delivery window; dataLivrare is set when the task closes. Each change is kept in
     * "istoricStatusuri" with the position, address and notes sent.
     */
    static void updateStatus(Req r) throws Exception {
        JsonObject s = sarcina(r, r.longParam("punctDeAtinsId", 0));
        JsonObject st = Store.find("statusuri", "id", r.intParam("statusId", 0));
        if (s == null || st == null || !Store.is(st, "companieId", r.session.companieId()) || !Store.flag(st, "activ")) {
            r.json(Req.error(r.text("Punct de atins sau status necunoscut.", "Unknown stop or status.")));
            return;
        }
        List<JsonObject> targets = new ArrayList<>();
        targets.add(s);
        if (r.boolParam("toate") && Store.str(s, "clientId") != null)
            for (JsonObject o : Store.where("sarcini", o -> o != s && Store.is(o, "clientId", Store.str(s, "clientId"))
                    && Store.is(o, "vehiculId", Store.str(s, "vehiculId"))
                    && Store.sameDay(o, "dataSosireProgramata", Store.str(s, "dataSosireProgramata"))))
                targets.add(o);
        int taskState = (int) Store.num(st, "statusSarcinaId", 1);
        String now = Store.now();
        for (JsonObject t : targets) {
            t.addProperty("statusPunctDeAtinsID", st.get("id").getAsInt());
            t.addProperty("statusPunctDeAtins", Store.str(st, "descriere"));
            t.addProperty("statusSarcinaID", taskState);
            t.addProperty("statusSarcina", Store.str(st, "statusSarcina"));
            if (taskState >= 3 && taskState <= 4 && Store.str(t, "dataSosireReala") == null)
                t.addProperty("dataSosireReala", now);
            if (taskState == 4)
                t.addProperty("dataLivrare", now);
            t.addProperty("statusID", statusID(t, taskState));

            JsonObject h = new JsonObject();
            h.addProperty("punctDeAtinsID", t.get("punctDeAtinsID").getAsLong());
            h.addProperty("statusId", st.get("id").getAsInt());
            h.addProperty("data", now);
            h.addProperty("userId", r.param("userId", ""));
            if (r.doubleParam("latitudine") != null)
                h.addProperty("latitudine", r.doubleParam("latitudine"));
            if (r.doubleParam("longitudine") != null)
                h.addProperty("longitudine", r.doubleParam("longitudine"));
            h.addProperty("observatii", r.param("observatii", ""));
            h.addProperty("adresa", r.param("adresa", ""));
            Store.insert("istoricStatusuri", "id", h);
        }
        r.json(Req.ok(copies(targets)));
    }

    private static int statusID(JsonObject t, int taskState) {
        if (taskState == 5)
            return 1;
        if (taskState < 3)
            return 4;
        LocalDateTime arrived = Store.parse(Store.str(t, "dataSosireReala"));
        LocalDateTime planned = Store.parse(Store.str(t, "dataSosireProgramata"));
        if (arrived == null || planned == null)
            return 3;
        LocalDateTime from = planned, to = planned;
        try {
            from = planned.toLocalDate().atTime(LocalTime.parse(Store.str(t, "oraMin")));
            to = planned.toLocalDate().atTime(LocalTime.parse(Store.str(t, "oraMax")));
        } catch (Exception ignored) {
        }
        return arrived.isBefore(from) ? 5 : arrived.isAfter(to) ? 2 : 3;
    }

    /** GET sarcini/updateinterval?punctDeAtinsId=&oraMin=HH:mm&oraMax=HH:mm&userId=&companieId= : the stop's delivery window. */
    static void updateInterval(Req r) throws Exception {
        JsonObject s = sarcina(r, r.longParam("punctDeAtinsId", 0));
        String min = r.param("oraMin", ""), max = r.param("oraMax", "");
        if (s == null || !min.matches("\\d{2}:\\d{2}") || !max.matches("\\d{2}:\\d{2}")) {
            r.json(Req.error(r.text("Punct de atins sau interval invalid.", "Invalid stop or interval.")));
            return;
        }
        s.addProperty("oraMin", min);
        s.addProperty("oraMax", max);
        List<JsonObject> one = new ArrayList<>();
        one.add(s);
        r.json(Req.ok(copies(one)));
    }

    /**
     * POST routing/punctedeatins, JSON ComenziRQ: elemente[0] is the start (the driver's position), the
     * rest the open stops (punctDeAtinsId). The stops are ordered nearest first from the start (those
     * without a position last) and take, in that order, the schedule slots (planned arrival, departure,
     * ordering date) they held between them. Their ordineInRuta/ordineOprire count from 1 (the route
     * starts here), or, with query_key "StartDupaProgramSofer" (the stops already done stay in the
     * route), go on from the numbers they held. echo = the number of stops routed.
     */
    static void rerutare(Req r) throws Exception {
        JsonObject rq = r.bodyJson();
        JsonArray el = rq.has("elemente") && rq.get("elemente").isJsonArray() ? rq.getAsJsonArray("elemente") : new JsonArray();
        if (!Store.is(rq, "companieId", r.session.companieId()) || el.size() < 2) {
            r.json(Req.error(r.text("Nimic de rutat.", "Nothing to route.")));
            return;
        }
        JsonObject start = el.get(0).getAsJsonObject();
        double lat = Store.num(start, "latitudine", 0), lon = Store.num(start, "longitudine", 0);
        List<JsonObject> stops = new ArrayList<>();
        for (int i = 1; i < el.size(); i++) {
            JsonObject s = sarcina(r, (long) Store.num(el.get(i).getAsJsonObject(), "punctDeAtinsId", 0));
            if (s != null && !stops.contains(s))
                stops.add(s);
        }
        if (stops.isEmpty() || (lat == 0 && lon == 0)) {
            r.json(Req.error(r.text("Nimic de rutat.", "Nothing to route.")));
            return;
        }
        // the slots and numbers the stops hold now, in their order
        List<JsonObject> slots = new ArrayList<>(stops);
        slots.sort((a, b) -> Store.str(a, "dataOrdonare").compareTo(Store.str(b, "dataOrdonare")));
        List<String[]> times = new ArrayList<>();
        for (JsonObject s : slots)
            times.add(new String[]{Store.str(s, "dataSosireProgramata"), Store.str(s, "dataPlecareProgramata"), Store.str(s, "dataOrdonare")});
        List<Integer> numbers = new ArrayList<>();
        for (JsonObject s : stops)
            numbers.add((int) Store.num(s, "ordineInRuta", 0));
        numbers.sort(null);

        // nearest first
        List<JsonObject> left = new ArrayList<>(stops), ordered = new ArrayList<>();
        while (!left.isEmpty()) {
            JsonObject next = null;
            double best = Double.MAX_VALUE;
            for (JsonObject s : left) {
                double sLat = Store.num(s, "latitudine", 0), sLon = Store.num(s, "longitudine", 0);
                if (sLat == 0 || sLon == 0)
                    continue;
                double d = Store.km(lat, lon, sLat, sLon);
                if (d < best) {
                    best = d;
                    next = s;
                }
            }
            if (next == null)
                next = left.get(0);
            else {
                lat = Store.num(next, "latitudine", 0);
                lon = Store.num(next, "longitudine", 0);
            }
            left.remove(next);
            ordered.add(next);
        }

        boolean keepDone = "StartDupaProgramSofer".equals(Store.str(rq, "query_key"));
        for (int i = 0; i < ordered.size(); i++) {
            JsonObject s = ordered.get(i);
            s.addProperty("dataSosireProgramata", times.get(i)[0]);
            s.addProperty("dataPlecareProgramata", times.get(i)[1]);
            s.addProperty("dataOrdonare", times.get(i)[2]);
            int n = keepDone ? numbers.get(i) : i + 1;
            s.addProperty("ordineInRuta", n);
            s.addProperty("ordineOprire", n);
            s.addProperty("ordineOprireClient", n);
        }
        JsonObject o = Req.ok(copies(ordered));
        o.addProperty("echo", String.valueOf(ordered.size()));
        r.json(o);
    }

    /** GET clienti?companieId=&userId=&lang=&clientId= : one client, in elemente. */
    static void client(Req r) throws Exception {
        JsonObject c = Store.find("clienti", "clientId", r.param("clientId"));
        if (c == null || !Store.is(c, "companieId", r.session.companieId())) {
            r.json(Req.error(r.text("Client necunoscut.", "Unknown client.")));
            return;
        }
        List<JsonObject> one = new ArrayList<>();
        one.add(c);
        r.json(withElemente(one));
    }

    /** GET clienti/filtru?companieId=&userId=&lang=&descriere= : the company's clients whose name contains the text. */
    static void clientiFiltru(Req r) throws Exception {
        String text = r.param("descriere", "").trim().toLowerCase(Locale.ROOT);
        List<JsonObject> list = Store.where("clienti", c -> Store.is(c, "companieId", r.session.companieId())
                && !Store.flag(c, "sters") && Store.str(c, "descriere") != null
                && Store.str(c, "descriere").toLowerCase(Locale.ROOT).contains(text));
        list.sort((a, b) -> Store.str(a, "descriere").compareToIgnoreCase(Store.str(b, "descriere")));
        r.json(withElemente(list));
    }

    /**
     * GET clienti/updatelocation?companieId=&poiId=&latitudine=&longitudine=&adresa=&lang=&userId=&tipGeocodare=[&clientId=]
     * Sets the position (and, when sent, the address) of the client (by clientId, else by its
     * punctInteresId) and of every stop at that point of interest, which `sarcini` then returns.
     * elemente[0] is the client, or for a point without a client the point itself.
     */
    static void updateLocation(Req r) throws Exception {
        int comp = r.session.companieId();
        Double lat = r.doubleParam("latitudine"), lon = r.doubleParam("longitudine");
        String adresa = r.param("adresa", "");
        JsonObject c = r.param("clientId", "").isEmpty() ? null : Store.find("clienti", "clientId", r.param("clientId"));
        if (c == null)
            c = Store.find("clienti", "punctInteresId", r.param("poiId"));
        if (c != null && !Store.is(c, "companieId", comp))
            c = null;
        String poi = c != null ? Store.str(c, "punctInteresId") : r.param("poiId", "");
        List<JsonObject> stops = Store.where("sarcini", s -> Store.is(s, "companieId", comp) && Store.is(s, "idPOI", poi));
        if (lat == null || lon == null || lat == 0 || lon == 0 || (c == null && stops.isEmpty())) {
            r.json(Req.error(r.text("Punct de interes sau pozitie invalida.", "Invalid point of interest or position.")));
            return;
        }
        for (JsonObject s : stops) {
            s.addProperty("latitudine", lat);
            s.addProperty("longitudine", lon);
            if (!adresa.isEmpty())
                s.addProperty("adresaLocatie", adresa);
        }
        if (c == null) {
            c = new JsonObject();
            c.addProperty("punctInteresId", Integer.parseInt(poi));
            c.addProperty("descriere", Store.str(stops.get(0), "denumirePOI"));
            c.addProperty("adresa", Store.str(stops.get(0), "adresaLocatie"));
        }
        c.addProperty("latitudine", lat);
        c.addProperty("longitudine", lon);
        if (!adresa.isEmpty())
            c.addProperty("adresa", adresa);
        c.addProperty("tipGeocodare", r.param("tipGeocodare", "Mobile"));
        c.addProperty("dataModificare", Store.now());
        List<JsonObject> one = new ArrayList<>();
        one.add(c);
        r.json(withElemente(one));
    }

    // The SOAP geocoder

    static void geocoding(Req r) throws Exception {
        Document rq;
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            rq = f.newDocumentBuilder().parse(new InputSource(new StringReader(r.bodyText())));
        } catch (Exception e) {
            fault(r, "soap:Client", "Invalid request");
            return;
        }
        Element cred = first(rq.getDocumentElement(), "Credentials");
        JsonObject user = cred == null ? null : Store.find("utilizatori", "user_name", cred.getAttribute("User"));
        if (user == null || !cred.getAttribute("Password").equals(Store.str(user, "parola"))
                || !Store.is(user, "companieId", cred.getAttribute("Company"))) {
            fault(r, "soap:Client", "Invalid credentials");
            return;
        }
        boolean reverse = first(rq.getDocumentElement(), "GeocodingReverseRequest") != null;
        JsonObject found;
        String query = "";
        if (reverse) {
            found = null;
            try {
                found = Store.nearestAddress(Double.parseDouble(text(rq, "Latitude")), Double.parseDouble(text(rq, "Longitude")));
            } catch (Exception ignored) {
            }
        } else {
            query = text(rq, "Address");
            found = lookUp(query);
        }
        String kind = reverse ? "GeocodingReverse" : "Geocoding";
        StringBuilder x = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>")
                .append("<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>")
                .append("<").append(kind).append("Response xmlns=\"").append(NS).append("\"><").append(kind).append("RS>");
        if (found != null)
            x.append("<Address><Latitude>").append(Store.num(found, "latitudine", 0)).append("</Latitude><Longitude>")
                    .append(Store.num(found, "longitudine", 0)).append("</Longitude><Address>")
                    .append(esc(Store.str(found, "adresa"))).append("</Address></Address>");
        String parsed = found != null ? Store.str(found, "adresa") : query;
        x.append(parsedXml(parsed));
        x.append("</").append(kind).append("RS></").append(kind).append("Response></soap:Body></soap:Envelope>");
        r.send(200, "text/xml;charset=utf-8", x.toString());
    }

    /** The held address equal to the text (ignoring case and punctuation), else one containing it or contained in it. */
    static JsonObject lookUp(String query) {
        String q = key(query);
        if (q.isEmpty())
            return null;
        JsonObject part = null;
        for (JsonObject a : Store.addresses()) {
            String k = key(Store.str(a, "adresa"));
            if (k.equals(q))
                return a;
            if (part == null && (k.contains(q) || q.contains(k)))
                part = a;
        }
        return part;
    }

    private static String key(String s) {
        return s == null ? "" : s.toLowerCase(Locale.ROOT).replaceAll("[^\\p{L}\\p{N}]+", " ").trim();
    }

    /** Street, number and city read from "Street Number, City". */
    private static String parsedXml(String address) {
        String[] parts = address == null ? new String[]{""} : address.split(",", 2);
        String street = parts[0].trim(), number = "";
        int sp = street.lastIndexOf(' ');
        if (sp > 0 && street.substring(sp + 1).matches("\\d+\\w*")) {
            number = street.substring(sp + 1);
            street = street.substring(0, sp);
        }
        String city = parts.length > 1 ? parts[1].trim() : "";
        return "<AddressParsed><Street>" + esc(street) + "</Street><Number>" + esc(number) + "</Number><City>"
                + esc(city) + "</City></AddressParsed>";
    }

    private static void fault(Req r, String code, String text) throws Exception {
        r.send(500, "text/xml;charset=utf-8", "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body><soap:Fault>"
                + "<faultcode>" + code + "</faultcode><faultstring>" + esc(text) + "</faultstring>"
                + "</soap:Fault></soap:Body></soap:Envelope>");
    }

    private static Element first(Element root, String tag) {
        if (root.getTagName().equals(tag) || root.getTagName().endsWith(":" + tag))
            return root;
        NodeList l = root.getElementsByTagName(tag);
        return l.getLength() > 0 ? (Element) l.item(0) : null;
    }

    private static String text(Document d, String tag) {
        Element e = first(d.getDocumentElement(), tag);
        return e == null ? "" : e.getTextContent().trim();
    }

    private static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
