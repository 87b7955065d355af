// Stand-in (stub) for OpenWeather's current-weather endpoint
// (https://api.openweathermap.org/data/2.5/weather), started on 127.0.0.1,
// answering from a conditions file (key=value lines: id, temp in Celsius, description).
// Run: java stubs/openweather/OpenWeatherStub.java <port> <conditions-file>
package openweather;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public final class OpenWeatherStub {
    private static final String PATH = "/data/2.5/weather";

    private final HttpServer server;
    private final Path conditionsFile;

    private OpenWeatherStub(HttpServer server, Path conditionsFile) {
        this.server = server;
        this.conditionsFile = conditionsFile;
    }

    public static OpenWeatherStub start(int port, Path conditionsFile) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        OpenWeatherStub stub = new OpenWeatherStub(server, conditionsFile);
        server.createContext("/", stub::handle);
        server.start();
        return stub;
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + PATH;
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("usage: java OpenWeatherStub.java <port> <conditions-file>");
            System.exit(2);
        }
        OpenWeatherStub stub = start(Integer.parseInt(args[0]), Path.of(args[1]));
        System.out.println(stub.url());
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            if (!PATH.equals(exchange.getRequestURI().getPath())) {
                send(exchange, 404, error("404", "Internal error"));
            } else if (!"GET".equals(exchange.getRequestMethod())) {
                send(exchange, 405, error("405", "Method not allowed"));
            } else {
                answer(exchange);
            }
        } catch (RuntimeException e) {
            send(exchange, 500, error("500", e.toString()));
        } finally {
            exchange.close();
        }
    }

    /**
     * No appid is checked, unlike OpenWeather, which answers 401 without a valid API key. lang is
     * ignored, so the description is always the file's text.
     */
    private void answer(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(decode(kv[0]), kv.length > 1 ? decode(kv[1]) : "");
        }
        // Only lat and lon locate a request, whereas OpenWeather also accepts a city name in q.
        Double lat = number(query.get("lat"), 90);
        Double lon = number(query.get("lon"), 180);
        if (lat == null || lon == null) {
            send(exchange, 400, error("400", lat == null ? "wrong latitude" : "wrong longitude"));
            return;
        }
        Map<String, String> conditions = new HashMap<>();
        int id;
        double celsius;
        try {
            for (String line : Files.readAllLines(conditionsFile, StandardCharsets.UTF_8)) {
                String[] kv = line.strip().split("=", 2);
                if (kv.length == 2 && !kv[0].startsWith("#")) {
                    conditions.put(kv[0].strip(), kv[1].strip());
                }
            }
            id = Integer.parseInt(conditions.getOrDefault("id", ""));
            celsius = Double.parseDouble(conditions.getOrDefault("temp", ""));
        } catch (IOException | NumberFormatException e) {
            send(exchange, 500, error("500", "bad conditions file " + conditionsFile + ": " + e));
            return;
        }
        String units = query.getOrDefault("units", "standard");
        double temp = units.equals("imperial") ? celsius * 9 / 5 + 32
                : units.equals("metric") ? celsius : celsius + 273.15;
        String t = fmt(temp, 2);
        // icon is fixed at 01d, humidity at 50, feels_like at temp and name at Stub. OpenWeather
        // gives values that vary with conditions and place.
        String body = "{\"coord\":{\"lon\":" + fmt(lon, 4) + ",\"lat\":" + fmt(lat, 4) + "},"
                + "\"weather\":[{\"id\":" + id + ",\"main\":" + quote(group(id))
                + ",\"description\":" + quote(conditions.getOrDefault("description", ""))
                + ",\"icon\":\"01d\"}],"
                + "\"main\":{\"temp\":" + t + ",\"feels_like\":" + t + ",\"humidity\":50},"
                + "\"dt\":" + Instant.now().getEpochSecond() + ",\"name\":\"Stub\",\"cod\":200}";
        send(exchange, 200, body);
    }

    private static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    private static Double number(String s, double limit) {
        try {
            double d = Double.parseDouble(s == null ? "" : s.trim());
            return Double.isFinite(d) && Math.abs(d) <= limit ? d : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static String group(int id) {
        switch (id / 100) {
            case 2: return "Thunderstorm";
            case 3: return "Drizzle";
            case 5: return "Rain";
            case 6: return "Snow";
            case 7: return "Mist";
            default: return id == 800 ? "Clear" : id > 800 && id < 810 ? "Clouds" : "Unknown";
        }
    }

    private static String fmt(double value, int decimals) {
        return BigDecimal.valueOf(value).setScale(decimals, RoundingMode.HALF_UP)
                .stripTrailingZeros().toPlainString();
    }

    private static String error(String cod, String message) {
        return "{\"cod\":\"" + cod + "\",\"message\":" + quote(message) + "}";
    }

    private static String quote(String s) {
        StringBuilder sb = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') {
                sb.append('\\').append(c);
            } else if (c < 0x20) {
                sb.append(String.format(Locale.ROOT, "\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.append('"').toString();
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
