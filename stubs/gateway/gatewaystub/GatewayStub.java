/*
 * Stand-in for the company's time-and-attendance gateway, which can't be had here. An HTTPS
 * server on port 81 (the app's GateWayConfig) with a self-signed certificate made at start, and
 * on port 443 the time-zone call the app makes to maps.googleapis.com. Users, incidences, shifts,
 * the weekly plan and counters come from gateway-data.json beside this file; clockings are kept
 * in memory per user, and every answer is worked out from them and from the request.
 */
package gatewaystub;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import us.dustinj.timezonemap.TimeZone;
import us.dustinj.timezonemap.TimeZoneMap;

public final class GatewayStub {
    public static final String DATA_FILE = "stubs/gateway/gateway-data.json";
    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");
    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("yyyyMMdd");

    private static GatewayStub running;

    private final HttpsServer gateway;
    private final HttpsServer maps;
    private JsonObject data;
    private final Map<String, JsonObject> sessions = new ConcurrentHashMap<>();
    private final Map<String, List<JsonObject>> clockings = new ConcurrentHashMap<>();

    /** Starts the stand-in once per JVM (or again after stop) and returns it. */
    public static synchronized GatewayStub start() throws Exception {
        if (running == null) {
            running = new GatewayStub(81, 443);
        }
        return running;
    }

    /** Stops the servers, as when the gateway can't be reached. */
    public static synchronized void stop() {
        if (running != null) {
            running.gateway.stop(0);
            running.maps.stop(0);
            running = null;
        }
    }

    private GatewayStub(int gatewayPort, int mapsPort) throws Exception {
        reset();
        SSLContext ssl = selfSigned();
        gateway = server(gatewayPort, ssl, "/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serveGateway(exchange);
            }
        });
        maps = server(mapsPort, ssl, "/maps/api/timezone/json", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serveTimeZone(exchange);
            }
        });
        gateway.start();
        maps.start();
    }

    private static HttpsServer server(int port, SSLContext ssl, String path, HttpHandler handler) throws IOException {
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext(path, handler);
        return server;
    }

    /** Reloads the data file and forgets sessions and clockings. */
    public synchronized void reset() throws IOException {
        try (Reader reader = new FileReader(DATA_FILE)) {
            data = JsonParser.parseReader(reader).getAsJsonObject();
        }
        sessions.clear();
        clockings.clear();
    }

    /** The clockings kept for a user: hora, sentido, geo and incidencia as the app sent them. */
    public List<JsonObject> clockings(String company, String user) {
        return clockingsOf(company + "/" + user);
    }

    private List<JsonObject> clockingsOf(String key) {
        clockings.putIfAbsent(key, new CopyOnWriteArrayList<JsonObject>());
        return clockings.get(key);
    }

    /** A user's record (empresa, usuario, clave, ...), or null. */
    public JsonObject user(String company, String user) {
        for (JsonElement e : data.getAsJsonArray("usuarios")) {
            JsonObject u = e.getAsJsonObject();
            if (u.get("empresa").getAsString().equals(company) && u.get("usuario").getAsString().equals(user)) {
                return u;
            }
        }
        return null;
    }

    private static SSLContext selfSigned() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair pair = generator.generateKeyPair();
        X500Name name = new X500Name("CN=gateway stand-in");
        long now = System.currentTimeMillis();
        GeneralNames hosts = new GeneralNames(new GeneralName[]{
                new GeneralName(GeneralName.dNSName, "gateway.timeclock.example"),
                new GeneralName(GeneralName.dNSName, "maps.googleapis.com")});
        Certificate cert = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(
                name, BigInteger.valueOf(now), new Date(now - 86400000L), new Date(now + 365L * 86400000L),
                name, pair.getPublic()).addExtension(Extension.subjectAlternativeName, false, hosts)
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(pair.getPrivate())));
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(null, null);
        char[] password = "stand-in".toCharArray();
        store.setKeyEntry("gateway", pair.getPrivate(), password, new Certificate[]{cert});
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);

        KeyStore trusted = KeyStore.getInstance("PKCS12");
        trusted.load(null, null);
        trusted.setCertificateEntry("gateway", cert);
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(trusted);
        SSLContext client = SSLContext.getInstance("TLS");
        client.init(null, trust.getTrustManagers(), null);
        HttpsURLConnection.setDefaultSSLSocketFactory(client.getSocketFactory());
        return context;
    }

    private void serveGateway(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        JsonElement body = null;
        try (Reader reader = new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)) {
            body = JsonParser.parseReader(reader);
        } catch (RuntimeException noBody) {
            // empty or not JSON: the paths that need a body answer 400 below
        }
        try {
            if (path.equals("/login")) {
                login(exchange, body.getAsJsonObject());
                return;
            }
            JsonObject user = sessions.get(cookie(exchange));
            if (user == null) {
                send(exchange, 401, "");
                return;
            }
            String key = user.get("empresa").getAsString() + "/" + user.get("usuario").getAsString();
            switch (path) {
                case "/inputs": {
                    JsonObject input = new JsonObject();
                    input.addProperty("tipo_input", "incidencia");
                    input.add("lista", data.get("incidencias"));
                    JsonArray inputs = new JsonArray();
                    inputs.add(input);
                    send(exchange, result("inputs", inputs));
                    break;
                }
                case "/days":
                    send(exchange, result("jornadas", data.get("turnos")));
                    break;
                case "/counters":
                    send(exchange, result("datos", data.get("contadores")));
                    break;
                case "/gmt": {
                    JsonObject gmt = result(null, null);
                    gmt.addProperty("hora", LocalDateTime.now(ZoneOffset.UTC).format(STAMP));
                    send(exchange, gmt);
                    break;
                }
                case "/mark":
                    keep(key, body.getAsJsonObject());
                    send(exchange, 200, "{\"resultado\":0,\"msg\":\"OK\",\"origen\":0}");
                    break;
                case "/fifo":
                    for (JsonElement c : body.getAsJsonArray()) {
                        keep(key, c.getAsJsonObject());
                    }
                    send(exchange, 200, "{\"resultado\":0,\"origen\":0}");
                    break;
                case "/calendar":
                    send(exchange, calendar(key, body.getAsJsonObject()));
                    break;
                case "/values":
                    send(exchange, values(key, body.getAsJsonObject()));
                    break;
                case "/chpwd":
                    user.addProperty("clave", body.getAsJsonObject().get("clave").getAsString());
                    user.addProperty("changePassword", false);
                    send(exchange, result("datos", null));
                    break;
                default:
                    send(exchange, 404, "");
            }
        } catch (RuntimeException badRequest) {
            send(exchange, 400, String.valueOf(badRequest));
        }
    }

    private void login(HttpExchange exchange, JsonObject request) throws IOException {
        JsonObject user = user(request.get("empresa").getAsString(), request.get("usuario").getAsString());
        if (user == null || !user.get("clave").getAsString().equals(request.get("clave").getAsString())) {
            send(exchange, 401, "");
            return;
        }
        String session = UUID.randomUUID().toString();
        sessions.put(session, user);
        exchange.getResponseHeaders().add("Set-Cookie", "SESSION=" + session + "; Path=/");
        JsonObject login = result("funciones", user.get("funciones"));
        login.addProperty("nombre", user.get("nombre").getAsString());
        login.addProperty("card", user.get("card").getAsString());
        login.addProperty("changePassword", user.get("changePassword").getAsBoolean());
        login.addProperty("version", "1");
        send(exchange, login);
    }

    private static String cookie(HttpExchange exchange) {
        List<String> headers = exchange.getRequestHeaders().get("Cookie");
        if (headers != null) {
            for (String header : headers) {
                for (String part : header.split(";")) {
                    String[] pair = part.trim().split("=", 2);
                    if (pair.length == 2 && pair[0].equals("SESSION")) {
                        return pair[1];
                    }
                }
            }
        }
        return "";
    }

    private void keep(String key, JsonObject clocking) {
        LocalDateTime.parse(clocking.get("hora").getAsString(), STAMP);
        clockingsOf(key).add(clocking);
    }

    private List<JsonObject> clockingsOn(String key, LocalDate day) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject c : clockingsOf(key)) {
            if (c.get("hora").getAsString().startsWith(day.format(DAY))) {
                list.add(c);
            }
        }
        list.sort(new Comparator<JsonObject>() {
            @Override
            public int compare(JsonObject a, JsonObject b) {
                return a.get("hora").getAsString().compareTo(b.get("hora").getAsString());
            }
        });
        return list;
    }

    private JsonObject shiftOf(LocalDate day) {
        String id = data.getAsJsonArray("plan_semanal").get(day.getDayOfWeek().getValue() - 1).getAsString();
        for (JsonElement t : data.getAsJsonArray("turnos")) {
            if (t.getAsJsonObject().get("id").getAsString().equals(id)) {
                return t.getAsJsonObject();
            }
        }
        throw new IllegalStateException("no shift " + id);
    }

    private String incidenceText(String id) {
        for (JsonElement i : data.getAsJsonArray("incidencias")) {
            if (i.getAsJsonObject().get("id").getAsString().equals(id)) {
                return i.getAsJsonObject().get("texto").getAsString();
            }
        }
        return "";
    }

    private static String incidenceOf(JsonObject clocking) {
        JsonObject inputs = clocking.getAsJsonObject("inputs");
        return inputs == null || !inputs.has("incidencia") ? "0" : inputs.get("incidencia").getAsString();
    }

    /** A kept clocking as the app reads it; a plain one alternates entry and exit. */
    private static JsonObject movement(JsonObject clocking, int position) {
        String sentido = clocking.get("sentido").getAsString();
        JsonObject m = new JsonObject();
        m.addProperty("hora", clocking.get("hora").getAsString());
        String[] geo = clocking.get("geo").getAsString().split(",");
        boolean located = Double.parseDouble(geo[0]) != 0 || Double.parseDouble(geo[1]) != 0;
        m.addProperty("geo", located ? clocking.get("geo").getAsString() : "0,0");
        m.addProperty("sentido", sentido.equals("in") ? "e" : sentido.equals("out") ? "s" : position % 2 == 0 ? "e" : "s");
        m.add("inputs", clocking.get("inputs"));
        return m;
    }

    /** The fields one day shares between /calendar and /values; incidencia is the id of the day's incidence. */
    private JsonObject day(LocalDate date, List<JsonObject> list) {
        JsonObject day = new JsonObject();
        day.addProperty("fecha", date.format(DAY));
        day.addProperty("ef", shiftOf(date).get("id").getAsString());
        String incidence = "";
        JsonArray movements = new JsonArray();
        for (int i = 0; i < list.size(); i++) {
            movements.add(movement(list.get(i), i));
            if (!incidenceOf(list.get(i)).equals("0")) {
                incidence = incidenceOf(list.get(i));
            }
        }
        day.addProperty("incidencia", incidence);
        day.add("movimientos", movements);
        JsonArray anomalies = new JsonArray();
        if (list.size() % 2 == 1) {
            anomalies.add("Número impar de marcajes");
        }
        day.add("anomalias", anomalies);
        return day;
    }

    private JsonObject calendar(String key, JsonObject request) {
        LocalDate from = LocalDate.parse(request.get("inicio").getAsString(), DAY);
        LocalDate to = LocalDate.parse(request.get("fin").getAsString(), DAY);
        JsonArray days = new JsonArray();
        for (LocalDate d = from; !d.isAfter(to); d = d.plusDays(1)) {
            days.add(day(d, clockingsOn(key, d)));
        }
        return result("jornadas", days);
    }

    private JsonObject values(String key, JsonObject request) {
        LocalDate date = LocalDate.parse(request.get("fecha").getAsString(), DAY);
        List<JsonObject> list = clockingsOn(key, date);
        JsonObject values = day(date, list);
        values.addProperty("origen", 0);
        JsonObject last = list.isEmpty() ? null : list.get(list.size() - 1);
        if (request.has("um") && request.get("um").getAsBoolean()) {
            // The current state names the incidence; the day screens look its id up
            values.addProperty("incidencia", incidenceText(values.get("incidencia").getAsString()));
            JsonObject um = null;
            String limit = date.format(DAY) + "999999";
            List<JsonObject> all = clockingsOf(key);
            for (JsonObject c : all) {
                String hora = c.get("hora").getAsString();
                if (hora.compareTo(limit) < 0 && (um == null || hora.compareTo(um.get("hora").getAsString()) > 0)) {
                    um = c;
                }
            }
            if (um != null) {
                LocalDate umDay = LocalDate.parse(um.get("hora").getAsString(), STAMP);
                values.add("um", movement(um, clockingsOn(key, umDay).indexOf(um)));
            }
        }
        String state;
        if (shiftOf(date).get("festiva").getAsInt() == 1) {
            state = "3";
        } else if (last != null && !incidenceOf(last).equals("0")) {
            state = "2";
        } else if (list.size() % 2 == 0) {
            state = "0";
        } else {
            state = "1";
        }
        values.addProperty("estado", state);
        // Worked time: from each entry to the exit after it
        long minutes = 0;
        for (int i = 0; i + 1 < list.size(); i += 2) {
            LocalDateTime in = LocalDateTime.parse(list.get(i).get("hora").getAsString(), STAMP);
            LocalDateTime out = LocalDateTime.parse(list.get(i + 1).get("hora").getAsString(), STAMP);
            minutes += java.time.Duration.between(in, out).toMinutes();
        }
        JsonArray counters = new JsonArray();
        counters.add(value("1", String.format("%02d:%02d", minutes / 60, minutes % 60)));
        counters.add(value("2", String.valueOf(list.size())));
        values.add("valores", counters);
        return values;
    }

    private static JsonObject value(String id, String valor) {
        JsonObject v = new JsonObject();
        v.addProperty("id", id);
        v.addProperty("valor", valor);
        return v;
    }

    private static JsonObject result(String field, JsonElement value) {
        JsonObject result = new JsonObject();
        result.addProperty("origen", 0);
        if (field != null) {
            result.add(field, value);
        }
        return result;
    }

    private void serveTimeZone(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        // The public Time Zone API refuses a request without a valid key, but this stub ignores
        // the key and every parameter except location and timestamp.
        for (String part : exchange.getRequestURI().getRawQuery().split("&")) {
            String[] pair = part.split("=", 2);
            query.put(pair[0], pair.length > 1 ? URLDecoder.decode(pair[1], "UTF-8") : "");
        }
        String[] location = query.get("location").split(",");
        double lat = Double.parseDouble(location[0]);
        double lng = Double.parseDouble(location[1]);
        Instant when = Instant.ofEpochSecond(Long.parseLong(query.get("timestamp")));
        TimeZone zone = TimeZoneMap.forRegion(lat - 0.25, lng - 0.25, lat + 0.25, lng + 0.25).getOverlappingTimeZone(lat, lng);
        JsonObject answer = new JsonObject();
        if (zone == null) {
            answer.addProperty("status", "ZERO_RESULTS");
        } else {
            ZoneId id = ZoneId.of(zone.getZoneId());
            int raw = id.getRules().getStandardOffset(when).getTotalSeconds();
            answer.addProperty("dstOffset", id.getRules().getOffset(when).getTotalSeconds() - raw);
            answer.addProperty("rawOffset", raw);
            answer.addProperty("status", "OK");
            // The public API gives a long display name in timeZoneName, while this stub repeats
            // the zone id there.
            answer.addProperty("timeZoneId", id.getId());
            answer.addProperty("timeZoneName", id.getId());
        }
        send(exchange, answer);
    }

    private static void send(HttpExchange exchange, JsonObject body) throws IOException {
        send(exchange, 200, new Gson().toJson(body));
    }

    private static void send(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
