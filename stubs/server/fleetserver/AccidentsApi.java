// Stand-in for the fleet server: the endpoints of the vehicle's accidents (list, save, delete), of the
// lookup lists (filtru/nomenclator, any code held in data.json's "nomenclatoare") and of the day's
// compliance checks (list and save).
package fleetserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.time.LocalDateTime;
import java.util.List;

public class AccidentsApi {
    /** The fields of an accident that the app's models.Accident reads. */
    static final String[] ACCIDENT = {"id", "sofer", "soferId", "vehiculId", "nrInmatriculare", "data", "adresa",
            "tipEvenimentRutier", "tipEvenimentRutierId", "tipAccident", "tipAccidentId", "tipDauna", "tipDaunaId",
            "tipVatamare", "tipVatamareId", "cauzaEvenimentRutier", "cauzaEvenimentRutierId", "conditiiDrum",
            "conditiiDrumId", "conditiiMediu", "conditiiMediuId", "observatii", "dataRaportare"};
    /** The fields of a compliance check that the app's models.Conformitate reads. */
    static final String[] CONFORMITATE = {"conformitateId", "data", "vehiculId", "nrInmatriculare", "tipConformitateId",
            "tipConformitate", "statusId", "status", "utilizator", "userId", "observatii"};

    static void register() {
        FleetServer.route("accidente", AccidentsApi::accidente);
        FleetServer.route("accidente/deleteById", AccidentsApi::deleteAccident);
        FleetServer.route("filtru/nomenclator", AccidentsApi::nomenclator);
        FleetServer.route("conformitati", AccidentsApi::conformitati);
    }

    /** GET accidente?companieId=&userId=&lang=&vehiculId= (newest first); POST accidente, PostRQ&lt;Accident&gt;. */
    static void accidente(Req r) throws Exception {
        if ("POST".equals(r.method())) {
            saveAccident(r);
            return;
        }
        JsonObject v = StartApi.vehicle(r);
        if (v == null) {
            r.json(Req.error(r.text("Vehicul necunoscut.", "Unknown vehicle.")));
            return;
        }
        int compId = r.session.companieId(), vehiculId = v.get("vehiculId").getAsInt();
        List<JsonObject> list = Store.where("accidente",
                a -> Store.is(a, "companieId", compId) && Store.is(a, "vehiculId", vehiculId));
        list.sort((a, b) -> String.valueOf(Store.str(b, "data")).compareTo(String.valueOf(Store.str(a, "data"))));
        JsonArray results = new JsonArray();
        for (JsonObject a : list)
            results.add(Store.pick(a, ACCIDENT));
        r.json(Req.ok(results));
    }

    /**
     * Inserts the accident (id 0) or updates the company's accident with that id. The vehicle must
     * be the company's and the accident's date must be given. Answers elemente = [the stored accident].
     */
    static void saveAccident(Req r) throws Exception {
        JsonObject rq = r.bodyJson();
        JsonArray elemente = rq.has("elemente") && rq.get("elemente").isJsonArray() ? rq.getAsJsonArray("elemente") : new JsonArray();
        if (elemente.size() == 0 || !elemente.get(0).isJsonObject()) {
            r.json(Req.error(r.text("Lipseste accidentul.", "The accident is missing.")));
            return;
        }
        JsonObject a = elemente.get(0).getAsJsonObject();
        int compId = r.session.companieId();
        JsonObject v = Store.find("vehicule", "vehiculId", Store.str(a, "vehiculId"));
        if (v == null || !Store.is(v, "companieId", compId)) {
            r.json(Req.error(r.text("Vehicul necunoscut.", "Unknown vehicle.")));
            return;
        }
        if (Store.parse(Store.str(a, "data")) == null) {
            r.json(Req.error(r.text("Lipseste data accidentului.", "The accident's date is missing.")));
            return;
        }
        long id = (long) Store.num(a, "id", 0);
        JsonObject rec;
        if (id > 0) {
            rec = Store.find("accidente", "id", id);
            if (rec == null || !Store.is(rec, "companieId", compId)) {
                r.json(Req.error(r.text("Accidentul nu exista.", "The accident does not exist.")));
                return;
            }
            for (String f : ACCIDENT)
                if (!f.equals("id"))
                    rec.add(f, a.has(f) ? a.get(f).deepCopy() : JsonNull.INSTANCE);
        } else {
            rec = Store.pick(a, ACCIDENT);
            rec.remove("id");
            rec.addProperty("companieId", compId);
            rec = Store.insert("accidente", "id", rec);
        }
        rec.addProperty("nrInmatriculare", Store.str(v, "nrInmatriculare"));
        JsonArray saved = new JsonArray();
        saved.add(Store.pick(rec, ACCIDENT));
        JsonObject o = Req.ok(new JsonArray());
        o.add("elemente", saved);
        r.json(o);
    }

    /** DELETE accidente/deleteById?id=&userId=&companieId= : removes the company's accident. */
    static void deleteAccident(Req r) throws Exception {
        int compId = r.session.companieId();
        JsonArray all = Store.list("accidente");
        for (int i = 0; i < all.size(); i++) {
            JsonObject a = all.get(i).getAsJsonObject();
            if (Store.is(a, "id", r.longParam("id", -1)) && Store.is(a, "companieId", compId)) {
                all.remove(i);
                r.json(Req.ok(new JsonArray()));
                return;
            }
        }
        r.json(Req.error(r.text("Accidentul nu exista.", "The accident does not exist.")));
    }

    /** GET filtru/nomenclator?companieId=&nomenclator=<code>&userId=&lang= : the lookup list of that code. */
    static void nomenclator(Req r) throws Exception {
        JsonObject all = Store.data.has("nomenclatoare") ? Store.data.getAsJsonObject("nomenclatoare") : new JsonObject();
        String code = r.param("nomenclator", "");
        if (!all.has(code)) {
            r.json(Req.error(r.text("Nomenclator necunoscut: " + code, "Unknown lookup list: " + code)));
            return;
        }
        JsonArray results = new JsonArray();
        for (JsonElement e : all.getAsJsonArray(code))
            results.add(Store.pick(e.getAsJsonObject(), "id", "descriere", "selectat"));
        r.json(Req.ok(results));
    }

    /**
     * GET conformitati?companieId=&vehiculId=&data=&userId=&lang= : one item per compliance type of
     * the company, with the status stored for the vehicle on that day (none: statusId null).
     * POST conformitati, PostRQ&lt;Conformitate&gt; : stores each item's status for its vehicle, day and type.
     */
    static void conformitati(Req r) throws Exception {
        if ("POST".equals(r.method())) {
            saveConformitati(r);
            return;
        }
        JsonObject v = StartApi.vehicle(r);
        LocalDateTime day = Store.parse(r.param("data"));
        if (v == null || day == null) {
            r.json(Req.error(r.text("Vehicul sau data invalida.", "Invalid vehicle or date.")));
            return;
        }
        int compId = r.session.companieId(), vehiculId = v.get("vehiculId").getAsInt();
        String dayText = day.toLocalDate().atStartOfDay().format(Store.DATE_TIME);
        JsonArray results = new JsonArray();
        for (JsonObject t : Store.where("tipuriConformitati", t -> Store.is(t, "companieId", compId))) {
            JsonObject c = stored(vehiculId, dayText, t.get("id").getAsInt());
            if (c == null) {
                c = new JsonObject();
                c.addProperty("data", dayText);
                c.addProperty("vehiculId", vehiculId);
                c.addProperty("nrInmatriculare", Store.str(v, "nrInmatriculare"));
                c.addProperty("tipConformitateId", t.get("id").getAsInt());
            }
            c = Store.pick(c, CONFORMITATE);
            c.addProperty("tipConformitate", Store.str(t, "descriere"));
            results.add(c);
        }
        r.json(Req.ok(results));
    }

    /** The stored check of the vehicle for that day and type, or null. */
    private static JsonObject stored(int vehiculId, String day, int tipConformitateId) {
        for (JsonObject c : Store.where("conformitati", c -> Store.is(c, "vehiculId", vehiculId)
                && Store.sameDay(c, "data", day) && Store.is(c, "tipConformitateId", tipConformitateId)))
            return c;
        return null;
    }

    static void saveConformitati(Req r) throws Exception {
        JsonObject rq = r.bodyJson();
        JsonArray elemente = rq.has("elemente") && rq.get("elemente").isJsonArray() ? rq.getAsJsonArray("elemente") : new JsonArray();
        int compId = r.session.companieId();
        // checked whole before anything is stored
        for (JsonElement e : elemente) {
            JsonObject c = e.getAsJsonObject();
            JsonObject v = Store.find("vehicule", "vehiculId", Store.str(c, "vehiculId"));
            JsonObject t = Store.find("tipuriConformitati", "id", Store.str(c, "tipConformitateId"));
            if (v == null || !Store.is(v, "companieId", compId) || t == null || !Store.is(t, "companieId", compId)
                    || Store.parse(Store.str(c, "data")) == null) {
                r.json(Req.error(r.text("Verificare invalida.", "Invalid compliance check.")));
                return;
            }
        }
        JsonArray results = new JsonArray();
        for (JsonElement e : elemente) {
            JsonObject c = e.getAsJsonObject();
            int vehiculId = c.get("vehiculId").getAsInt(), tip = c.get("tipConformitateId").getAsInt();
            String day = Store.parse(Store.str(c, "data")).toLocalDate().atStartOfDay().format(Store.DATE_TIME);
            JsonObject rec = stored(vehiculId, day, tip);
            if (rec == null) {
                rec = new JsonObject();
                rec.addProperty("data", day);
                rec.addProperty("vehiculId", vehiculId);
                rec.addProperty("tipConformitateId", tip);
                rec = Store.insert("conformitati", "conformitateId", rec);
            }
            for (String f : new String[]{"nrInmatriculare", "tipConformitate", "statusId", "status", "utilizator", "userId", "observatii"})
                rec.add(f, c.has(f) ? c.get(f).deepCopy() : JsonNull.INSTANCE);
            results.add(Store.pick(rec, CONFORMITATE));
        }
        r.json(Req.ok(results));
    }
}
