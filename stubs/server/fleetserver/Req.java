// Stand-in for the fleet server: one request and its answer (query parameters, JSON body,
// the token's session, the JSON envelope the app's models/Response reads).
package fleetserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class Req {
    private static final Gson GSON = new Gson();

    public final HttpExchange ex;
    private final Map<String, String> params = new HashMap<>();
    private byte[] body;
    /** The login this request's token belongs to; null on open routes. */
    public Store.Session session;

    Req(HttpExchange ex) {
        this.ex = ex;
        parse(ex.getRequestURI().getRawQuery());
    }

    public String method() {
        return ex.getRequestMethod();
    }

    /** URL-decoded query parameter (or form field of a url-encoded body), null when absent. */
    public String param(String name) {
        return params.get(name);
    }

    public String param(String name, String def) {
        String v = params.get(name);
        return v == null || v.isEmpty() ? def : v;
    }

    public int intParam(String name, int def) {
        try {
            return Integer.parseInt(params.get(name).trim());
        } catch (Exception e) {
            return def;
        }
    }

    public long longParam(String name, long def) {
        try {
            return Long.parseLong(params.get(name).trim());
        } catch (Exception e) {
            return def;
        }
    }

    public Double doubleParam(String name) {
        try {
            return Double.valueOf(params.get(name).trim().replace(',', '.'));
        } catch (Exception e) {
            return null;
        }
    }

    public boolean boolParam(String name) {
        return "true".equalsIgnoreCase(params.get(name)) || "1".equals(params.get(name));
    }

    /** Text in the request's language: "en" gives the English one, anything else Romanian. */
    public String text(String ro, String en) {
        return "en".equalsIgnoreCase(params.get("lang")) ? en : ro;
    }

    public byte[] bodyBytes() throws Exception {
        if (body == null)
            body = ex.getRequestBody().readAllBytes();
        return body;
    }

    public String bodyText() throws Exception {
        return new String(bodyBytes(), StandardCharsets.UTF_8);
    }

    public JsonObject bodyJson() throws Exception {
        JsonElement e = JsonParser.parseString(bodyText());
        return e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
    }

    /** Adds the fields of an application/x-www-form-urlencoded body to the parameters. */
    public void readFormBody() throws Exception {
        String ct = ex.getRequestHeaders().getFirst("Content-Type");
        if (ct != null && ct.startsWith("application/x-www-form-urlencoded"))
            parse(bodyText());
    }

    boolean authorize() {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.startsWith("Bearer "))
            return false;
        session = Store.session(auth.substring(7).trim());
        return session != null;
    }

    // Answers

    /** The envelope of a successful answer: succes true, empty errors and warnings, echo "". */
    public static JsonObject ok() {
        JsonObject o = new JsonObject();
        o.addProperty("succes", true);
        o.add("errors", new JsonArray());
        o.add("warnings", new JsonArray());
        o.addProperty("echo", "");
        return o;
    }

    /** A successful answer with a "results" list. */
    public static JsonObject ok(JsonArray results) {
        JsonObject o = ok();
        o.add("results", results);
        return o;
    }

    /** A refusal: succes false and one error (the app joins code+text+trace). */
    public static JsonObject error(String text) {
        JsonObject o = ok();
        o.addProperty("succes", false);
        JsonObject e = new JsonObject();
        e.addProperty("code", "");
        e.addProperty("text", text);
        e.addProperty("trace", "");
        o.getAsJsonArray("errors").add(e);
        return o;
    }

    public void json(JsonElement answer) throws Exception {
        json(200, answer);
    }

    public void json(int status, JsonElement answer) throws Exception {
        send(status, "application/json;charset=UTF-8", GSON.toJson(answer));
    }

    public void send(int status, String contentType, String text) throws Exception {
        send(status, contentType, text.getBytes(StandardCharsets.UTF_8));
    }

    public void send(int status, String contentType, byte[] bytes) throws Exception {
        bodyBytes(); // drain the request first
        ex.getResponseHeaders().set("Content-Type", contentType);
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(bytes);
            }
        }
    }

    private void parse(String query) {
        if (query == null || query.isEmpty())
            return;
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(decode(k), decode(v));
        }
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }
}
