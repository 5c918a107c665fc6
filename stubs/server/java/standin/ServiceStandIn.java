// Stand-in for the online services the app reaches (tile servers, Nominatim, GeoNames, OSRM,
// MapQuest, Dropbox's content API): one local server that computes each answer from the request.
// Runs and tests point the real host names at it through the JVM's hosts file (stubs/server/hosts)
// and trust its certificate (made by the build in target/standin/).
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ServiceStandIn implements HttpHandler {
    public static final String ADDRESS = "127.0.0.2";
    /** Tiles exist up to this zoom; deeper ones are missing, as on a real server. */
    public static final int MAX_TILE_ZOOM = 16;

    private static final String DIR = System.getProperty("user.dir");
    private static final Pattern TILE = Pattern.compile("/(\\d+)/(\\d+)/(\\d+)\\.png");
    private static final Pattern DROPBOX_PATH = Pattern.compile("\"path\"\\s*:\\s*\"([^\"]*)\"");

    private final File mUploadDir;
    private HttpsServer mHttps;
    private HttpServer mHttp;
    /** Paths asked for, as "host path", for runs to check what reached the servers. */
    public final List<String> requests = new ArrayList<>();

    private ServiceStandIn(File uploadDir) {
        mUploadDir = uploadDir;
    }

    /** Starts the servers on port 443 (TLS) and 80; uploads go under uploadDir. */
    public static ServiceStandIn start(File uploadDir) throws Exception {
        ServiceStandIn standIn = new ServiceStandIn(uploadDir);
        char[] password = "changeit".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(DIR + "/target/standin/server.p12")) {
            keyStore.load(in, password);
        }
        writeDropboxCaBundle(keyStore.getCertificate("standin").getEncoded());
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        standIn.mHttps = HttpsServer.create(new InetSocketAddress(ADDRESS, 443), 0);
        standIn.mHttps.setHttpsConfigurator(new HttpsConfigurator(ssl));
        standIn.mHttps.createContext("/", standIn);
        standIn.mHttps.start();
        standIn.mHttp = HttpServer.create(new InetSocketAddress(ADDRESS, 80), 0);
        standIn.mHttp.createContext("/", standIn);
        standIn.mHttp.start();
        return standIn;
    }

    public void stop() {
        mHttps.stop(0);
        mHttp.stop(0);
    }

    /** The Dropbox SDK trusts only its own CA bundle on the class path: length-prefixed DER certificates. */
    private static void writeDropboxCaBundle(byte[] certificate) throws IOException {
        try (DataOutputStream out = new DataOutputStream(
                new FileOutputStream(DIR + "/target/test-classes/trusted-certs.raw"))) {
            out.writeShort(certificate.length);
            out.write(certificate);
            out.writeShort(0);
        }
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String host = exchange.getRequestHeaders().getFirst("Host").replaceAll(":\\d+$", "");
        String path = exchange.getRequestURI().getPath();
        Map<String, List<String>> query = query(exchange.getRequestURI().getRawQuery());
        synchronized (requests) {
            requests.add(host + " " + exchange.getRequestURI());
        }
        try {
            Matcher tile = TILE.matcher(path);
            if (host.contains(".tile.") && tile.matches()) {
                int zoom = Integer.parseInt(tile.group(1));
                if (zoom > MAX_TILE_ZOOM) {
                    send(exchange, 404, "text/plain", "no tile".getBytes());
                } else {
                    // Every tile is one flat colour with its z/x/y drawn on it, pale green for
                    // hosts containing opentopomap and beige for all others, instead of real map
                    // imagery.
                    Color color = host.contains("opentopomap") ? new Color(200, 230, 190) : new Color(235, 225, 205);
                    send(exchange, 200, "image/png", png(color, zoom + "/" + tile.group(2) + "/" + tile.group(3)));
                }
            } else if (host.equals("api.geonames.org") && path.startsWith("/thumb/")) {
                send(exchange, 200, "image/png", png(new Color(90, 120, 200), path.substring(7)));
            } else if (host.equals("api.geonames.org")) {
                send(exchange, 200, "application/json", wikiPois(query).getBytes(StandardCharsets.UTF_8));
            } else if (host.equals("nominatim.openstreetmap.org")) {
                send(exchange, 200, "application/json", osmPois(query).getBytes(StandardCharsets.UTF_8));
            } else if (host.equals("router.project-osrm.org")) {
                send(exchange, 200, "application/json", osrmRoute(path).getBytes(StandardCharsets.UTF_8));
            } else if (host.equals("www.mapquestapi.com")) {
                send(exchange, 200, "application/json", mapQuestRoute(query).getBytes(StandardCharsets.UTF_8));
            } else if (host.equals("content.dropboxapi.com") && path.equals("/2/files/upload")) {
                send(exchange, 200, "application/json", upload(exchange).getBytes(StandardCharsets.UTF_8));
            } else {
                send(exchange, 404, "text/plain", "unknown".getBytes());
            }
        } catch (RuntimeException e) {
            // Any RuntimeException becomes a 400 whose body is the exception text, not the
            // service's own error format. A missing query parameter, for example, ends here
            // through a NullPointerException.
            send(exchange, 400, "text/plain", String.valueOf(e).getBytes());
        }
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, List<String>> query(String rawQuery) throws IOException {
        Map<String, List<String>> query = new LinkedHashMap<>();
        if (rawQuery == null) return query;
        for (String pair : rawQuery.split("&")) {
            String[] parts = pair.split("=", 2);
            query.computeIfAbsent(URLDecoder.decode(parts[0], "UTF-8"), k -> new ArrayList<>())
                    .add(parts.length > 1 ? URLDecoder.decode(parts[1], "UTF-8") : "");
        }
        return query;
    }

    private static double number(Map<String, List<String>> query, String name) {
        return Double.parseDouble(query.get(name).get(0));
    }

    /** A plain tile: one colour, a border and its name, so tiles can be told apart. */
    private static byte[] png(Color color, String label) throws IOException {
        BufferedImage image = new BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(color);
        graphics.fillRect(0, 0, 256, 256);
        graphics.setColor(color.darker());
        graphics.drawRect(0, 0, 255, 255);
        graphics.drawString(label, 8, 20);
        graphics.dispose();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(image, "png", bytes);
        return bytes.toByteArray();
    }

    /** Lines of stubs/server/pois.txt: kind;lat;lon;type or title;description. */
    private static List<String[]> pois(String kind) throws IOException {
        List<String[]> pois = new ArrayList<>();
        for (String line : Files.readAllLines(Paths.get(DIR, "stubs/server/pois.txt"), StandardCharsets.UTF_8)) {
            String[] fields = line.split(";");
            if (fields[0].equals(kind)) pois.add(fields);
        }
        return pois;
    }

    private static boolean inBox(String[] poi, double north, double south, double east, double west) {
        double lat = Double.parseDouble(poi[1]);
        double lon = Double.parseDouble(poi[2]);
        return lat <= north && lat >= south && lon <= east && lon >= west;
    }

    private static String json(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    /** Nominatim search: the POIs of type q inside viewbox=left,top,right,bottom. */
    private static String osmPois(Map<String, List<String>> query) throws IOException {
        String[] box = query.get("viewbox").get(0).split(",");
        String type = query.get("q").get(0);
        int limit = (int) number(query, "limit");
        StringBuilder answer = new StringBuilder("[");
        int id = 0;
        for (String[] poi : pois("osm")) {
            if (poi[3].equals(type) && id < limit && inBox(poi, Double.parseDouble(box[1]),
                    Double.parseDouble(box[3]), Double.parseDouble(box[2]), Double.parseDouble(box[0]))) {
                // osm_id is only the running count 1, 2, 3 of matches, not a real OpenStreetMap
                // id, and class is always amenity whatever the POI's type.
                answer.append(id == 0 ? "" : ",").append(String.format(Locale.US,
                        "{\"lat\":\"%s\",\"lon\":\"%s\",\"class\":\"amenity\",\"type\":%s,\"display_name\":%s,\"osm_id\":%d}",
                        poi[1], poi[2], json(poi[3]), json(poi[4]), ++id));
            }
        }
        return answer.append("]").toString();
    }

    /** GeoNames Wikipedia articles inside north/south/east/west, each with a thumbnail. */
    private static String wikiPois(Map<String, List<String>> query) throws IOException {
        int max = (int) number(query, "maxRows");
        StringBuilder answer = new StringBuilder("{\"geonames\":[");
        int count = 0;
        for (String[] poi : pois("wiki")) {
            if (count < max && inBox(poi, number(query, "north"), number(query, "south"),
                    number(query, "east"), number(query, "west"))) {
                answer.append(count++ == 0 ? "" : ",").append(String.format(Locale.US,
                        "{\"lat\":%s,\"lng\":%s,\"title\":%s,\"summary\":%s,\"thumbnailImg\":\"http://api.geonames.org/thumb/%d.png\",\"wikipediaUrl\":%s}",
                        poi[1], poi[2], json(poi[3]), json(poi[4] + " (...)"), count,
                        json("en.wikipedia.org/wiki/" + poi[3].replace(' ', '_'))));
            }
        }
        return answer.append("]}").toString();
    }

    /** Metres between two points on a sphere. */
    private static double distance(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(a));
    }

    /** OSRM: straight legs through lon,lat;lon,lat;... driven at 50 km/h, one step per leg. */
    private static String osrmRoute(String path) {
        // Only the last path segment is read as coordinates, so the profile named earlier in an
        // OSRM path and every query option are ignored.
        String[] points = path.substring(path.lastIndexOf('/') + 1).split(";");
        StringBuilder coordinates = new StringBuilder();
        StringBuilder steps = new StringBuilder();
        double total = 0;
        for (int i = 0; i < points.length; i++) {
            String[] point = points[i].split(",");
            coordinates.append(i == 0 ? "" : ",").append("[").append(point[0]).append(",").append(point[1]).append("]");
            double leg = 0;
            if (i + 1 < points.length) {
                String[] next = points[i + 1].split(",");
                leg = distance(Double.parseDouble(point[1]), Double.parseDouble(point[0]),
                        Double.parseDouble(next[1]), Double.parseDouble(next[0]));
            }
            total += leg;
            steps.append(i == 0 ? "" : ",").append(String.format(Locale.US,
                    "{\"distance\":%.1f,\"duration\":%.1f,\"name\":\"Leg %d\",\"maneuver\":{\"location\":[%s,%s],\"type\":\"%s\",\"modifier\":\"straight\"}}",
                    leg, leg / 13.9, i + 1, point[0], point[1], i + 1 < points.length ? (i == 0 ? "depart" : "turn") : "arrive"));
        }
        return String.format(Locale.US, "{\"code\":\"Ok\",\"routes\":[{\"distance\":%.1f,\"duration\":%.1f,"
                + "\"geometry\":{\"coordinates\":[%s]},\"legs\":[{\"steps\":[%s]}]}]}",
                total, total / 13.9, coordinates, steps);
    }

    /** MapQuest: straight legs from "from" through each "to", at the speed of the route type, in km. */
    private static String mapQuestRoute(Map<String, List<String>> query) {
        List<String> points = new ArrayList<>(query.get("from"));
        points.addAll(query.get("to"));
        List<String> routeType = query.get("routeType");
        // No routeType means driving at 13.9 m/s (about 50 km/h), and bicycle means 4.2 m/s (about
        // 15 km/h). Every other value, fastest and shortest included, gets walking pace, 1.4 m/s
        // (about 5 km/h), unlike MapQuest, where those two are driving routes.
        double speed = routeType == null ? 13.9 : routeType.get(0).equals("bicycle") ? 4.2 : 1.4;
        StringBuilder shape = new StringBuilder();
        StringBuilder maneuvers = new StringBuilder();
        double total = 0;
        for (int i = 0; i < points.size(); i++) {
            String[] point = points.get(i).split(",");
            shape.append(i == 0 ? "" : ",").append(point[0]).append(",").append(point[1]);
            double leg = 0;
            if (i + 1 < points.size()) {
                String[] next = points.get(i + 1).split(",");
                leg = distance(Double.parseDouble(point[0]), Double.parseDouble(point[1]),
                        Double.parseDouble(next[0]), Double.parseDouble(next[1]));
            }
            total += leg;
            maneuvers.append(i == 0 ? "" : ",").append(String.format(Locale.US,
                    "{\"startPoint\":{\"lat\":%s,\"lng\":%s},\"narrative\":\"%s\",\"distance\":%.3f,\"time\":%.0f}",
                    point[0], point[1], i + 1 < points.size() ? "Go straight to point " + (i + 2) : "Arrive",
                    leg / 1000, leg / speed));
        }
        return String.format(Locale.US, "{\"info\":{\"statuscode\":0},\"route\":{\"distance\":%.3f,\"time\":%.0f,"
                + "\"shape\":{\"shapePoints\":[%s]},\"legs\":[{\"maneuvers\":[%s]}]}}",
                total / 1000, total / speed, shape, maneuvers);
    }

    /** Dropbox upload: the body is written under the upload folder at the path of Dropbox-API-Arg. */
    private String upload(HttpExchange exchange) throws IOException {
        Matcher path = DROPBOX_PATH.matcher(exchange.getRequestHeaders().getFirst("Dropbox-API-Arg"));
        if (!path.find()) throw new IllegalArgumentException("no path");
        File file = new File(mUploadDir, path.group(1));
        file.getParentFile().mkdirs();
        long size;
        try (InputStream in = exchange.getRequestBody()) {
            size = Files.copy(in, file.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        }
        // The timestamps and rev are fixed, and the id comes from the path's hash. Repeated
        // uploads to one path therefore get the same id and rev, unlike Dropbox, where these
        // follow the stored file.
        return String.format(Locale.US, "{\"name\":%s,\"id\":\"id:%d\",\"client_modified\":\"2020-01-01T00:00:00Z\","
                + "\"server_modified\":\"2020-01-01T00:00:00Z\",\"rev\":\"0123456789\",\"size\":%d}",
                json(file.getName()), Math.abs(path.group(1).hashCode()) + 1, size);
    }
}
