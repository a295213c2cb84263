/*
 * handle turns each exchange into a path with trailing slashes stripped, a decoded query map, the
 * body text and the bearer token, and route answers it as a string. route serves the hotspot list
 * and the login, sign-up, reset and PIN paths without a token. Every other path needs a token
 * issued by signedIn or gets 403, and route tries fixed paths first, then /type/action paths. A
 * thrown Status becomes that code with an empty body, and any other runtime exception becomes a
 * 500 carrying its text. handle, lastPin, account, rows and put are synchronized, so requests and
 * these helpers take turns over the shared maps.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

/**
 * Stands in for the app's own web API (every host its services name: login, portal, api.services,
 * api.sync, the fieldlist, app, sightings and fieldapp APIs) and for eBird's hotspot list. Requests
 * are answered by path; the host and a leading /api or /rest are ignored. Accounts, PINs (printed
 * on the console like an outgoing email), tokens and each user's synced rows live in memory.
 * Reference data the app cannot create (languages, regions, species and names, lifelist areas,
 * plays, causes, hotspots) is read from stubs/server-data.json.
 * Alone: java -cp gson.jar stubs/java/stubserver/ApiServer.java [port] [data file]
 */
public class ApiServer implements HttpHandler {
    private static final String UNIDENTIFIED = "52cea8b5cc00ce0000000a64";
    private static final DateTimeFormatter WRITE = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);
    private static final DateTimeFormatter READ = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSXX");

    private static class Account {
        String email, password, firstName, lastName, pin, newEmail, firebaseToken;
        boolean verified;
        final Map<String, Map<String, JsonObject>> rows = new HashMap<>();
        final Map<String, JsonObject> joins = new LinkedHashMap<>();

        Map<String, JsonObject> rows(String type) {
            return rows.computeIfAbsent(type, t -> new LinkedHashMap<>());
        }
    }

    /** Ends a request with an HTTP status other than 200. */
    private static class Status extends RuntimeException {
        final int code;

        Status(int code) {
            super(null, null, false, false);
            this.code = code;
        }
    }

    private final HttpServer http;
    private final JsonObject data;
    private final Map<String, List<JsonObject>> reference = new HashMap<>();
    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<String, Account> tokens = new HashMap<>();
    private final Map<String, String> sentPins = new HashMap<>();
    private final Random random = new Random();

    public static ApiServer start(int port) throws IOException {
        return start(port, "stubs/server-data.json");
    }

    public static ApiServer start(int port, String dataFile) throws IOException {
        return new ApiServer(port, dataFile);
    }

    public static void main(String[] args) throws IOException {
        ApiServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8123,
                args.length > 1 ? args[1] : "stubs/server-data.json");
        System.out.println("Web API stand-in on http://127.0.0.1:" + server.port());
    }

    private ApiServer(int port, String dataFile) throws IOException {
        data = JsonParser.parseString(Files.readString(Paths.get(dataFile))).getAsJsonObject();
        buildReference();
        // Headers and body go out as two writes: without TCP_NODELAY each reply's body waits ~40 ms for the client's delayed ACK.
        System.setProperty("sun.net.httpserver.nodelay", "true");
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this);
        http.start();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /** The last PIN mailed to this address. */
    public synchronized String lastPin(String email) {
        return sentPins.get(email.toLowerCase());
    }

    /** Makes a verified account and returns an access token for it. */
    public synchronized String account(String email, String password) {
        Account a = new Account();
        a.email = email;
        a.password = password;
        a.verified = true;
        accounts.put(email.toLowerCase(), a);
        return object(signedIn(a)).get("access_token").getAsString();
    }

    /** What the server keeps of a user's rows of one type (tripCard, record, fieldSheet, incidental…). */
    public synchronized List<JsonObject> rows(String email, String type) {
        return new ArrayList<>(accounts.get(email.toLowerCase()).rows(type).values());
    }

    /** Stores a row as if another device of the user had synced it. */
    public synchronized void put(String email, String type, String json) {
        store(accounts.get(email.toLowerCase()), type, JsonParser.parseString(json).getAsJsonObject());
    }

    /** The one-way timeline types: the data file's languages, regions and species, with names. */
    private void buildReference() {
        String now = WRITE.format(Instant.now());
        Map<String, String> languageIds = new HashMap<>();
        List<JsonObject> languages = new ArrayList<>(), regions = new ArrayList<>(), species = new ArrayList<>(), names = new ArrayList<>();
        JsonArray speciesIds = new JsonArray();
        for (JsonElement e : data.getAsJsonArray("languages")) {
            languages.add(e.getAsJsonObject().deepCopy());
            languageIds.put(e.getAsJsonObject().get("key").getAsString(), e.getAsJsonObject().get("_id").getAsString());
        }
        for (JsonElement e : data.getAsJsonArray("species")) {
            JsonObject s = e.getAsJsonObject().deepCopy();
            String id = s.get("_id").getAsString();
            speciesIds.add(id);
            for (Map.Entry<String, JsonElement> name : s.remove("names").getAsJsonObject().entrySet()) {
                JsonObject n = new JsonObject();
                n.addProperty("_id", id + "-" + name.getKey());
                n.addProperty("species", id);
                n.addProperty("language", languageIds.get(name.getKey()));
                n.add("name", name.getValue());
                names.add(n);
            }
            JsonElement category = s.remove("category");
            JsonArray taxonInfo = new JsonArray();
            for (String taxon : new String[]{"ioc", "clements", "howardAndMoore"}) {
                JsonObject t = new JsonObject();
                t.addProperty("taxon", taxon);
                t.addProperty("category", category == null ? "species" : category.getAsString());
                taxonInfo.add(t);
            }
            s.add("taxonInfo", taxonInfo);
            s.addProperty("archived", false);
            species.add(s);
        }
        for (JsonElement e : data.getAsJsonArray("regions")) {
            JsonObject r = e.getAsJsonObject().deepCopy();
            r.add("species", speciesIds);
            regions.add(r);
        }
        reference.put("speciesLanguage", languages);
        reference.put("region", regions);
        reference.put("species", species);
        reference.put("speciesName", names);
        for (List<JsonObject> list : reference.values()) {
            for (JsonObject o : list) {
                o.addProperty("serviceUpdated", now);
                o.addProperty("lastUpdated", now);
            }
        }
    }

    @Override
    public synchronized void handle(HttpExchange exchange) throws IOException {
        int code = 200;
        String body;
        try {
            String path = exchange.getRequestURI().getPath().replaceFirst("^/(api|rest)/", "/").replaceAll("/+$", "");
            Map<String, String> query = new HashMap<>();
            String rawQuery = exchange.getRequestURI().getRawQuery();
            for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
                String[] kv = pair.split("=", 2);
                query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
            String in = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            body = route(exchange.getRequestMethod(), path, query, in, auth == null ? null : auth.replaceFirst("^Bearer ", ""));
        } catch (Status status) {
            code = status.code;
            body = "";
        } catch (RuntimeException ex) {
            ex.printStackTrace();
            code = 500;
            body = String.valueOf(ex);
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", body.startsWith("[") || body.startsWith("{") ? "application/json" : "text/plain");
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private String route(String method, String path, Map<String, String> query, String in, String token) {
        String[] p = path.split("/");
        switch (path) {
            case "/ws1.1/ref/hotspot/geo":
                return hotspots(Double.parseDouble(query.get("lat")), Double.parseDouble(query.get("lng")));
            case "/auth/local-login": {
                JsonObject b = object(in);
                Account a = accounts.get(string(b, "email").toLowerCase());
                if (a == null || !a.verified || !a.password.equals(string(b, "password"))) throw new Status(401);
                return signedIn(a);
            }
            case "/auth/local-signup": {
                JsonObject b = object(in);
                String email = string(b, "email");
                Account a = accounts.get(email.toLowerCase());
                if (a != null && a.verified) throw new Status(401);
                a = new Account();
                a.email = email;
                a.password = string(b, "password");
                a.firstName = string(b, "firstName");
                a.lastName = string(b, "lastName");
                accounts.put(email.toLowerCase(), a);
                mailPin(a, email);
                JsonObject reply = new JsonObject();
                reply.addProperty("access_token", "VERIFY_PIN");
                reply.addProperty("email", email);
                return reply.toString();
            }
            case "/auth/local-signup-pin":
                return signedIn(checkPin(object(in)));
            case "/auth/local-reset-password": {
                Account a = accounts.get(string(object(in), "email").toLowerCase());
                if (a == null) throw new Status(401);
                mailPin(a, a.email);
                return "{}";
            }
            case "/auth/local-reset-password-pin": {
                JsonObject b = object(in);
                Account a = checkPin(b);
                a.password = string(b, "newPassword");
                return signedIn(a);
            }
        }

        Account a = token == null ? null : tokens.get(token);
        if (a == null) throw new Status(403);
        switch (path) {
            case "/auth/resend-otp":
                mailPin(a, a.email);
                return "{}";
            case "/user/email-change": {
                JsonObject b = object(in);
                String newEmail = string(b, "newEmail");
                if (!a.email.equalsIgnoreCase(string(b, "previousEmail"))) return status(1, "EMAIL_MISMATCH");
                if (accounts.containsKey(newEmail.toLowerCase())) return status(1, "EMAIL_IN_USE");
                a.newEmail = newEmail;
                mailPin(a, newEmail);
                return status(0, null);
            }
            case "/user/email-change-finalise": {
                JsonObject b = object(in);
                if (a.newEmail == null || !a.newEmail.equalsIgnoreCase(string(b, "newEmail")) || !string(b, "pin").equals(a.pin)) {
                    return status(1, "INVALID_PIN");
                }
                accounts.remove(a.email.toLowerCase());
                a.email = a.newEmail;
                accounts.put(a.email.toLowerCase(), a);
                a.newEmail = a.pin = null;
                return status(0, null);
            }
            case "/user/register-firebase-token":
                a.firebaseToken = string(object(in), "firebaseToken");
                return "{}";
            case "/user/profile": {
                if (method.equals("POST")) {
                    JsonObject b = object(in);
                    if (b.has("firstName")) a.firstName = string(b, "firstName");
                    if (b.has("lastName")) a.lastName = string(b, "lastName");
                    return "{}";
                }
                JsonObject profile = new JsonObject();
                profile.addProperty("firstName", a.firstName);
                profile.addProperty("lastName", a.lastName);
                profile.addProperty("email", a.email);
                profile.addProperty("verified", a.verified);
                return profile.toString();
            }
            case "/location/lifelist": {
                JsonArray areas = new JsonArray();
                for (JsonElement e : data.getAsJsonArray("areas")) areas.add(area(e.getAsJsonObject()));
                return areas.toString();
            }
            case "/profile/play":
                return data.get("plays").toString();
            case "/profile/cause":
                return causes(a, query.get("regions"));
            case "/userCause/join": {
                if (method.equals("GET")) return a.joins.values().toString();
                JsonObject join = object(in);
                if (!join.has("_id")) join.addProperty("_id", newId());
                a.joins.put(string(join, "cause"), join);
                return join.toString();
            }
            case "/fieldSheet/submit":
                return submit(a, "fieldSheet", object(in)).toString();
            case "/atlasSeabirdsCard/submitCard":
                return submit(a, "atlasSeabirdsCard", object(in)).toString();
            case "/fieldSheet/submitIncidental":
                return submit(a, "incidental", object(in)).toString();
        }
        if (p.length == 3 && p[1].equals("lifelist")) return lifelist(a, p[2], query.get("startDate"));
        if (p.length == 3 && p[1].equals("location")) {
            for (JsonElement e : data.getAsJsonArray("areas")) {
                if (string(e.getAsJsonObject(), "_id").equals(p[2])) return area(e.getAsJsonObject()).toString();
            }
            throw new Status(404);
        }
        if (p.length >= 3) {
            String type = p[1];
            switch (p[2]) {
                case "timeline":
                    return timeline(a, type, time(query.get("changedSince")), Integer.parseInt(query.get("pageSize")));
                case "firstItemDate": {
                    String first = null;
                    for (JsonObject row : a.rows(type).values()) {
                        String updated = string(row, "serviceUpdated");
                        if (first == null || time(updated) < time(first)) first = updated;
                    }
                    if (first == null) return "";
                    JsonObject reply = new JsonObject();
                    reply.addProperty("serviceUpdated", first);
                    return reply.toString();
                }
                case "syncDateRange": {
                    for (JsonElement e : JsonParser.parseString(in).getAsJsonArray()) store(a, type, e.getAsJsonObject());
                    long start = time(query.get("startDate"));
                    long end = query.containsKey("endDate") ? time(query.get("endDate")) : Long.MAX_VALUE;
                    JsonArray changed = new JsonArray();
                    for (JsonObject row : a.rows(type).values()) {
                        long updated = time(string(row, "serviceUpdated"));
                        if (updated > start && updated <= end) changed.add(row);
                    }
                    return changed.toString();
                }
                case "syncItem":
                    if (p.length == 4) return store(a, type, object(in)).toString();
                    break;
                case "syncRecords": {
                    JsonArray stored = new JsonArray();
                    for (JsonElement e : JsonParser.parseString(in).getAsJsonArray()) stored.add(store(a, "record", e.getAsJsonObject()));
                    return stored.toString();
                }
            }
        }
        throw new Status(404);
    }

    private String signedIn(Account a) {
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, a);
        JsonObject reply = new JsonObject();
        reply.addProperty("access_token", token);
        reply.addProperty("email", a.email);
        return reply.toString();
    }

    private Account checkPin(JsonObject b) {
        Account a = accounts.get(string(b, "email").toLowerCase());
        // The PIN travels under "password".
        if (a == null || a.pin == null || !a.pin.equals(string(b, "password"))) throw new Status(401);
        a.pin = null;
        a.verified = true;
        return a;
    }

    private void mailPin(Account a, String to) {
        a.pin = String.format("%04d", random.nextInt(10000));
        sentPins.put(to.toLowerCase(), a.pin);
        System.out.println("[mail] To: " + to + " - Your PIN is " + a.pin);
    }

    private static String status(int status, String message) {
        JsonObject reply = new JsonObject();
        reply.addProperty("status", status);
        if (message != null) reply.addProperty("message", message);
        return reply.toString();
    }

    private static JsonObject store(Account a, String type, JsonObject row) {
        row.addProperty("serviceUpdated", WRITE.format(Instant.now()));
        a.rows(type).put(string(row, "_id"), row);
        return row;
    }

    private static JsonObject submit(Account a, String type, JsonObject row) {
        row.addProperty("submitted", true);
        return store(a, type, row);
    }

    private String timeline(Account a, String type, long changedSince, int pageSize) {
        List<JsonObject> rows = new ArrayList<>(reference.containsKey(type) ? reference.get(type) : a.rows(type).values());
        rows.removeIf(row -> time(string(row, "serviceUpdated")) <= changedSince);
        rows.sort((x, y) -> Long.compare(time(string(x, "serviceUpdated")), time(string(y, "serviceUpdated"))));
        return rows.subList(0, Math.min(pageSize, rows.size())).toString();
    }

    /** The user's live records inside the area, changed after startDate when given. */
    private String lifelist(Account a, String areaId, String startDate) {
        JsonObject area = null;
        for (JsonElement e : data.getAsJsonArray("areas")) {
            if (string(e.getAsJsonObject(), "_id").equals(areaId)) area = e.getAsJsonObject();
        }
        if (area == null && !areaId.equalsIgnoreCase("all")) throw new Status(404);
        long since = startDate == null ? Long.MIN_VALUE : time(startDate);
        JsonArray items = new JsonArray();
        for (JsonObject r : a.rows("record").values()) {
            JsonArray at = r.getAsJsonArray("location");
            if (r.get("archived").getAsBoolean() || r.get("notLifer").getAsBoolean() || string(r, "speciesId").equals(UNIDENTIFIED)
                    || time(string(r, "serviceUpdated")) <= since
                    || (area != null && !inside(area.getAsJsonObject("geojson"), string(area, "radius").isEmpty() ? 0 : area.get("radius").getAsDouble(),
                    at.get(0).getAsDouble(), at.get(1).getAsDouble()))) {
                continue;
            }
            JsonObject item = new JsonObject();
            item.addProperty("recordId", string(r, "_id"));
            item.addProperty("locationId", areaId);
            item.addProperty("speciesId", string(r, "speciesId"));
            item.add("seen", r.get("seen"));
            item.addProperty("tripCardId", string(r, "tripCardId"));
            items.add(item);
        }
        return items.toString();
    }

    private String causes(Account a, String region) {
        JsonArray causes = new JsonArray();
        for (JsonElement e : data.getAsJsonArray("causes")) {
            JsonObject cause = e.getAsJsonObject().deepCopy();
            if (region != null && !cause.getAsJsonArray("regions").toString().contains("\"" + region + "\"")) continue;
            JsonObject join = a.joins.get(string(cause, "_id"));
            cause.addProperty("userAccepted", join != null && join.get("allow").getAsBoolean());
            if (join != null) cause.add("userAcceptId", join.get("_id"));
            causes.add(cause);
        }
        return causes.toString();
    }

    /** Hotspots within 50 km, as eBird's CSV lines: id, country, subnational1, subnational2, lat, lng, name. */
    private String hotspots(double lat, double lng) {
        StringBuilder csv = new StringBuilder();
        for (JsonElement e : data.getAsJsonArray("hotspots")) {
            JsonArray h = e.getAsJsonArray();
            if (km(lat, lng, h.get(4).getAsDouble(), h.get(5).getAsDouble()) <= 50) {
                for (int i = 0; i < h.size(); i++) csv.append(i == 0 ? "" : ",").append(h.get(i).getAsString());
                csv.append('\n');
            }
        }
        return csv.toString();
    }

    /** An area as the app reads it: the GeoJSON as a string. */
    private static JsonObject area(JsonObject area) {
        JsonObject copy = area.deepCopy();
        copy.addProperty("geojson", area.get("geojson").toString());
        return copy;
    }

    private static boolean inside(JsonObject geo, double radiusKm, double lat, double lng) {
        JsonArray c = geo.getAsJsonArray("coordinates");
        switch (geo.get("type").getAsString()) {
            case "Point":
                return km(c.get(1).getAsDouble(), c.get(0).getAsDouble(), lat, lng) <= radiusKm;
            case "Polygon":
                return inPolygon(c, lat, lng);
            case "MultiPolygon":
                for (JsonElement polygon : c) if (inPolygon(polygon.getAsJsonArray(), lat, lng)) return true;
                return false;
            case "Feature":
                return inside(geo.getAsJsonObject("geometry"), radiusKm, lat, lng);
            case "FeatureCollection":
                for (JsonElement f : geo.getAsJsonArray("features")) if (inside(f.getAsJsonObject(), radiusKm, lat, lng)) return true;
                return false;
            default:
                return false;
        }
    }

    /** Inside the outer ring and outside every hole. */
    private static boolean inPolygon(JsonArray rings, double lat, double lng) {
        for (int r = 1; r < rings.size(); r++) if (inRing(rings.get(r).getAsJsonArray(), lat, lng)) return false;
        return inRing(rings.get(0).getAsJsonArray(), lat, lng);
    }

    private static boolean inRing(JsonArray ring, double lat, double lng) {
        boolean in = false;
        for (int i = 0, j = ring.size() - 1; i < ring.size(); j = i++) {
            double xi = ring.get(i).getAsJsonArray().get(0).getAsDouble(), yi = ring.get(i).getAsJsonArray().get(1).getAsDouble();
            double xj = ring.get(j).getAsJsonArray().get(0).getAsDouble(), yj = ring.get(j).getAsJsonArray().get(1).getAsDouble();
            if ((yi > lat) != (yj > lat) && lng < (xj - xi) * (lat - yi) / (yj - yi) + xi) in = !in;
        }
        return in;
    }

    private static double km(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 6371 * Math.asin(Math.sqrt(h));
    }

    private static long time(String date) {
        return OffsetDateTime.parse(date, READ).toInstant().toEpochMilli();
    }

    private static JsonObject object(String json) {
        return JsonParser.parseString(json).getAsJsonObject();
    }

    private static String string(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
    }

    private String newId() {
        return String.format("%024x", random.nextLong() & Long.MAX_VALUE);
    }
}
