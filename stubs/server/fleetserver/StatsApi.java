// Stand-in for the fleet server: the endpoints of a stop's order (its lines, the article types) and
// of the document's signature (list, upload of the drawn signature and of the photo, delete, and the
// signed PDF the server makes from the stored images).
package fleetserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.zip.DeflaterOutputStream;

import javax.imageio.ImageIO;

public class StatsApi {
    /** The fields of a signature that the app's models.Semnatura reads (the images stay on the server). */
    static final String[] SEMNATURA = {"id", "serieDocument", "tipDocument", "data", "semnatar", "comandaId",
            "longitudine", "latitudine", "adresa", "model", "caleCaptura", "caleFisier", "dataDocument", "iP"};
    static final String[] ARTICOL = {"id", "comandaId", "data", "tipLinie", "ordin", "tipArticolId", "codEAN",
            "denumireArticol", "um", "cantitate", "cantitateLivrata", "cantitateRidicata", "dataOperatiune",
            "modificat", "sters"};

    static void register() {
        FleetServer.route("comenzi/articole", StatsApi::articole);
        FleetServer.route("comenzi/tipuriarticole", StatsApi::tipuriArticole);
        FleetServer.route("comenzi/articoleupdate", StatsApi::articoleUpdate);
        FleetServer.route("comenzi/semnaturi", StatsApi::semnaturi);
        FleetServer.route("comenzi/semnaturaupload", StatsApi::semnaturaUpload);
        FleetServer.route("comenzi/capturaupload", StatsApi::capturaUpload);
        FleetServer.route("comenzi/semnaturadelete", StatsApi::semnaturaDelete);
        FleetServer.route("comenzi/semnaturadocument", StatsApi::semnaturaDocument);
    }

    /** The company's stop that carries this order, or null. */
    static JsonObject order(Req r, long comandaId) {
        int compId = r.session.companieId();
        for (JsonObject s : Store.where("sarcini", s -> Store.is(s, "comandaId", comandaId) && Store.is(s, "companieId", compId)))
            return s;
        return null;
    }

    static JsonArray lines(long comandaId) {
        JsonArray results = new JsonArray();
        List<JsonObject> list = Store.where("articole", a -> Store.is(a, "comandaId", comandaId));
        list.sort((a, b) -> Double.compare(Store.num(a, "ordin", 0), Store.num(b, "ordin", 0)));
        for (JsonObject a : list)
            results.add(Store.pick(a, ARTICOL));
        return results;
    }

    /** GET comenzi/articole?companieId=&userId=&idList=<comandaId>[,<comandaId>...] */
    static void articole(Req r) throws Exception {
        JsonArray results = new JsonArray();
        for (String id : r.param("idList", "").split(",")) {
            long comandaId = parseLong(id);
            if (order(r, comandaId) != null)
                results.addAll(lines(comandaId));
        }
        r.json(Req.ok(results));
    }

    /** GET comenzi/tipuriarticole?companieId=&userId=&lang= */
    static void tipuriArticole(Req r) throws Exception {
        int compId = r.session.companieId();
        JsonArray results = new JsonArray();
        for (JsonObject t : Store.where("tipuriArticole", t -> Store.is(t, "companieId", compId)))
            results.add(Store.pick(t, "tipArticolId", "denumire", "um", "masca", "unitar", "cod", "idERP"));
        r.json(Req.ok(results));
    }

    /**
     * POST comenzi/articoleupdate, JSON ArticoleRQ {companieId, companie, user_id, user_name,
     * query_key = comandaId, elemente: [Articol]}: per line, sters deletes it, id 0 inserts it,
     * modificat updates it. Answers the order's whole list.
     */
    static void articoleUpdate(Req r) throws Exception {
        JsonObject rq = r.bodyJson();
        long comandaId = parseLong(Store.str(rq, "query_key"));
        if (order(r, comandaId) == null) {
            r.json(Req.error(r.text("Comanda necunoscuta.", "Unknown order.")));
            return;
        }
        JsonArray elemente = rq.has("elemente") && rq.get("elemente").isJsonArray() ? rq.getAsJsonArray("elemente") : new JsonArray();
        JsonArray all = Store.list("articole");
        for (JsonElement e : elemente) {
            JsonObject a = e.getAsJsonObject();
            long id = (long) Store.num(a, "id", 0);
            JsonObject stored = id > 0 ? Store.find("articole", "id", id) : null;
            if (stored != null && !Store.is(stored, "comandaId", comandaId))
                stored = null;
            if (Store.flag(a, "sters")) {
                if (stored != null)
                    all.remove(stored);
            } else if (id <= 0) {
                JsonObject line = Store.pick(a, ARTICOL);
                line.addProperty("comandaId", comandaId);
                line.addProperty("modificat", false);
                line.addProperty("sters", false);
                Store.insert("articole", "id", line);
            } else if (stored != null && Store.flag(a, "modificat")) {
                for (String f : ARTICOL)
                    if (a.has(f) && !f.equals("id") && !f.equals("comandaId"))
                        stored.add(f, a.get(f).deepCopy());
                stored.addProperty("modificat", false);
            }
        }
        r.json(Req.ok(lines(comandaId)));
    }

    /** GET comenzi/semnaturi?companieId=&comandaId=&userId=&lang= */
    static void semnaturi(Req r) throws Exception {
        long comandaId = r.longParam("comandaId", 0);
        JsonArray results = new JsonArray();
        if (order(r, comandaId) != null)
            for (JsonObject s : Store.where("semnaturi", s -> Store.is(s, "comandaId", comandaId)))
                results.add(Store.pick(s, SEMNATURA));
        r.json(Req.ok(results));
    }

    /**
     * POST comenzi/semnaturaupload?companieId=&comandaId=&data=&latitudine=&longitudine=&userId=&lang=
     * [&semnatar=][&model=][&ip=][&adresa=], multipart/form-data with one part "uploaded_file":
     * sign.png (the drawing) or capt.png (a photo alone). Stores a new signature: 201 and the record.
     */
    static void semnaturaUpload(Req r) throws Exception {
        long comandaId = r.longParam("comandaId", 0);
        JsonObject sarcina = order(r, comandaId);
        Part file = part(r);
        if (sarcina == null || file == null) {
            r.json(400, Req.error(r.text("Comanda sau fisier lipsa.", "Order or file missing.")));
            return;
        }
        JsonObject s = new JsonObject();
        s.addProperty("comandaId", comandaId);
        s.addProperty("serieDocument", Store.str(sarcina, "serieDocument"));
        s.addProperty("tipDocument", Store.str(sarcina, "tipDocument"));
        String when = Store.parse(r.param("data")) != null ? Store.parse(r.param("data")).format(Store.DATE_TIME) : Store.now();
        s.addProperty("data", when);
        s.addProperty("dataDocument", when);
        if (r.param("semnatar") != null)
            s.addProperty("semnatar", r.param("semnatar"));
        if (r.doubleParam("latitudine") != null && r.doubleParam("longitudine") != null) {
            s.addProperty("latitudine", r.doubleParam("latitudine"));
            s.addProperty("longitudine", r.doubleParam("longitudine"));
        }
        if (r.param("adresa") != null)
            s.addProperty("adresa", r.param("adresa"));
        if (r.param("model") != null)
            s.addProperty("model", r.param("model"));
        if (r.param("ip") != null)
            s.addProperty("iP", r.param("ip"));
        s.addProperty("userId", Store.str(r.session.user, "user_id"));
        Store.insert("semnaturi", "id", s);
        keepImage(s, file);
        JsonArray results = new JsonArray();
        results.add(Store.pick(s, SEMNATURA));
        r.json(201, Req.ok(results));
    }

    /**
     * POST comenzi/capturaupload?companieId=&comandaId=&data=&semnaturaId=&userId=&lang=, multipart
     * "uploaded_file" capt.png: adds the photo to that signature; 201 and the record.
     */
    static void capturaUpload(Req r) throws Exception {
        long comandaId = r.longParam("comandaId", 0);
        JsonObject s = Store.find("semnaturi", "id", r.longParam("semnaturaId", 0));
        Part file = part(r);
        if (s == null || order(r, comandaId) == null || !Store.is(s, "comandaId", comandaId) || file == null) {
            r.json(404, Req.error(r.text("Semnatura necunoscuta.", "Unknown signature.")));
            return;
        }
        keepImage(s, file);
        JsonArray results = new JsonArray();
        results.add(Store.pick(s, SEMNATURA));
        r.json(201, Req.ok(results));
    }

    /** A drawing goes to caleFisier, a photo to caleCaptura; the bytes stay in the record. */
    private static void keepImage(JsonObject s, Part file) {
        boolean photo = file.fileName.toLowerCase().startsWith("capt");
        String path = "semnaturi/" + Store.str(s, "comandaId") + "/" + s.get("id").getAsLong() + "_" + file.fileName;
        s.addProperty(photo ? "caleCaptura" : "caleFisier", path);
        s.addProperty(photo ? "imagineCaptura" : "imagineSemnatura", Base64.getEncoder().encodeToString(file.bytes));
    }

    /** GET comenzi/semnaturadelete?companieId=&semnaturaId=&userId=&lang= : answers the deleted record. */
    static void semnaturaDelete(Req r) throws Exception {
        JsonObject s = Store.find("semnaturi", "id", r.longParam("semnaturaId", 0));
        if (s == null || order(r, (long) Store.num(s, "comandaId", 0)) == null) {
            r.json(Req.error(r.text("Semnatura necunoscuta.", "Unknown signature.")));
            return;
        }
        Store.list("semnaturi").remove(s);
        JsonArray results = new JsonArray();
        results.add(Store.pick(s, SEMNATURA));
        r.json(Req.ok(results));
    }

    /**
     * GET comenzi/semnaturadocument?companieId=&comandaId=&userName=&userId=&lang= : the signed
     * document as a PDF (application/pdf) made from the order's signature; 404 when it is not signed.
     */
    static void semnaturaDocument(Req r) throws Exception {
        long comandaId = r.longParam("comandaId", 0);
        JsonObject sarcina = order(r, comandaId);
        JsonObject s = sarcina == null ? null : Store.find("semnaturi", "comandaId", comandaId);
        if (s == null) {
            r.send(404, "text/plain", "not signed");
            return;
        }
        List<String> text = new ArrayList<>();
        text.add(Store.str(s, "tipDocument") + " " + Store.str(s, "serieDocument"));
        text.add(r.text("Client: ", "Client: ") + Store.str(sarcina, "denumirePOI"));
        text.add(r.text("Semnat de: ", "Signed by: ") + nonNull(Store.str(s, "semnatar")) + ", " + Store.str(s, "data"));
        text.add(r.text("Adresa: ", "Address: ") + nonNull(Store.str(s, "adresa")));
        text.add(r.text("Descarcat de: ", "Downloaded by: ") + r.param("userName", ""));
        List<BufferedImage> images = new ArrayList<>();
        for (String[] img : new String[][]{{"imagineSemnatura", "caleFisier"}, {"imagineCaptura", "caleCaptura"}}) {
            if (Store.str(s, img[0]) == null)
                continue;
            text.add(r.text("Imagine: ", "Image: ") + Store.str(s, img[1]));
            BufferedImage bi = ImageIO.read(new ByteArrayInputStream(Base64.getDecoder().decode(Store.str(s, img[0]))));
            if (bi != null)
                images.add(bi);
        }
        r.send(200, "application/pdf", pdf(text, images));
    }

    private static String nonNull(String s) {
        return s == null ? "" : s;
    }

    // A one-page PDF 1.4: the text lines in Helvetica, then each image (RGB, Flate) below them.
    static byte[] pdf(List<String> lines, List<BufferedImage> images) throws Exception {
        List<byte[]> objects = new ArrayList<>();
        StringBuilder xobjects = new StringBuilder();
        StringBuilder content = new StringBuilder("BT /F1 12 Tf 50 800 Td 16 TL\n");
        for (String line : lines)
            content.append('(').append(pdfText(line)).append(") Tj T*\n");
        content.append("ET\n");
        int y = 780 - 16 * lines.size();
        List<byte[]> imageObjects = new ArrayList<>();
        for (int i = 0; i < images.size(); i++) {
            BufferedImage bi = images.get(i);
            double scale = Math.min(1.0, Math.min(495.0 / bi.getWidth(), 300.0 / bi.getHeight()));
            int w = (int) Math.max(1, bi.getWidth() * scale), h = (int) Math.max(1, bi.getHeight() * scale);
            y -= h;
            content.append("q ").append(w).append(" 0 0 ").append(h).append(" 50 ").append(y).append(" cm /Im").append(i + 1).append(" Do Q\n");
            y -= 10;
            xobjects.append("/Im").append(i + 1).append(' ').append(6 + i).append(" 0 R ");
            imageObjects.add(imageObject(bi));
        }
        objects.add(ascii("<< /Type /Catalog /Pages 2 0 R >>"));
        objects.add(ascii("<< /Type /Pages /Kids [3 0 R] /Count 1 >>"));
        objects.add(ascii("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 4 0 R >>"
                + " /XObject << " + xobjects + ">> >> /Contents 5 0 R >>"));
        objects.add(ascii("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"));
        objects.add(stream("", ascii(content.toString())));
        objects.addAll(imageObjects);

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(ascii("%PDF-1.4\n"));
        List<Integer> offsets = new ArrayList<>();
        for (int i = 0; i < objects.size(); i++) {
            offsets.add(out.size());
            out.write(ascii((i + 1) + " 0 obj\n"));
            out.write(objects.get(i));
            out.write(ascii("\nendobj\n"));
        }
        int xref = out.size();
        StringBuilder tail = new StringBuilder("xref\n0 " + (objects.size() + 1) + "\n0000000000 65535 f \n");
        for (int off : offsets)
            tail.append(String.format("%010d 00000 n \n", off));
        tail.append("trailer\n<< /Size ").append(objects.size() + 1).append(" /Root 1 0 R >>\nstartxref\n")
                .append(xref).append("\n%%EOF\n");
        out.write(ascii(tail.toString()));
        return out.toByteArray();
    }

    private static byte[] imageObject(BufferedImage bi) throws Exception {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        try (DeflaterOutputStream z = new DeflaterOutputStream(raw)) {
            for (int yy = 0; yy < bi.getHeight(); yy++)
                for (int x = 0; x < bi.getWidth(); x++) {
                    int argb = bi.getRGB(x, yy), a = argb >>> 24;
                    // transparent pixels on white paper
                    z.write(255 - (255 - ((argb >> 16) & 0xff)) * a / 255);
                    z.write(255 - (255 - ((argb >> 8) & 0xff)) * a / 255);
                    z.write(255 - (255 - (argb & 0xff)) * a / 255);
                }
        }
        return stream("/Type /XObject /Subtype /Image /Width " + bi.getWidth() + " /Height " + bi.getHeight()
                + " /ColorSpace /DeviceRGB /BitsPerComponent 8 /Filter /FlateDecode ", raw.toByteArray());
    }

    private static byte[] stream(String dict, byte[] data) throws Exception {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        o.write(ascii("<< " + dict + "/Length " + data.length + " >>\nstream\n"));
        o.write(data);
        o.write(ascii("\nendstream"));
        return o.toByteArray();
    }

    /** A PDF literal string's inside: Latin-1 text (others as '?'), with \ ( ) escaped. */
    private static String pdfText(String s) {
        StringBuilder b = new StringBuilder();
        for (char c : s.toCharArray()) {
            if (c == '\\' || c == '(' || c == ')')
                b.append('\\').append(c);
            else
                b.append(c >= 32 && c < 127 ? c : '?');
        }
        return b.toString();
    }

    private static byte[] ascii(String s) {
        return s.getBytes(StandardCharsets.ISO_8859_1);
    }

    private static long parseLong(String s) {
        try {
            return Long.parseLong(s.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    /** One file of a multipart/form-data body. */
    static class Part {
        String fileName;
        byte[] bytes;
    }

    /** The first file part of the multipart body (boundary from Content-Type), or null. */
    static Part part(Req r) throws Exception {
        String ct = r.ex.getRequestHeaders().getFirst("Content-Type");
        int b = ct == null ? -1 : ct.indexOf("boundary=");
        if (b < 0)
            return null;
        String boundary = ct.substring(b + 9).replace("\"", "").trim();
        byte[] body = r.bodyBytes();
        String text = new String(body, StandardCharsets.ISO_8859_1); // one char per byte
        int start = text.indexOf("--" + boundary);
        int headersEnd = start < 0 ? -1 : text.indexOf("\r\n\r\n", start);
        int end = headersEnd < 0 ? -1 : text.indexOf("\r\n--" + boundary, headersEnd + 4);
        if (end < 0)
            return null;
        String headers = text.substring(start, headersEnd);
        int f = headers.indexOf("filename=\"");
        Part p = new Part();
        p.fileName = f < 0 ? "file" : headers.substring(f + 10, headers.indexOf('"', f + 10));
        p.bytes = java.util.Arrays.copyOfRange(body, headersEnd + 4, end);
        return p;
    }
}
