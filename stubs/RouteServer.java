// A local stand-in for the OSRM route service (router.project-osrm.org) that RouteFetcher calls.
// Run with `java stubs/RouteServer.java PORT`. It answers every route with a straight line.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.regex.Pattern;

public class RouteServer {
    /**
     * Every duration is distance divided by this fixed speed, whereas OSRM derives durations from
     * road speeds along the route.
     */
    static final double SPEED_MPS = 13.9;          // fixed travel speed, about 50 km/h
    static final double EARTH_RADIUS_M = 6371000;  // haversine Earth radius
    static final int POINTS = 11;                  // both ends plus 9 evenly spaced points
    static final String PREFIX = "/route/v1/driving/";
    static final Pattern NUMBER = Pattern.compile("[-+]?(\\d+\\.?\\d*|\\.\\d+)([eE][-+]?\\d+)?");

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", RouteServer::handle);
        server.start();
        System.out.println("RouteServer listening on 127.0.0.1:" + port);
        System.out.flush();
    }

    static void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (!"GET".equals(ex.getRequestMethod()) || path == null || !path.startsWith(PREFIX)) {
                send(ex, 404, "{\"code\":\"NotFound\",\"message\":\"Unknown path\"}");
                return;
            }
            // Exactly two coordinates are accepted, unlike OSRM, which routes through more
            // waypoints; the query string, geometries option included, is ignored and GeoJSON is
            // always returned, where OSRM defaults to an encoded polyline.
            String[] pairs = path.substring(PREFIX.length()).split(";", -1);
            if (pairs.length != 2) {
                send(ex, 400, error("Expected exactly two lng,lat pairs separated by ';'"));
                return;
            }
            double[][] ends = new double[2][];
            for (int i = 0; i < 2; i++) {
                String[] parts = pairs[i].split(",", -1);
                if (parts.length != 2 || !NUMBER.matcher(parts[0]).matches() || !NUMBER.matcher(parts[1]).matches()) {
                    send(ex, 400, error("Coordinate " + i + " is not a lng,lat pair of numbers"));
                    return;
                }
                double lng = Double.parseDouble(parts[0]), lat = Double.parseDouble(parts[1]);
                if (!(lat >= -90 && lat <= 90) || !(lng >= -180 && lng <= 180)) {
                    send(ex, 400, error("Coordinate " + i + " is out of range (lat -90..90, lng -180..180)"));
                    return;
                }
                ends[i] = new double[] {lng, lat};
            }
            send(ex, 200, route(ends[0], ends[1]));
        } finally {
            ex.close();
        }
    }

    /** Builds the reply for a straight line from a to b, each given as {lng, lat}. */
    static String route(double[] a, double[] b) {
        StringBuilder coords = new StringBuilder();
        double distance = 0, prevLng = a[0], prevLat = a[1];
        for (int i = 0; i < POINTS; i++) {
            double t = (double) i / (POINTS - 1);
            double lng = i == 0 ? a[0] : i == POINTS - 1 ? b[0] : a[0] + (b[0] - a[0]) * t;
            double lat = i == 0 ? a[1] : i == POINTS - 1 ? b[1] : a[1] + (b[1] - a[1]) * t;
            distance += haversine(prevLat, prevLng, lat, lng);
            prevLng = lng;
            prevLat = lat;
            coords.append(i == 0 ? "" : ",").append('[').append(lng).append(',').append(lat).append(']');
        }
        // The reply has no waypoints array and no legs, both of which OSRM returns.
        return "{\"code\":\"Ok\",\"routes\":[{\"geometry\":{\"type\":\"LineString\",\"coordinates\":[" + coords
            + "]},\"distance\":" + distance + ",\"duration\":" + (distance / SPEED_MPS) + "}]}";
    }

    static double haversine(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double h = Math.pow(Math.sin(dLat / 2), 2)
            + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * EARTH_RADIUS_M * Math.asin(Math.min(1, Math.sqrt(h)));
    }

    static String error(String message) {
        return "{\"code\":\"InvalidQuery\",\"message\":\"" + message + "\"}";
    }

    static void send(HttpExchange ex, int status, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, body.length);
        ex.getResponseBody().write(body);
    }
}
