// Stand-in for the boiler's cloud API (not reachable from here): an HTTP server on 127.0.0.1 that
// keeps one boiler's state, loaded from stubs/boiler-state.json. POST <base>/getstatus answers
// {"status": state}; POST <base>/setparams applies every non-null field of "params" and answers
// with the applied params. Wrong deviceid or devicepass get HTTP 403.
package stubs;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.DayOfWeek;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalAdjusters;
import java.util.Map;

public class BoilerCloudServer {
    private final HttpServer server;
    private final Path stateFile;
    private JsonObject state;

    public BoilerCloudServer(Path stateFile) throws IOException {
        this.stateFile = stateFile;
        reset();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/dud/getstatus", exchange -> handle(exchange, false));
        server.createContext("/dud/setparams", exchange -> handle(exchange, true));
        server.start();
    }

    /** Loads the boiler's state from the file again. */
    public synchronized void reset() throws IOException {
        state = new JsonParser().parse(new String(Files.readAllBytes(stateFile), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    /** The base URL APIManager takes, ending in a slash. */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/dud/";
    }

    /** A copy of the boiler's status as getstatus reports it. */
    public synchronized JsonObject status() {
        JsonObject status = state.getAsJsonObject("status").deepCopy();
        status.addProperty("timeofweek", secondsOfWeek(LocalDateTime.now()) + state.get("clockoffsetseconds").getAsLong());
        return status;
    }

    /** Sets a field of the boiler's status, or its credentials or clock offset. */
    public synchronized void set(String field, JsonElement value) {
        if (state.has(field)) {
            state.add(field, value);
        } else {
            state.getAsJsonObject("status").add(field, value);
        }
    }

    private static long secondsOfWeek(LocalDateTime now) {
        LocalDateTime sunday = now.truncatedTo(ChronoUnit.DAYS).with(TemporalAdjusters.previousOrSame(DayOfWeek.SUNDAY));
        return ChronoUnit.SECONDS.between(sunday, now);
    }

    private void handle(HttpExchange exchange, boolean setParams) throws IOException {
        JsonObject body = new JsonParser().parse(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)).getAsJsonObject();
        JsonObject reply = new JsonObject();
        int code = 200;
        synchronized (this) {
            if (!body.has("deviceid") || !body.has("devicepass")
                    || !body.get("deviceid").equals(state.get("deviceid"))
                    || !body.get("devicepass").equals(state.get("devicepass"))) {
                code = 403;
            } else if (setParams) {
                JsonObject params = body.has("params") ? body.getAsJsonObject("params") : new JsonObject();
                for (Map.Entry<String, JsonElement> field : params.entrySet()) {
                    if (field.getValue().isJsonNull()) {
                        continue;
                    }
                    if (field.getKey().equals("timeofweek")) {
                        long offset = field.getValue().getAsLong() - secondsOfWeek(LocalDateTime.now());
                        state.addProperty("clockoffsetseconds", offset);
                    } else {
                        state.getAsJsonObject("status").add(field.getKey(), field.getValue());
                    }
                }
                reply.add("params", params);
            } else {
                reply.add("status", status());
            }
        }
        byte[] bytes = (code == 200 ? reply.toString() : "{\"error\":\"wrong credentials\"}").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
