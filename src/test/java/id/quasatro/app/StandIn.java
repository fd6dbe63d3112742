package id.quasatro.app;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Starts the stand-in server of stubs/server as its own process (a server inside the Robolectric
 * JVM breaks its TLS) and reaches its admin paths. The hosts file and trust store come from the
 * surefire argLine; the server ends with this JVM (it watches its stdin).
 */
final class StandIn {
    /** Held so that the server's stdin pipe is not closed when the Process is collected. */
    private static Process server;

    private StandIn() {}

    static void start() throws Exception {
        if (listening()) return;
        File dir = new File(System.getProperty("javax.net.ssl.trustStore")).getParentFile();
        Process p = server = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"), "id.quasatro.standin.StandInServer",
                dir.getPath(), "stubs/server/cities.csv", "--exit-on-stdin-eof")
                .redirectErrorStream(true).redirectOutput(new File(dir, "server.log")).start();
        for (int i = 0; i < 600 && !listening(); i++) {
            if (!p.isAlive()) throw new IllegalStateException("stand-in server ended, see " + dir + "/server.log");
            Thread.sleep(50);
        }
    }

    static void stop() throws Exception {
        call("POST", "https://localhost/admin/stop", null);
        while (listening()) Thread.sleep(50);
    }

    private static boolean listening() {
        try (Socket s = new Socket()) {
            s.connect(new InetSocketAddress("localhost", 443), 500);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    static String call(String method, String url, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod(method);
        if (body != null) {
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        try {
            return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        } finally {
            c.disconnect();
        }
    }

    /** What the service at host answered so far, oldest first: method, path, query, request, response. */
    static JSONArray log(String host) throws Exception {
        return new JSONArray(call("GET", "https://" + host + "/admin/log", null));
    }

    static JSONObject last(String host) throws Exception {
        JSONArray log = log(host);
        return log.getJSONObject(log.length() - 1);
    }

    /** Runs r and waits for the plain threads it started (the app posts from new Thread()s). */
    static void runAndJoin(Runnable r) throws InterruptedException {
        Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
        r.run();
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (!before.contains(t) && t.getName().startsWith("Thread-")) t.join(20_000);
        }
    }
}
