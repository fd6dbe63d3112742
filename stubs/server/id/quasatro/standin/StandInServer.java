/*
 * Stand-in, on this machine, for the six outside services the app calls by fixed https URLs
 * (the hosts file made by make-certs.sh points their names at 127.0.0.1; this serves port 443):
 * - app-updates.example, the update server: GET /api/quasatro/version/latest answers the newest
 * release (highest versionCode) of the release list set with PUT /admin/releases (a JSON array of
 * {versionCode, versionName, downloadUrl, releaseNotes, forceUpdate}); an empty list answers
 * success=false with its error.
 * - commandcenter.example, the command center: POST /api/quasatro/devices/register records the
 * device the app sends.
 * - logs.example, the moment log: POST /api/quasatro/amalan/log records the fired moment.
 * - api.myquran.com, the Kemenag schedule: GET /v2/sholat/kota/semua lists the cities of
 * cities.csv; GET /v2/sholat/jadwal/{cityId}/{yyyy}/{MM}/{dd} computes that day at the city's
 * coordinates with Kemenag parameters (Fajr 20°, Isha 18°, Shafi'i Asr, 2 minutes ihtiyat), in the
 * city's time zone.
 * - api.aladhan.com, the Aladhan timings: GET /v1/timings/{dd-MM-yyyy}?latitude=&longitude=&method=
 * computes that day at the given coordinates by the method asked (1 Karachi, 2 ISNA, 3 Muslim World
 * League, 4 Umm al-Qura, 5 Egyptian), in the zone of the nearest 15° meridian.
 * - api.open-meteo.com, the weather: GET /v1/forecast?latitude=&longitude=&current_weather=true
 * reports the weather set with PUT /admin/weather ({latitude, longitude, weathercode, temperature})
 * for the nearest place within 0.1°; no package can observe weather.
 * Prayer times come from com.batoulapps.adhan. Each host keeps every request it answered with its
 * answer: GET https://<host>/admin/log. POST /admin/stop ends the server. Admin paths answer
 * loopback callers only.
 * Start: java -cp <classes + adhan> id.quasatro.standin.StandInServer <folder with
 * server.p12> [cities.csv] [--exit-on-stdin-eof]
 */
package id.quasatro.standin;

import com.batoulapps.adhan.CalculationMethod;
import com.batoulapps.adhan.CalculationParameters;
import com.batoulapps.adhan.Coordinates;
import com.batoulapps.adhan.Madhab;
import com.batoulapps.adhan.PrayerAdjustments;
import com.batoulapps.adhan.PrayerTimes;
import com.batoulapps.adhan.data.DateComponents;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberPolicy;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StandInServer {
    static final String PASSWORD = "standin";
    /** JSON in and out (Gson comes with the app's tink-android). */
    private static final Gson GSON = new GsonBuilder().serializeNulls()
            .setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create();

    private final List<String[]> cities;
    private final Map<String, List<Object>> logs = new ConcurrentHashMap<>();
    private final List<Map<String, Object>> places = new CopyOnWriteArrayList<>();
    private volatile List<Object> releases = new ArrayList<>();
    private HttpsServer server;

    private record Reply(int code, Object json) {}

    StandInServer(List<String[]> cities) {
        this.cities = cities;
    }

    public static void main(String[] args) throws Exception {
        List<String> rest = new ArrayList<>(Arrays.asList(args));
        boolean exitOnEof = rest.remove("--exit-on-stdin-eof");
        File csv = new File(rest.size() > 1 ? rest.get(1) : "stubs/server/cities.csv");
        List<String[]> cities = new ArrayList<>();
        for (String line : Files.readAllLines(csv.toPath(), StandardCharsets.UTF_8)) {
            if (!line.isBlank() && !line.startsWith("#")) cities.add(line.split(","));
        }
        new StandInServer(cities).start(new File(rest.get(0), "server.p12"));
        System.out.println("stand-in server on 127.0.0.1:443");
        if (exitOnEof) {
            // Started by the tests: ends with the JVM that started it, which holds its stdin.
            while (System.in.read() >= 0) { }
            System.exit(0);
        }
    }

    void start(File keyStoreFile) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keyStoreFile)) {
            ks.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASSWORD.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::handle);
        server.start();
    }

    private void handle(HttpExchange ex) throws IOException {
        Reply reply;
        String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getPath();
        String query = ex.getRequestURI().getRawQuery();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        boolean admin = path.startsWith("/admin/");
        try {
            if (admin && !ex.getRemoteAddress().getAddress().isLoopbackAddress()) {
                reply = new Reply(403, map("error", "admin paths are for this machine only"));
            } else if (admin) {
                reply = admin(host, method, path, body);
            } else {
                reply = serve(host, method, path, query(query), body);
                Map<String, Object> entry = map("method", method, "path", path, "query", query,
                        "request", body.isEmpty() ? null : GSON.fromJson(body, Object.class), "status", reply.code, "response", reply.json);
                logs.computeIfAbsent(host, h -> new CopyOnWriteArrayList<>()).add(entry);
            }
        } catch (Exception e) {
            reply = new Reply(500, map("error", String.valueOf(e)));
        }
        byte[] out = GSON.toJson(reply.json).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(reply.code, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
        if (admin && path.equals("/admin/stop")) {
            new Thread(() -> { server.stop(0); System.exit(0); }).start();
        }
    }

    @SuppressWarnings("unchecked")
    private Reply admin(String host, String method, String path, String body) {
        if (path.equals("/admin/stop") && method.equals("POST")) return new Reply(200, map("stopping", true));
        if (path.equals("/admin/log") && method.equals("GET")) {
            return new Reply(200, logs.getOrDefault(host, new ArrayList<>()));
        }
        if (host.equals("app-updates.example") && path.equals("/admin/releases") && method.equals("PUT")) {
            releases = (List<Object>) GSON.fromJson(body, Object.class);
            return new Reply(200, map("releases", releases.size()));
        }
        if (host.equals("api.open-meteo.com") && path.equals("/admin/weather") && method.equals("PUT")) {
            Map<String, Object> place = (Map<String, Object>) GSON.fromJson(body, Object.class);
            places.removeIf(p -> near(p, num(place.get("latitude")), num(place.get("longitude"))));
            places.add(place);
            return new Reply(200, place);
        }
        return new Reply(404, map("error", "no admin path " + method + " " + path + " on " + host));
    }

    @SuppressWarnings("unchecked")
    private Reply serve(String host, String method, String path, Map<String, String> q, String body) {
        String[] p = path.split("/");
        String call = host + " " + method + " " + path;
        if (call.equals("app-updates.example GET /api/quasatro/version/latest")) {
            Map<String, Object> newest = null;
            for (Object o : releases) {
                Map<String, Object> r = (Map<String, Object>) o;
                if (newest == null || num(r.get("versionCode")) > num(newest.get("versionCode"))) newest = r;
            }
            if (newest == null) return new Reply(200, map("success", false, "error", "No release published"));
            Map<String, Object> out = map("success", true);
            out.putAll(newest);
            return new Reply(200, out);
        }
        if (call.equals("commandcenter.example POST /api/quasatro/devices/register")) {
            Map<String, Object> device = (Map<String, Object>) GSON.fromJson(body, Object.class);
            if (String.valueOf(device.get("fcmToken")).isBlank() || device.get("userId") == null) {
                return new Reply(400, map("success", false, "error", "fcmToken and userId are required"));
            }
            return new Reply(200, map("success", true, "userId", device.get("userId")));
        }
        if (call.equals("logs.example POST /api/quasatro/amalan/log")) {
            Map<String, Object> moment = (Map<String, Object>) GSON.fromJson(body, Object.class);
            if (moment.get("momentType") == null) return new Reply(400, map("success", false, "error", "momentType is required"));
            return new Reply(200, map("success", true));
        }
        if (call.equals("api.myquran.com GET /v2/sholat/kota/semua")) {
            List<Object> list = new ArrayList<>();
            for (String[] c : cities) list.add(map("id", c[0], "lokasi", c[1]));
            return new Reply(200, map("status", true, "data", list));
        }
        if (call.startsWith("api.myquran.com GET /v2/sholat/jadwal/") && p.length == 8) {
            for (String[] c : cities) {
                if (!c[0].equals(p[4])) continue;
                DateComponents day = new DateComponents(Integer.parseInt(p[5]), Integer.parseInt(p[6]), Integer.parseInt(p[7]));
                CalculationParameters kemenag = new CalculationParameters(20.0, 18.0);
                kemenag.madhab = Madhab.SHAFI;
                kemenag.adjustments = new PrayerAdjustments(2, -2, 2, 2, 2, 2);
                PrayerTimes t = new PrayerTimes(new Coordinates(Double.parseDouble(c[2]), Double.parseDouble(c[3])), day, kemenag);
                ZoneId zone = ZoneId.of(c[4]);
                Map<String, Object> jadwal = map("tanggal", p[5] + "-" + p[6] + "-" + p[7],
                        "subuh", hm(t.fajr, zone), "terbit", hm(t.sunrise, zone), "dzuhur", hm(t.dhuhr, zone),
                        "ashar", hm(t.asr, zone), "maghrib", hm(t.maghrib, zone), "isya", hm(t.isha, zone));
                return new Reply(200, map("status", true, "data", map("id", c[0], "lokasi", c[1], "jadwal", jadwal)));
            }
            return new Reply(404, map("status", false, "message", "kota " + p[4] + " tidak ditemukan"));
        }
        if (call.startsWith("api.aladhan.com GET /v1/timings/") && p.length == 4) {
            String[] d = p[3].split("-");
            // Real Aladhan accepts many method numbers beyond 1–5, for example Gulf or Kuwait.
            // Here any other number gives 400, and a missing method falls back to 3.
            CalculationMethod m = switch (q.getOrDefault("method", "3")) {
                case "1" -> CalculationMethod.KARACHI;
                case "2" -> CalculationMethod.NORTH_AMERICA;
                case "3" -> CalculationMethod.MUSLIM_WORLD_LEAGUE;
                case "4" -> CalculationMethod.UMM_AL_QURA;
                case "5" -> CalculationMethod.EGYPTIAN;
                default -> null;
            };
            if (m == null || q.get("latitude") == null || q.get("longitude") == null) {
                return new Reply(400, map("code", 400, "status", "BAD_REQUEST", "data", "latitude, longitude and a method 1-5 are required"));
            }
            double lat = Double.parseDouble(q.get("latitude"));
            double lon = Double.parseDouble(q.get("longitude"));
            DateComponents day = new DateComponents(Integer.parseInt(d[2]), Integer.parseInt(d[1]), Integer.parseInt(d[0]));
            PrayerTimes t = new PrayerTimes(new Coordinates(lat, lon), day, m.getParameters());
            // Real Aladhan gives timings in the location's actual time zone, daylight saving
            // included. Here the offset is only the nearest whole hour from longitude: for
            // example, longitude 106.8 gives 106.8 / 15 = 7.12, which rounds to UTC+7 for Jakarta.
            // A city whose legal zone differs from its meridian gets shifted times.
            ZoneId zone = ZoneOffset.ofHours((int) Math.round(lon / 15.0));
            // Real Aladhan timings also include Sunset, Imsak, Midnight and the night thirds, and
            // its data also carries date and meta objects. Here data holds these six timings only.
            Map<String, Object> timings = map("Fajr", hm(t.fajr, zone), "Sunrise", hm(t.sunrise, zone), "Dhuhr", hm(t.dhuhr, zone),
                    "Asr", hm(t.asr, zone), "Maghrib", hm(t.maghrib, zone), "Isha", hm(t.isha, zone));
            return new Reply(200, map("code", 200, "status", "OK", "data", map("timings", timings)));
        }
        if (call.equals("api.open-meteo.com GET /v1/forecast")) {
            double lat = Double.parseDouble(q.getOrDefault("latitude", "NaN"));
            double lon = Double.parseDouble(q.getOrDefault("longitude", "NaN"));
            Map<String, Object> nearest = null;
            for (Map<String, Object> place : places) {
                if (near(place, lat, lon) && (nearest == null || dist(place, lat, lon) < dist(nearest, lat, lon))) nearest = place;
            }
            // Real Open-Meteo returns weather for any valid coordinates. Here only places stored
            // through PUT /admin/weather and within 0.1° of the request answer; anything else,
            // including a missing latitude or longitude, gives 400.
            if (nearest == null) return new Reply(400, map("error", true, "reason", "no weather set near " + lat + "," + lon));
            // Real Open-Meteo answers the coordinates of the grid cell it used, and also
            // elevation, timezone and generation time. Here the requested coordinates are echoed
            // back unchanged.
            Map<String, Object> out = map("latitude", lat, "longitude", lon);
            if ("true".equals(q.get("current_weather"))) {
                // Real Open-Meteo current_weather also carries windspeed, winddirection and
                // is_day, and its time is the model interval rather than this request's wall-clock
                // minute in UTC.
                out.put("current_weather", map("temperature", nearest.get("temperature"), "weathercode", nearest.get("weathercode"),
                        "time", DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm").withZone(ZoneOffset.UTC).format(new Date().toInstant())));
            }
            return new Reply(200, out);
        }
        return new Reply(404, map("error", "no service " + method + " " + path + " on " + host));
    }

    private static String hm(Date d, ZoneId zone) {
        return DateTimeFormatter.ofPattern("HH:mm").withZone(zone).format(d.toInstant());
    }

    private static boolean near(Map<String, Object> place, double lat, double lon) {
        return dist(place, lat, lon) <= 0.1;
    }

    private static double dist(Map<String, Object> place, double lat, double lon) {
        return Math.max(Math.abs(num(place.get("latitude")) - lat), Math.abs(num(place.get("longitude")) - lon));
    }

    private static double num(Object o) {
        return o instanceof Number ? ((Number) o).doubleValue() : Double.NaN;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new LinkedHashMap<>();
        if (raw == null) return q;
        for (String kv : raw.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) q.put(URLDecoder.decode(kv.substring(0, i), StandardCharsets.UTF_8), URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
        }
        return q;
    }

    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }
}
