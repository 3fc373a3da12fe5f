/*
 * Stand-in for the taxi company's web services, which the app reaches over HTTP at the URLs in
 * res/raw/appsettings.xml. Every answer is computed from the request and the files in
 * stubs/server/data, in the JSON shapes the app reads:
 *   /poi/version  (poi_database_string, MyApp.serverConnectPOI): body json={"version":"x"} ->
 *                 {"responseCode":44,"message":v} when poi_version.txt holds a newer v, else
 *                 responseCode 0; 66 when the request carries no readable version.
 *   /poi/download (poi_database_download_string, MyApp.DownloadandAddPOIs): -> {"addresses":[{Street1,
 *                 Street2, Street3, CMID, Postcode, Easting, Northing, Catagory}]} from pois.csv
 *                 (line1,line2,locality,code,postcode,easting,northing,,,,category: res/raw/poi.csv's layout).
 *   /address      (address_search_url, PostcoderQueryer): body json_string + postcode + '"' +
 *                 ',"isPickup":"true"}', so json_string is json={"postcode":" -> {"addresses":[{addressLine1,
 *                 addressLine2, postcode, latitude, longitude}]}, where latitude carries the OS grid
 *                 northing and longitude the easting, as the app reads them; a pickup outside the
 *                 postcode areas of served_areas.txt -> {"responseCode":13}; the start of several
 *                 postcodes (an outward code such as SW1A) -> {"responseCode":12}, too many to list;
 *                 an unknown postcode -> {"responseCode":11}. Addresses from addresses.csv
 *                 (postcode,line1,line2), grid points from postcodes.csv
 *                 (postcode,street,easting,northing,latitude,longitude).
 *   /nearby?      (base_url_postcodes, NearbyQueryer): lat=..&lon=..&radius=metres -> the postcodes of
 *                 postcodes.csv within the radius, nearest first:
 *                 {"response":{"count":n,"nearby postcodes":[{street, postcode}]}}.
 *   /route?       (base_url_google, GoogleQueryer): from=lat,lon&to=lat,lon -> {"route":{"distance":km}},
 *                 whole km, the great-circle distance times a road factor.
 *   /crash        (exception_handler_url, CustomExceptionHandler): keeps the posted report in
 *                 crashReports and prints it.
 *   /prices       (website, InfoScreen's price guide): the app's own fare guide page.
 *
 * Run alone from the project root: java stubs/server/stubserver/WebServer.java [port]
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BiFunction;

public class WebServer {

    static final String DATA_DIR = "stubs/server/data";
    static final String FARE_GUIDE = "src/main/assets/fareGuide.html";
    static final int DEFAULT_PORT = 8090;
    /** Road distance is taken as the great-circle distance times this. */
    static final double ROAD_FACTOR = 1.3;
    static final double EARTH_RADIUS_KM = 6371.0;

    static final int POI_UP_TO_DATE = 0;
    static final int POI_UPDATE_REQUIRED = 44;
    static final int POI_ERROR = 66;
    static final int ADDRESS_NOT_FOUND = 11;
    static final int ADDRESS_TOO_MANY = 12;
    static final int ADDRESS_OUT_OF_AREA = 13;

    /** The crash reports received, oldest first. */
    public final List<String> crashReports = Collections.synchronizedList(new ArrayList<>());

    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final double poiVersion;
    private final List<String[]> pois;
    private final List<String[]> postcodes;
    private final List<String[]> addresses;
    private final List<String> servedAreas;

    public static WebServer start(int port) throws IOException {
        return new WebServer(port);
    }

    private WebServer(int port) throws IOException {
        Path dir = Paths.get(DATA_DIR);
        poiVersion = Double.parseDouble(Files.readString(dir.resolve("poi_version.txt")).trim());
        pois = readCsv(dir.resolve("pois.csv"));
        postcodes = readCsv(dir.resolve("postcodes.csv"));
        addresses = readCsv(dir.resolve("addresses.csv"));
        servedAreas = new ArrayList<>();
        for (String line : Files.readAllLines(dir.resolve("served_areas.txt"))) {
            if (!line.isBlank()) {
                servedAreas.add(line.trim().toUpperCase());
            }
        }

        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        serve("/poi/version", (body, query) -> poiVersion(body));
        serve("/poi/download", (body, query) -> poiDownload());
        serve("/address", (body, query) -> address(body));
        serve("/nearby", (body, query) -> nearby(query));
        serve("/route", (body, query) -> route(query));
        serve("/crash", (body, query) -> crash(body));
        server.createContext("/prices", exchange ->
                send(exchange, 200, "text/html; charset=utf-8", Files.readAllBytes(Paths.get(FARE_GUIDE))));
        server.setExecutor(executor);
        server.start();
    }

    public void stop() {
        server.stop(0);
        executor.shutdown();
    }

    /** Answers path with the JSON that answer computes from the request body and query. */
    private void serve(String path, BiFunction<String, Map<String, String>, String> answer) {
        server.createContext(path, exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
            if (path.equals("/crash") && contentType != null && contentType.contains("x-www-form-urlencoded")) {
                body = URLDecoder.decode(body, StandardCharsets.UTF_8);
            }
            int status = 200;
            String json;
            try {
                json = answer.apply(body, query(exchange.getRequestURI().getRawQuery()));
            } catch (RuntimeException e) {
                status = 400;
                json = "{\"error\":" + quote(String.valueOf(e)) + "}";
            }
            System.out.println("web server " + exchange.getRequestMethod() + " " + exchange.getRequestURI()
                    + " " + status + " " + json);
            send(exchange, status, "application/json", json.getBytes(StandardCharsets.UTF_8));
        });
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] bytes)
            throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private String poiVersion(String body) {
        String version = requestJson(body).get("version");
        int code;
        try {
            code = poiVersion > Double.parseDouble(version) ? POI_UPDATE_REQUIRED : POI_UP_TO_DATE;
        } catch (NullPointerException | NumberFormatException e) {
            code = POI_ERROR;
        }
        return "{\"responseCode\":" + code + ",\"message\":" + poiVersion + "}";
    }

    private String poiDownload() {
        List<String> entries = new ArrayList<>();
        for (String[] f : pois) {
            String category = f.length > 10 && !f[10].isEmpty() ? quote(f[10]) : "null";
            entries.add("{\"Street1\":" + quote(f[0]) + ",\"Street2\":" + quote(f[1]) + ",\"Street3\":" + quote(f[2])
                    + ",\"CMID\":" + Integer.parseInt(f[3]) + ",\"Postcode\":" + quote(f[4])
                    + ",\"Easting\":" + Integer.parseInt(f[5]) + ",\"Northing\":" + Integer.parseInt(f[6])
                    + ",\"Catagory\":" + category + "}");
        }
        return "{\"addresses\":[" + String.join(",", entries) + "]}";
    }

    private String address(String body) {
        Map<String, String> request = requestJson(body);
        String postcode = normalise(request.getOrDefault("postcode", ""));
        boolean pickup = "true".equals(request.get("isPickup"));
        if (pickup && !servedAreas.contains(postcode.replaceAll("[^A-Z].*", ""))) {
            return "{\"responseCode\":" + ADDRESS_OUT_OF_AREA + "}";
        }
        String[] grid = null;
        int startingWith = 0;
        for (String[] p : postcodes) {
            if (normalise(p[0]).equals(postcode)) {
                grid = p;
            }
            if (normalise(p[0]).startsWith(postcode)) {
                startingWith++;
            }
        }
        if (grid == null && startingWith > 1) {
            return "{\"responseCode\":" + ADDRESS_TOO_MANY + "}";
        }
        List<String> entries = new ArrayList<>();
        for (String[] a : addresses) {
            if (grid != null && normalise(a[0]).equals(postcode)) {
                entries.add("{\"addressLine1\":" + quote(a[1]) + ",\"addressLine2\":" + quote(a[2])
                        + ",\"postcode\":" + quote(a[0]) + ",\"latitude\":" + quote(grid[3])
                        + ",\"longitude\":" + quote(grid[2]) + "}");
            }
        }
        if (entries.isEmpty()) {
            return "{\"responseCode\":" + ADDRESS_NOT_FOUND + "}";
        }
        return "{\"addresses\":[" + String.join(",", entries) + "]}";
    }

    private String nearby(Map<String, String> query) {
        double lat = Double.parseDouble(query.get("lat"));
        double lon = Double.parseDouble(query.get("lon"));
        double radiusKm = Double.parseDouble(query.get("radius")) / 1000;
        List<String[]> found = new ArrayList<>();
        for (String[] p : postcodes) {
            if (distanceKm(lat, lon, Double.parseDouble(p[4]), Double.parseDouble(p[5])) <= radiusKm) {
                found.add(p);
            }
        }
        found.sort(Comparator.comparingDouble(
                p -> distanceKm(lat, lon, Double.parseDouble(p[4]), Double.parseDouble(p[5]))));
        List<String> entries = new ArrayList<>();
        for (String[] p : found) {
            entries.add("{\"street\":" + quote(p[1]) + ",\"postcode\":" + quote(p[0]) + "}");
        }
        return "{\"response\":{\"count\":" + entries.size() + ",\"nearby postcodes\":["
                + String.join(",", entries) + "]}}";
    }

    private String route(Map<String, String> query) {
        String[] from = query.get("from").split(",");
        String[] to = query.get("to").split(",");
        double km = distanceKm(Double.parseDouble(from[0]), Double.parseDouble(from[1]),
                Double.parseDouble(to[0]), Double.parseDouble(to[1]));
        return "{\"route\":{\"distance\":" + Math.round(km * ROAD_FACTOR) + "}}";
    }

    private String crash(String body) {
        crashReports.add(body);
        System.out.println("crash report " + crashReports.size() + ":\n" + body);
        return "{\"received\":" + crashReports.size() + "}";
    }

    static double distanceKm(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 2 * EARTH_RADIUS_KM * Math.asin(Math.sqrt(a));
    }

    static String normalise(String postcode) {
        return postcode.replace(" ", "").toUpperCase();
    }

    static List<String[]> readCsv(Path file) throws IOException {
        List<String[]> rows = new ArrayList<>();
        for (String line : Files.readAllLines(file)) {
            if (!line.isBlank()) {
                rows.add(line.split(",", -1));
            }
        }
        return rows;
    }

    static Map<String, String> query(String rawQuery) {
        Map<String, String> values = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    values.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return values;
    }

    /** The JSON object of a json=... body, sent as it is or form-encoded. */
    static Map<String, String> requestJson(String body) {
        String json = body.startsWith("json=") ? body.substring(5) : body;
        if (!json.startsWith("{")) {
            json = URLDecoder.decode(json, StandardCharsets.UTF_8);
        }
        return parseObject(json);
    }

    /** Reads a flat JSON object of string, number, true, false and null values, as text. */
    static Map<String, String> parseObject(String json) {
        Map<String, String> values = new HashMap<>();
        String key = null;
        int i = json.indexOf('{') + 1;
        while (i > 0 && i < json.length()) {
            char c = json.charAt(i++);
            if (c == '"') {
                StringBuilder token = new StringBuilder();
                while ((c = json.charAt(i++)) != '"') {
                    if (c == '\\') {
                        c = json.charAt(i++);
                        if (c == 'u') {
                            c = (char) Integer.parseInt(json.substring(i, i + 4), 16);
                            i += 4;
                        } else if (c == 'n') {
                            c = '\n';
                        } else if (c == 't') {
                            c = '\t';
                        } else if (c == 'r') {
                            c = '\r';
                        } else if (c == 'b') {
                            c = '\b';
                        } else if (c == 'f') {
                            c = '\f';
                        }
                    }
                    token.append(c);
                }
                if (key == null) {
                    key = token.toString();
                } else {
                    values.put(key, token.toString());
                    key = null;
                }
            } else if (key != null && c != ':' && !Character.isWhitespace(c)) {
                int start = i - 1;
                while (i < json.length() && ",}".indexOf(json.charAt(i)) < 0) {
                    i++;
                }
                values.put(key, json.substring(start, i).trim());
                key = null;
            }
        }
        return values;
    }

    static String quote(String s) {
        StringBuilder sb = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') {
                sb.append('\\').append(c);
            } else if (c < 0x20) {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.append('"').toString();
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        start(port);
        String base = "http://127.0.0.1:" + port;
        System.out.println("Web server on " + base + ": " + base + "/poi/version, " + base + "/poi/download, "
                + base + "/address, " + base + "/nearby?, " + base + "/route?, " + base + "/crash, " + base + "/prices");
    }
}
