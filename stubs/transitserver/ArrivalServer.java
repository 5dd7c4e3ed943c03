/*
 * Stand-in for the arrival server that BusAlerterService asks (SERVER, port 8080), which cannot be
 * had here; stubs/hosts points transit-server.example at this machine. It is given the expected
 * arrivals and answers GET /api/arrival/{stop_code}?r={route_name}&d={dir} with the minutes until
 * the next one that has not passed, or -1 when it knows none.
 */
package transitserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class ArrivalServer {
    private static final String PATH = "/api/arrival/";

    private final Map<String, List<Long>> arrivals = new ConcurrentHashMap<>();
    private final HttpServer server;

    public ArrivalServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8080), 0);
        server.createContext(PATH, this::answer);
        server.start();
    }

    /** A bus of this route and direction is expected at the stop at each instant (epoch ms). */
    public void expect(String stopCode, String routeName, int dir, long... arrivalMillis) {
        List<Long> times = arrivals.computeIfAbsent(key(stopCode, routeName, String.valueOf(dir)),
                k -> new CopyOnWriteArrayList<>());
        for (long time : arrivalMillis) {
            times.add(time);
        }
    }

    public void stop() {
        server.stop(0);
    }

    private static String key(String stopCode, String routeName, String dir) {
        return stopCode + "|" + routeName + "|" + dir;
    }

    private void answer(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            String[] nameValue = pair.split("=", 2);
            query.put(nameValue[0],
                    nameValue.length < 2 ? "" : URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8));
        }
        String stopCode = exchange.getRequestURI().getPath().substring(PATH.length());

        long now = System.currentTimeMillis();
        long next = Long.MAX_VALUE;
        for (long time : arrivals.getOrDefault(key(stopCode, query.get("r"), query.get("d")), List.of())) {
            if (time >= now && time < next) {
                next = time;
            }
        }
        String minutes = next == Long.MAX_VALUE ? "-1" : String.valueOf((next - now) / 60000.0);

        byte[] body = minutes.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
