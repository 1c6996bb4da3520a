// Stand-in for the fleet server: the HTTPS listener, its certificate and the routing of requests
// (/webapigps/api/..., the tracking service's position reports, the SOAP geocoder).
package fleetserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Start alone: {@code main} (blocks). From the tests: {@link #start()} (once per JVM).
 * Paths are relative to the project root (maven's working directory).
 */
public class FleetServer {
    public static final String API = "/webapigps/api/";
    static final String HOSTS = "stubs/hosts";
    static final String DIR = "target/stub-server";
    static final String PASSWORD = "changeit";

    public interface Handler {
        void handle(Req req) throws Exception;
    }

    private static final Map<String, Handler> ROUTES = new HashMap<>();
    private static final Map<String, Boolean> OPEN = new HashMap<>();
    private static HttpsServer server;

    // Every group of endpoints registers itself here, one line per group file.
    static {
        StartApi.register();
        StatisticsApi.register();
        RouteApi.register();
        DocumentsApi.register();
        MessagesApi.register();
        StatsApi.register();
        AccidentsApi.register();
    }

    /** An API call under /webapigps/api/ that needs a token the server issued, e.g. "sarcini/login". */
    public static void route(String pathUnderApi, Handler h) {
        ROUTES.put(API + pathUnderApi, h);
    }

    /** Any absolute path, answered without a token (login, position reports, geocoder). */
    public static void routeOpen(String fullPath, Handler h) {
        ROUTES.put(fullPath, h);
        OPEN.put(fullPath, true);
    }

    public static void main(String[] args) throws Exception {
        start();
        Thread.currentThread().join();
    }

    public static synchronized void start() {
        if (server != null || answers())
            return;
        try {
            makeKeyStores();
            Store.load();
            KeyStore ks = KeyStore.getInstance("JKS");
            try (InputStream in = new FileInputStream(DIR + "/server.jks")) {
                ks.load(in, PASSWORD.toCharArray());
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
            kmf.init(ks, PASSWORD.toCharArray());
            SSLContext ssl = SSLContext.getInstance("TLS", "SunJSSE");
            ssl.init(kmf.getKeyManagers(), null, null);

            server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
            server.setHttpsConfigurator(new HttpsConfigurator(ssl));
            server.setExecutor(Executors.newFixedThreadPool(4, r -> {
                Thread t = new Thread(r, "fleet-server");
                t.setDaemon(true);
                return t;
            }));
            server.createContext("/", FleetServer::dispatch);
            server.start();
            System.out.println("Fleet stand-in server on https://127.0.0.1:443");
        } catch (Exception ex) {
            throw new IllegalStateException("stand-in fleet server did not start", ex);
        }
    }

    private static boolean answers() {
        try (Socket s = new Socket()) {
            s.connect(new InetSocketAddress("127.0.0.1", 443), 500);
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    private static void dispatch(HttpExchange ex) {
        Req req = new Req(ex);
        try {
            String path = ex.getRequestURI().getPath();
            Handler h = ROUTES.get(path);
            if (h == null) {
                req.send(404, "text/plain", "not found: " + path);
                return;
            }
            synchronized (Store.LOCK) {
                if (!OPEN.containsKey(path) && !req.authorize())
                    req.send(401, "text/plain", "unauthorized");
                else
                    h.handle(req);
            }
        } catch (Exception e) {
            e.printStackTrace();
            try {
                req.send(500, "text/plain", String.valueOf(e));
            } catch (Exception ignored) {
            }
        } finally {
            ex.close();
        }
    }

    /** server.jks (self-signed, a SAN for every name in stubs/hosts) and truststore.jks, made once. */
    private static void makeKeyStores() throws Exception {
        File dir = new File(DIR);
        File ks = new File(dir, "server.jks"), ts = new File(dir, "truststore.jks"), crt = new File(dir, "server.crt");
        if (ks.exists() && ts.exists())
            return;
        dir.mkdirs();
        ks.delete();
        ts.delete();
        StringBuilder san = new StringBuilder("SAN=ip:127.0.0.1");
        for (String name : hostNames())
            san.append(",dns:").append(name);
        keytool("-genkeypair", "-alias", "fleet", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                "-dname", "CN=login.fleet.example", "-ext", san.toString(), "-storetype", "JKS",
                "-keystore", ks.getPath(), "-storepass", PASSWORD, "-keypass", PASSWORD);
        keytool("-exportcert", "-rfc", "-alias", "fleet", "-file", crt.getPath(),
                "-keystore", ks.getPath(), "-storepass", PASSWORD);
        keytool("-importcert", "-noprompt", "-alias", "fleet", "-file", crt.getPath(), "-storetype", "JKS",
                "-keystore", ts.getPath(), "-storepass", PASSWORD);
    }

    private static List<String> hostNames() throws Exception {
        List<String> names = new ArrayList<>();
        for (String line : Files.readAllLines(Paths.get(HOSTS), StandardCharsets.UTF_8)) {
            String[] parts = line.replaceAll("#.*", "").trim().split("\\s+");
            for (int i = 1; i < parts.length; i++)
                if (!names.contains(parts[i]))
                    names.add(parts[i]);
        }
        return names;
    }

    private static void keytool(String... args) throws Exception {
        List<String> cmd = new ArrayList<>();
        cmd.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool");
        for (String a : args)
            cmd.add(a);
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0)
            throw new IllegalStateException("keytool failed: " + out);
    }
}
