// Local stand-in for the app's API server: JSON objects per collection, loaded from
// localapi/seed.json, kept in memory and served over HTTP in the shape the app parses
// ({"data": ...}, "_type" on every object, {"error": {"code", "message"}} with an HTTP error status).
// Auth: "Authorization: Bearer <token>" (or a "token" parameter). Lists: "cursor" = id of the last
// row already shown, "count" = page size (all rows when absent); the answer carries the next cursor
// beside "data" (null on the last page).
package localapi;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Predicate;

public final class ApiServer {

    interface Handler { Resp handle(Req r) throws Exception; }

    static final class Req {
        String method, path;
        final Map<String, String> vars = new HashMap<String, String>();
        final JsonObject in = new JsonObject();
        JsonArray arr;
        byte[] raw;
        JsonObject user;

        String p(String k) {
            JsonElement e = in.get(k);
            if (e != null && e.isJsonArray()) e = ((JsonArray) e).size() > 0 ? ((JsonArray) e).get(0) : null;
            if (e == null || e.isJsonNull()) return null;
            return e.isJsonPrimitive() ? e.getAsString() : e.toString();
        }
    }

    static final class Resp {
        final int status; final byte[] body; final String type;
        Resp(int status, byte[] body, String type) { this.status = status; this.body = body; this.type = type; }
    }

    static final class Fail extends RuntimeException {
        final int status, code;
        Fail(int status, int code, String message) { super(message); this.status = status; this.code = code; }
    }

    private static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    private static final Map<String, String> REF = new HashMap<String, String>();
    private static final Set<String> HIDDEN = new HashSet<String>(Arrays.asList("pwd", "readBy", "blacklist"));
    private static final Set<String> LOCKED = new HashSet<String>(Arrays.asList("id", "_type", "userId", "token",
            "pwd", "passports", "huanxin", "createdAt"));
    private static final Set<String> PRIVATE = new HashSet<String>(Arrays.asList("users", "cards", "favorites", "wktFormerMembers"));
    private static final Set<String> NUMERIC = new HashSet<String>(Arrays.asList("percent", "price", "outLimit",
            "inLimit", "star", "doctorStar", "hospitalStar", "latitude", "longitude"));
    private static final Set<String> NOT_FILTERS = new HashSet<String>(Arrays.asList("cursor", "count", "latitude",
            "longitude", "orderBy", "desc", "sort", "q", "types", "token", "time", "date", "orderTime", "symptom",
            "insurancePlan", "insuranceItem", "percent", "type", "name", "version", "channel"));
    static {
        String[] refs = {"hospital", "hospitals", "hospitals", "hospitals", "department", "departments",
                "departments", "departments", "doctor", "doctors", "professional", "professionals",
                "company", "insuranceCompanies", "plan", "insurancePlans", "symptoms", "symptoms", "group", "wktGroups"};
        for (int i = 0; i < refs.length; i += 2) REF.put(refs[i], refs[i + 1]);
    }

    private final Map<String, List<JsonObject>> db = new LinkedHashMap<String, List<JsonObject>>();
    private final JsonObject seed;
    private final Map<String, String> smsCodes = new HashMap<String, String>();
    private final Set<String> uploadTokens = new HashSet<String>();
    private final Map<String, byte[]> files = new HashMap<String, byte[]>();
    private final Map<String, String> chatAccounts = new HashMap<String, String>();
    private final List<Object[]> routes = new ArrayList<Object[]>();
    private final Random random = new Random();
    private final HttpServer http;
    private final ExecutorService pool;

    private ApiServer(int port) throws IOException {
        InputStream s = ApiServer.class.getResourceAsStream("/localapi/seed.json");
        seed = JsonParser.parseReader(new InputStreamReader(s, StandardCharsets.UTF_8)).getAsJsonObject();
        for (Map.Entry<String, JsonElement> e : seed.entrySet()) {
            if (!e.getValue().isJsonArray()) continue;
            List<JsonObject> list = col(e.getKey());
            for (JsonElement o : e.getValue().getAsJsonArray()) if (o.isJsonObject()) list.add(o.getAsJsonObject());
        }
        routes();
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        pool = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "localapi"); t.setDaemon(true); return t; });
        http.setExecutor(pool);
        http.createContext("/", this::exchange);
        http.start();
    }

    public static ApiServer start(int port) throws IOException {
        return new ApiServer(port);
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    public synchronized String lastSmsCode(String phone) {
        return smsCodes.get(phone);
    }

    public static void main(String[] args) throws IOException {
        ApiServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Local API server at " + server.baseUrl());
    }

    // ---------------------------------------------------------------- routes

    private void routes() {
        on("POST", "/auth/local/sendSMSVerifyCode", r -> {
            String phone = required(r, "phoneNumber");
            String code = String.format("%04d", random.nextInt(10000));
            smsCodes.put(phone, code);
            System.out.println("SMS code for " + phone + ": " + code);
            return ok(obj("phoneNumber", phone, "sent", true));
        });
        on("GET", "/auth/local/existed", r -> ok(obj("existed", userByPhone(required(r, "phoneNumber")) != null)));
        on("POST", "/auth/local/signup", r -> {
            String phone = required(r, "phoneNumber");
            checkCode(r, phone);
            if (userByPhone(phone) != null) throw new Fail(409, -409, "phone number already registered");
            JsonObject u = add("users", "User", obj("phoneNumber", phone, "pwd", required(r, "password"),
                    "nickName", phone, "token", hex(16)));
            u.add("passports", arr(obj("_type", "Passport", "provider", "local", "identifier", phone)));
            return ok(view("users", u, r));
        });
        on("POST", "/auth/local/signin", this::signin);
        on("POST", "/auth/local/resetPassword", r -> {
            String phone = required(r, "phoneNumber");
            checkCode(r, phone);
            JsonObject u = userByPhone(phone);
            if (u == null) throw new Fail(404, -404, "no such account");
            u.addProperty("pwd", required(r, "password"));
            return ok(view("users", u, r));
        });
        on("POST", "/auth/local/changePassword", r -> {
            JsonObject u = me(r);
            if (!Objects.equals(str(u, "pwd"), r.p("password"))) throw new Fail(400, -2, "wrong password");
            u.addProperty("pwd", required(r, "newPassword"));
            return ok(view("users", u, r));
        });
        on("POST", "/auth/local/connect", this::connect);
        on("POST", "/auth/local/disconnect", r -> {
            JsonObject u = me(r);
            String provider = required(r, "provider");
            JsonArray kept = new JsonArray();
            for (JsonElement p : list(u, "passports")) if (!provider.equals(str(p.getAsJsonObject(), "provider"))) kept.add(p);
            u.add("passports", kept);
            return ok(view("users", u, r));
        });
        on("POST", "/user/hx", r -> {
            JsonObject u = me(r);
            if (!u.has("huanxin")) u.add("huanxin", obj("_type", "Huanxin", "username", "hx" + str(u, "id").replaceAll("\\W", ""), "password", hex(8)));
            return ok(view("users", u, r));
        });

        on("POST", "/chat/users", r -> {
            String name = required(r, "username");
            if (chatPassword(name) != null) throw new Fail(400, -1015, "user already exists: " + name);
            chatAccounts.put(name, required(r, "password"));
            return ok(obj("username", name));
        });
        on("POST", "/chat/login", r -> {
            String name = required(r, "username");
            if (!Objects.equals(chatPassword(name), r.p("password"))) throw new Fail(401, -1005, "invalid user name or password");
            return ok(obj("username", name));
        });

        on("GET", "/user/medicalRecord/count", r -> {
            int n = 0;
            for (JsonObject o : mine(r, "medicalRecords")) if (bool(o, "isPending")) n++;
            return ok(obj("counts", n));
        });
        on("DELETE", "/user/medicalRecord", r -> {
            List<JsonObject> gone = filter(r, mine(r, "medicalRecords"));
            col("medicalRecords").removeAll(gone);
            return ok(obj("count", gone.size()));
        });
        owned("/user/medicalRecord", "medicalRecords", "MedicalRecord");
        owned("/medicalRecords", "medicalRecords", "MedicalRecord");
        on("GET", "/user", r -> ok(view("users", me(r), r)));
        on("PUT", "/user", r -> ok(view("users", merge(me(r), r.in), r)));

        on("GET", "/cities/current", r -> {
            List<JsonObject> cities = new ArrayList<JsonObject>(col("cities"));
            sortByDistance(r, cities);
            if (cities.isEmpty()) throw new Fail(404, -404, "no cities");
            return ok(view("cities", cities.get(0), r));
        });
        on("GET", "/hospitals/:id/comments", r -> page(r, where(col("comments"), "hospital", r.vars.get("id")), "comments"));
        on("GET", "/doctors/:id/comments", r -> page(r, where(col("comments"), "doctor", r.vars.get("id")), "comments"));
        on("GET", "/professionals", r -> {
            List<JsonObject> roots = new ArrayList<JsonObject>();
            for (JsonObject p : col("professionals")) if (!p.has("parent")) roots.add(p);
            return page(r, roots, "professionals");
        });
        on("GET", "/schedules", r -> page(r, schedules(r), "schedules"));
        on("GET", "/schedules/summary", this::summary);
        on("GET", "/schedules/static", this::staticSchedules);

        on("POST", "/comments", this::comment);
        on("GET", "/favorites", this::favorites);
        on("POST", "/favorites", r -> {
            JsonObject f = favorite(r);
            if (f == null) f = add("favorites", "Favorite", target(r, obj("userId", str(me(r), "id"))));
            return ok(view("favorites", f, r));
        });
        on("DELETE", "/favorites", r -> {
            JsonObject f = favorite(r);
            if (f == null) throw new Fail(404, -404, "not a favourite");
            col("favorites").remove(f);
            return ok(view("favorites", f, r));
        });
        owned("/appointments", "appointments", "Appointment");

        on("GET", "/insurance/company", r -> list(r, "insuranceCompanies"));
        on("GET", "/insurance/plan", r -> {
            List<JsonObject> plans = new ArrayList<JsonObject>();
            double min = num(r.p("minPrice"), -1), max = num(r.p("maxPrice"), -1);
            for (JsonObject o : filter(r, col("insurancePlans"))) {
                double price = num(str(o, "price"), 0);
                if ((min < 0 || price >= min) && (max < 0 || price <= max)) plans.add(o);
            }
            return page(r, sort(r, plans), "insurancePlans");
        });
        on("GET", "/insurance/plan/:id", r -> ok(view("insurancePlans", need("insurancePlans", r.vars.get("id")), r)));
        on("GET", "/insurancePlans", r -> list(r, "insurancePlanHospitals"));
        owned("/insuranceItems", "insuranceItems", "InsuranceItem");
        owned("/insuranceItemHospitals", "insuranceItemHospitals", "InsuranceItemHospital");
        owned("/insuranceAttributes", "insuranceAttributes", "InsuranceAttribute");
        on("GET", "/card", r -> {
            List<JsonObject> cards = mine(r, "cards");
            return cards.isEmpty() ? ok(JsonNull.INSTANCE) : ok(view("cards", cards.get(0), r));
        });
        on("POST", "/card", r -> {
            if (!mine(r, "cards").isEmpty()) throw new Fail(409, -409, "card already applied for");
            JsonObject c = normalize(r.in);
            c.addProperty("userId", str(me(r), "id"));
            c.addProperty("legacy", false);
            c.addProperty("displayNumber", String.format("6200 %04d %04d", col("cards").size() + 1, random.nextInt(10000)));
            return ok(view("cards", add("cards", "Card", c), r));
        });
        on("GET", "/redeems", r -> page(r, filter(r, mine(r, "redeems")), "redeems"));

        on("GET", "/messages", r -> page(r, messages(r), "messages"));
        on("GET", "/messages/count", r -> {
            int n = 0;
            String id = str(me(r), "id");
            for (JsonObject m : messages(r)) if (!contains(list(m, "readBy"), id)) n++;
            return ok(obj("count", n));
        });
        on("GET", "/messages/:id", r -> ok(view("messages", message(r), r)));
        on("PUT", "/messages/:id", r -> {
            JsonObject m = message(r);
            JsonArray readBy = list(m, "readBy");
            String id = str(me(r), "id");
            readBy.remove(new JsonPrimitive(id));
            if (r.p("read") == null || truthy(r.p("read"))) readBy.add(id);
            m.add("readBy", readBy);
            return ok(view("messages", m, r));
        });

        on("GET", "/static", r -> {
            JsonObject pages = seed.getAsJsonObject("static");
            if (r.p("name") == null) return ok(pages);
            JsonElement page = pages.get(r.p("name"));
            if (page == null) throw new Fail(404, -404, "no such page");
            return ok(page);
        });
        on("GET", "/search/hot", r -> ok(seed.get("hotWords")));
        on("GET", "/search/suggest", this::suggest);
        on("GET", "/search", this::search);
        on("GET", "/faq", r -> list(r, "faq"));

        on("GET", "/wkt/category", r -> list(r, "wktCategories"));
        on("GET", "/wkt/history", r -> page(r, where(filter(r, col("wkts")), "status", "finish"), "wkts"));
        on("GET", "/wkt/history/:id", r -> ok(view("wkts", need("wkts", r.vars.get("id")), r)));
        on("GET", "/wkt/group/:id/members", r -> page(r, filter(r, members(r)), "wktGroupMembers"));
        on("POST", "/wkt/group/:id/members", this::join);
        on("PUT", "/wkt/group/:id/members", this::manageMembers);
        on("DELETE", "/wkt/group/:id/members", r -> {
            JsonObject m = member(group(r), str(me(r), "id"));
            if (m == null) throw new Fail(404, -404, "not a member");
            col("wktGroupMembers").remove(m);
            return ok(view("wktGroups", group(r), r));
        });
        on("POST", "/wkt/group/:id/blacklist", r -> {
            JsonObject g = group(r);
            requireAdmin(r, g);
            JsonArray black = list(g, "blacklist");
            for (JsonElement e : r.arr == null ? new JsonArray() : r.arr) {
                JsonObject m = findMember(e.getAsString());
                String userId = m == null ? e.getAsString() : str(m, "userId");
                if (!contains(black, userId)) black.add(userId);
                JsonObject current = member(g, userId);
                if (current != null && col("wktGroupMembers").remove(current)) col("wktFormerMembers").add(current);
            }
            g.add("blacklist", black);
            return ok(view("wktGroups", g, r));
        });
        on("GET", "/wkt/:id", r -> ok(view("wkts", need("wkts", r.vars.get("id")), r)));

        on("GET", "/upload/request", r -> {
            String token = hex(16);
            uploadTokens.add(token);
            String prefix = r.p("prefix") == null ? "upload" : r.p("prefix");
            return ok(obj("cdn", baseUrl() + "/files", "key", prefix + "/" + hex(8), "token", token));
        });
        on("POST", "/upload/put", r -> {
            if (!uploadTokens.contains(r.p("token"))) throw new Fail(401, -401, "unknown upload token");
            String key = required(r, "key");
            files.put(key, r.raw);
            StringBuilder hash = new StringBuilder();
            // The hash here is the file's plain SHA-1 in hex, whereas Qiniu answers with its own
            // URL-safe Base64 etag built from SHA-1s of 4 MiB blocks.
            for (byte b : MessageDigest.getInstance("SHA-1").digest(r.raw)) hash.append(String.format("%02x", b));
            return json(200, obj("key", key, "hash", hash.toString()));
        });
    }

    private void on(String method, String pattern, Handler h) {
        routes.add(new Object[]{method, pattern.split("/"), h});
    }

    /** A collection of the signed-in user's objects: list, create (one or a JSON array), bulk update, get, update, delete. */
    private void owned(String path, String c, String type) {
        on("GET", path, r -> page(r, sort(r, filter(r, mine(r, c))), c));
        on("POST", path, r -> {
            String userId = str(me(r), "id");
            JsonArray made = new JsonArray();
            for (JsonElement e : r.arr != null ? r.arr : arr(r.in)) {
                JsonObject o = normalize(e.getAsJsonObject());
                o.addProperty("userId", userId);
                // a sent object that names a stored one (hospital, department, doctor ...) is kept as its id, so it reads back as stored
                for (String k : REF.keySet()) if (o.has(k) && o.get(k).isJsonObject() && byId(REF.get(k), str(o, k)) != null) o.addProperty(k, str(o, k));
                if ("InsuranceItem".equals(type) && !o.has("status")) o.addProperty("status", "reviewing");
                made.add(view(c, add(c, type, o), r));
            }
            return ok(r.arr != null ? made : made.get(0));
        });
        on("PUT", path, r -> {
            JsonArray done = new JsonArray();
            for (JsonElement e : r.arr != null ? r.arr : new JsonArray()) {
                JsonObject o = e.getAsJsonObject();
                done.add(view(c, merge(own(r, c, str(o, "id")), o), r));
            }
            return ok(done);
        });
        on("GET", path + "/:id", r -> ok(view(c, own(r, c, r.vars.get("id")), r)));
        on("PUT", path + "/:id", r -> ok(view(c, merge(own(r, c, r.vars.get("id")), r.in), r)));
        on("DELETE", path + "/:id", r -> {
            JsonObject o = own(r, c, r.vars.get("id"));
            col(c).remove(o);
            if ("insuranceItems".equals(c)) {
                col("insuranceItemHospitals").removeAll(where(col("insuranceItemHospitals"), "insurance", str(o, "id")));
                col("insuranceAttributes").removeAll(where(col("insuranceAttributes"), "insurance", str(o, "id")));
            }
            return ok(view(c, o, r));
        });
    }

    // ---------------------------------------------------------------- handlers that do more than store

    private Resp signin(Req r) {
        JsonObject u;
        if (r.p("provider") != null) {
            String provider = r.p("provider"), identifier = required(r, "identifier");
            u = userByPassport(provider, identifier);
            if (u == null) {
                JsonObject profile = r.in.has("user") && r.in.get("user").isJsonObject() ? r.in.getAsJsonObject("user") : new JsonObject();
                u = add("users", "User", normalize(profile));
                u.add("passports", arr(obj("_type", "Passport", "provider", provider, "identifier", identifier)));
            }
        } else {
            u = userByPhone(required(r, "login"));
            if (u == null || !Objects.equals(str(u, "pwd"), r.p("password"))) throw new Fail(400, -2, "wrong account or password");
        }
        if (!u.has("token")) u.addProperty("token", hex(16));
        return ok(view("users", u, r));
    }

    private Resp connect(Req r) {
        JsonObject u = me(r);
        JsonArray passports = list(u, "passports");
        if (r.p("provider") != null) {
            String provider = r.p("provider"), identifier = required(r, "identifier");
            JsonObject other = userByPassport(provider, identifier);
            if (other != null && other != u) throw new Fail(409, -409, "account bound to another user");
            if (other == null) passports.add(obj("_type", "Passport", "provider", provider, "identifier", identifier));
        } else {
            String phone = required(r, "phoneNumber");
            checkCode(r, phone);
            JsonObject other = userByPhone(phone);
            if (other != null && other != u) throw new Fail(409, -409, "phone number bound to another user");
            JsonArray kept = new JsonArray();
            for (JsonElement p : passports) if (!"local".equals(str(p.getAsJsonObject(), "provider"))) kept.add(p);
            kept.add(obj("_type", "Passport", "provider", "local", "identifier", phone));
            passports = kept;
            u.addProperty("phoneNumber", phone);
            if (r.p("password") != null) u.addProperty("pwd", r.p("password"));
        }
        u.add("passports", passports);
        return ok(view("users", u, r));
    }

    /** Dated schedules of the next 14 days, made from the weekly ones in the seed (weekday 1 = Monday). */
    private List<JsonObject> datedSchedules() {
        List<JsonObject> out = new ArrayList<JsonObject>();
        java.time.LocalDate today = java.time.LocalDate.now();
        for (int d = 0; d < 14; d++) {
            java.time.LocalDate day = today.plusDays(d);
            for (JsonObject t : col("schedules")) {
                if (num(str(t, "weekday"), 0) != day.getDayOfWeek().getValue()) continue;
                JsonObject o = t.deepCopy();
                o.addProperty("id", str(t, "id") + "-" + day.toString().replace("-", ""));
                o.addProperty("date", day.toString());
                out.add(o);
            }
        }
        return out;
    }

    private List<JsonObject> schedules(Req r) {
        String date = r.p("date") != null ? r.p("date") : r.p("orderTime");
        double time = num(r.p("time"), 0);
        Set<String> professionals = null, hospitals = null;
        String professional = r.p("professional");
        r.in.remove("professional");
        if (professional != null && !professional.isEmpty()) {
            // a department with sub-departments stands for all of them
            professionals = field(where(col("professionals"), "parent", professional), "id");
            professionals.add(professional);
        }
        if (r.p("symptom") != null) {
            Set<String> treating = field(objects(list(need("symptoms", r.p("symptom")), "professionals")), "professional");
            if (professionals != null) treating.retainAll(professionals);
            professionals = treating;
        }
        if (r.p("insurancePlan") != null) hospitals = field(where(col("insurancePlanHospitals"), "plan", r.p("insurancePlan")), "hospital");
        if (r.p("insuranceItem") != null) hospitals = field(where(col("insuranceItemHospitals"), "insurance", r.p("insuranceItem")), "hospital");
        String today = java.time.LocalDate.now().toString();
        List<JsonObject> out = new ArrayList<JsonObject>();
        for (JsonObject s : filter(r, datedSchedules())) {
            if (date != null && !date.isEmpty() && !date.equals(str(s, "date"))) continue;
            if (professionals != null && !professionals.contains(str(s, "professional"))) continue;
            if (hospitals != null && !hospitals.contains(str(s, "hospital"))) continue;
            if (today.equals(str(s, "date")) && time > 0) {
                boolean later = false;
                for (JsonElement t : list(s, "time")) later |= t.getAsDouble() >= time;
                if (!later) continue;
            }
            out.add(s);
        }
        if ("praise".equals(r.p("sort"))) {
            out.sort(Comparator.comparingDouble((JsonObject s) -> -num(str(byId("doctors", str(s, "doctor")), "star"), 0)));
        } else if ("distance".equals(r.p("sort"))) {
            sortByDistance(r, out);
        }
        return out;
    }

    private Resp summary(Req r) {
        JsonArray counts = new JsonArray();
        boolean any = false;
        java.time.LocalDate today = java.time.LocalDate.now();
        List<JsonObject> all = schedules(r);
        for (int d = 0; d < 14; d++) {
            int n = where(all, "date", today.plusDays(d).toString()).size();
            any |= n > 0;
            counts.add(n);
        }
        if (!any) throw new Fail(404, -4, "no bookable dates yet");
        return ok(counts);
    }

    /** One entry per insurance item of the signed-in user (one without an item when there is none), each with the lists the app keeps offline. */
    private Resp staticSchedules(Req r) {
        JsonArray out = new JsonArray();
        List<JsonObject> items = r.user == null ? new ArrayList<JsonObject>() : mine(r, "insuranceItems");
        JsonArray relations = new JsonArray();
        for (JsonObject h : col("hospitals")) {
            Set<String> masters = new HashSet<String>();
            for (JsonElement d : list(h, "departments")) {
                JsonObject p = byId("professionals", str(byId("departments", d.getAsString()), "professional"));
                masters.add(str(p, "id"));
                if (p.has("parent")) masters.add(str(p, "parent"));
            }
            for (String master : masters) {
                relations.add(obj("_type", "Relation", "id", str(h, "id") + master, "master", master, "slave", str(h, "id")));
            }
        }
        for (int i = 0; i < Math.max(1, items.size()); i++) {
            JsonObject scm = obj("_type", "StaticSCM", "id", "static-" + i);
            scm.add("item", i < items.size() ? view("insuranceItems", items.get(i), r) : JsonNull.INSTANCE);
            scm.add("companies", views(r, col("insuranceCompanies"), "insuranceCompanies"));
            scm.add("departments", views(r, col("departments"), "departments"));
            scm.add("hospitals", views(r, col("hospitals"), "hospitals"));
            scm.add("professionals", views(r, col("professionals"), "professionals"));
            scm.add("relations", relations);
            out.add(scm);
        }
        return ok(out);
    }

    private Resp comment(Req r) {
        JsonObject c = normalize(r.in);
        String kind = c.has("doctor") ? "doctor" : "hospital";
        JsonObject target = need(kind + "s", required(r, kind));
        double star = num(str(c, kind + "Star"), 5);
        c.add("star", number(star));
        c.addProperty("content", c.has(kind + "Desc") ? str(c, kind + "Desc") : "");
        if (r.user != null) {
            c.addProperty("userId", str(r.user, "id"));
            c.addProperty("nickName", str(r.user, "nickName"));
            c.addProperty("avatar", str(r.user, "avatar"));
        }
        add("comments", "Comment", c);
        List<JsonObject> all = where(col("comments"), kind, str(target, "id"));
        double sum = 0;
        int good = 0;
        for (JsonObject o : all) {
            sum += num(str(o, "star"), 0);
            if (num(str(o, "star"), 0) >= 4) good++;
        }
        target.addProperty("starCount", all.size());
        target.addProperty("star", Math.round(sum / all.size() * 10) / 10.0);
        target.addProperty("goodCommentsRate", Math.round(good * 100.0 / all.size()));
        return ok(view("comments", c, r));
    }

    private Resp favorites(Req r) {
        if (r.p("doctor") != null || r.p("hospital") != null) return ok(obj("favorited", favorite(r) != null));
        List<JsonObject> out = new ArrayList<JsonObject>();
        for (JsonObject f : mine(r, "favorites")) {
            String kind = f.has("doctor") ? "doctor" : "hospital";
            if (r.p("type") != null && !r.p("type").startsWith(kind)) continue;
            JsonObject t = byId(kind + "s", str(f, kind));
            if (t != null) out.add(view(kind + "s", t, r));
        }
        return page(r, out, null);
    }

    private JsonObject favorite(Req r) {
        JsonObject want = target(r, new JsonObject());
        for (JsonObject f : mine(r, "favorites")) {
            if (Objects.equals(str(f, "doctor"), str(want, "doctor")) && Objects.equals(str(f, "hospital"), str(want, "hospital"))) return f;
        }
        return null;
    }

    private JsonObject target(Req r, JsonObject o) {
        if (r.p("doctor") != null) o.addProperty("doctor", need("doctors", r.p("doctor")).get("id").getAsString());
        else o.addProperty("hospital", need("hospitals", required(r, "hospital")).get("id").getAsString());
        return o;
    }

    private List<JsonObject> messages(Req r) {
        List<JsonObject> out = new ArrayList<JsonObject>();
        for (JsonObject m : col("messages")) {
            if (!m.has("userId") || (r.user != null && str(r.user, "id").equals(str(m, "userId")))) out.add(m);
        }
        return out;
    }

    private JsonObject message(Req r) {
        for (JsonObject m : messages(r)) if (r.vars.get("id").equals(str(m, "id"))) return m;
        throw new Fail(404, -404, "no such message");
    }

    private Resp suggest(Req r) {
        JsonArray out = new JsonArray();
        String q = r.p("q") == null ? "" : r.p("q").toLowerCase();
        for (String c : new String[]{"hospitals", "doctors", "professionals"}) {
            for (JsonObject o : col(c)) {
                if (q.isEmpty() || out.size() >= 10 || !matches(o, q)) continue;
                out.add(obj("_type", "SearchIndex", "id", str(o, "id"), "hanzi", str(o, "name"),
                        "pinyin", str(o, "pinyin"), "type", c.substring(0, c.length() - 1)));
            }
        }
        JsonObject body = obj("status", 0);
        body.add("data", out);
        return json(200, body);
    }

    private Resp search(Req r) {
        String q = r.p("q") == null ? "" : r.p("q").toLowerCase();
        Set<String> types = new HashSet<String>();
        JsonElement t = r.in.get("types");
        if (t != null) for (JsonElement e : t.isJsonArray() ? t.getAsJsonArray() : arr(t)) types.add(e.getAsString());
        JsonObject result = obj("_type", "SearchResult", "id", "search");
        for (String c : new String[]{"hospitals", "doctors", "professionals"}) {
            List<JsonObject> found = new ArrayList<JsonObject>();
            if (types.isEmpty() || types.contains(c.substring(0, c.length() - 1))) {
                for (JsonObject o : col(c)) if (!q.isEmpty() && matches(o, q)) found.add(o);
            }
            sortByDistance(r, found);
            result.add(c, views(r, found, c));
        }
        return ok(result);
    }

    private boolean matches(JsonObject o, String q) {
        for (String k : new String[]{"name", "shortName", "tinyName", "pinyin", "special"}) {
            String v = str(o, k);
            if (v != null && v.toLowerCase().contains(q)) return true;
        }
        return false;
    }

    private List<JsonObject> members(Req r) {
        return where(col("wktGroupMembers"), "groupId", str(group(r), "id"));
    }

    private JsonObject group(Req r) {
        return need("wktGroups", r.vars.get("id"));
    }

    private JsonObject member(JsonObject group, String userId) {
        for (JsonObject m : where(col("wktGroupMembers"), "groupId", str(group, "id"))) if (userId.equals(str(m, "userId"))) return m;
        return null;
    }

    private JsonObject findMember(String id) {
        JsonObject m = byId("wktGroupMembers", id);
        return m != null ? m : byId("wktFormerMembers", id);
    }

    private void requireAdmin(Req r, JsonObject group) {
        JsonObject m = member(group, str(me(r), "id"));
        if (m == null || !"ADMIN".equals(str(m, "role"))) throw new Fail(403, -403, "admins only");
    }

    private Resp join(Req r) {
        JsonObject g = group(r), u = me(r);
        if (contains(list(g, "blacklist"), str(u, "id"))) throw new Fail(403, -403, "removed from this group");
        if (member(g, str(u, "id")) != null) throw new Fail(409, -409, "already a member");
        String nick = str(u, "nickName") == null ? str(u, "phoneNumber") : str(u, "nickName");
        JsonObject m = obj("groupId", str(g, "id"), "userId", str(u, "id"), "role", "MEMBER", "nickName", nick,
                "avatar", str(u, "avatar"), "firstLetter", nick != null && nick.matches("[A-Za-z].*") ? nick.substring(0, 1).toUpperCase() : "#");
        if (u.has("huanxin")) m.addProperty("hxId", str(u.getAsJsonObject("huanxin"), "username"));
        return ok(view("wktGroupMembers", add("wktGroupMembers", "WktGroupMember", m), r));
    }

    private Resp manageMembers(Req r) {
        JsonObject g = group(r);
        requireAdmin(r, g);
        for (JsonElement e : r.arr == null ? new JsonArray() : r.arr) {
            JsonObject action = e.getAsJsonObject();
            JsonObject m = findMember(str(action, "memberId"));
            if (m == null || !str(g, "id").equals(str(m, "groupId"))) throw new Fail(404, -404, "no such member");
            // DEL takes an admin back to member and a member out of the group; UPGRADE makes an admin
            if ("UPGRADE".equals(str(action, "action"))) {
                m.addProperty("role", "ADMIN");
            } else if ("ADMIN".equals(str(m, "role"))) {
                m.addProperty("role", "MEMBER");
            } else if (col("wktGroupMembers").remove(m)) {
                col("wktFormerMembers").add(m);
            }
        }
        return page(r, members(r), "wktGroupMembers");
    }

    // ---------------------------------------------------------------- views

    /** The object as the app sees it: references replaced by their objects, hidden fields dropped, per-user fields added. */
    private JsonObject view(String c, JsonObject o, Req r) {
        JsonObject v = out(o, 2).getAsJsonObject();
        String id = str(o, "id"), me = r.user == null ? "" : str(r.user, "id");
        if ("hospitals".equals(c) || "doctors".equals(c)) {
            String kind = c.substring(0, c.length() - 1);
            List<JsonObject> comments = where(col("comments"), kind, id);
            v.add("comments", views(r, comments.subList(0, Math.min(3, comments.size())), "comments"));
        }
        if ("hospitals".equals(c)) {
            List<JsonObject> plans = where(col("insurancePlanHospitals"), "hospital", id);
            v.add("insurancePlans", views(r, plans, "insurancePlanHospitals"));
            v.addProperty("insurancePlanCount", plans.size());
        }
        if ("professionals".equals(c) && !o.has("parent")) {
            v.add("children", views(r, where(col("professionals"), "parent", id), "professionals"));
        }
        if ("insuranceCompanies".equals(c)) v.add("plans", views(r, where(col("insurancePlans"), "companyId", id), "insurancePlans"));
        if ("insuranceItems".equals(c)) {
            v.add("attributes", views(r, where(col("insuranceAttributes"), "insurance", id), "insuranceAttributes"));
            JsonArray urls = new JsonArray();
            for (JsonElement x : list(v, "images")) urls.add(x.getAsString().contains("://") ? x.getAsString() : baseUrl() + "/files/" + x.getAsString());
            v.add("images", urls);
        }
        if ("messages".equals(c)) v.addProperty("read", contains(list(o, "readBy"), me));
        if ("wkts".equals(c) && byId("wktGroups", str(o, "group")) != null) {
            JsonObject m = member(byId("wktGroups", str(o, "group")), me);
            v.addProperty("isMember", m != null);
            v.addProperty("isAdmin", m != null && "ADMIN".equals(str(m, "role")));
        }
        double d = distance(r, o);
        if (d >= 0) v.addProperty("distance", Math.round(d * 10) / 10.0);
        return v;
    }

    private JsonArray views(Req r, Collection<JsonObject> list, String c) {
        JsonArray a = new JsonArray();
        for (JsonObject o : list) a.add(view(c, o, r));
        return a;
    }

    private JsonElement out(JsonElement e, int depth) {
        if (e.isJsonArray()) {
            JsonArray a = new JsonArray();
            for (JsonElement x : e.getAsJsonArray()) a.add(out(x, depth));
            return a;
        }
        if (e.isJsonPrimitive() && e.getAsJsonPrimitive().isString() && e.getAsString().contains("{base}")) {
            return new JsonPrimitive(e.getAsString().replace("{base}", baseUrl()));
        }
        if (!e.isJsonObject()) return e;
        JsonObject o = new JsonObject();
        for (Map.Entry<String, JsonElement> en : e.getAsJsonObject().entrySet()) {
            String k = en.getKey();
            JsonElement v = en.getValue();
            if (HIDDEN.contains(k)) continue;
            if (REF.containsKey(k) && isIds(v)) {
                if (depth > 0) {
                    JsonElement resolved = resolve(REF.get(k), v);
                    if (resolved != null) o.add(k, out(resolved, depth - 1));
                }
                continue;
            }
            o.add(k, out(v, depth));
        }
        return o;
    }

    private boolean isIds(JsonElement v) {
        if (v.isJsonPrimitive()) return v.getAsJsonPrimitive().isString();
        if (!v.isJsonArray()) return false;
        for (JsonElement x : v.getAsJsonArray()) if (!x.isJsonPrimitive()) return false;
        return true;
    }

    private JsonElement resolve(String c, JsonElement v) {
        if (v.isJsonPrimitive()) return byId(c, v.getAsString());
        JsonArray a = new JsonArray();
        for (JsonElement x : v.getAsJsonArray()) {
            JsonObject o = byId(c, x.getAsString());
            if (o != null) a.add(o);
        }
        return a;
    }

    // ---------------------------------------------------------------- lists

    private Resp list(Req r, String c) {
        return page(r, sort(r, filter(r, col(c))), c);
    }

    /** Keeps the objects that match every query parameter naming one of their fields (k, kId, kID or a list ks). */
    private List<JsonObject> filter(Req r, List<JsonObject> items) {
        List<JsonObject> out = new ArrayList<JsonObject>(items);
        for (String k : r.in.keySet()) {
            String want = r.p(k);
            if (NOT_FILTERS.contains(k) || want == null || want.isEmpty()) continue;
            out.removeIf(o -> {
                for (String f : new String[]{k, k + "Id", k + "ID", k + "s"}) if (o.has(f)) return !matchValue(o.get(f), want);
                return false;
            });
        }
        return out;
    }

    private boolean matchValue(JsonElement v, String want) {
        if (v.isJsonArray()) {
            for (JsonElement x : v.getAsJsonArray()) if (matchValue(x, want)) return true;
            return false;
        }
        if (v.isJsonObject()) return want.equals(str(v.getAsJsonObject(), "id"));
        if (!v.isJsonPrimitive()) return false;
        String s = v.getAsString();
        return s.equals(want) || (v.getAsJsonPrimitive().isBoolean() && v.getAsBoolean() == truthy(want));
    }

    private List<JsonObject> sort(Req r, List<JsonObject> items) {
        String by = r.p("orderBy");
        if (by != null && !items.isEmpty() && items.get(0).has(by)) {
            boolean desc = truthy(r.p("desc"));
            items.sort(Comparator.comparingDouble((JsonObject o) -> (desc ? -1 : 1) * num(str(o, by), 0)));
        }
        sortByDistance(r, items);
        return items;
    }

    private void sortByDistance(Req r, List<JsonObject> items) {
        if (!items.isEmpty() && distance(r, items.get(0)) >= 0) items.sort(Comparator.comparingDouble(o -> distance(r, o)));
    }

    /** Kilometres from the request's latitude/longitude to the object (or its hospital); -1 when either is unknown. */
    private double distance(Req r, JsonObject o) {
        double lat = num(r.p("latitude"), 0), lng = num(r.p("longitude"), 0);
        JsonObject at = o.has("latitude") ? o : o.has("hospital") && o.get("hospital").isJsonPrimitive() ? byId("hospitals", str(o, "hospital")) : null;
        if ((lat == 0 && lng == 0) || lat == -1 || at == null || !at.has("latitude")) return -1;
        double la = Math.toRadians(num(str(at, "latitude"), 0)), lb = Math.toRadians(lat);
        double dl = Math.toRadians(num(str(at, "longitude"), 0) - lng);
        return 6371 * Math.acos(Math.min(1, Math.sin(la) * Math.sin(lb) + Math.cos(la) * Math.cos(lb) * Math.cos(dl)));
    }

    /** One page: the rows after the row whose id is "cursor", at most "count" of them; "cursor" in the answer is the last id when more rows follow. */
    private Resp page(Req r, List<JsonObject> items, String c) {
        int start = 0;
        String cursor = r.p("cursor");
        if (cursor != null && !cursor.isEmpty()) {
            start = items.size();
            for (int i = 0; i < items.size(); i++) if (cursor.equals(str(items.get(i), "id"))) start = i + 1;
        }
        int count = (int) num(r.p("count"), 0);
        int end = count > 0 ? Math.min(items.size(), start + count) : items.size();
        JsonArray data = new JsonArray();
        for (int i = start; i < end; i++) data.add(c == null ? items.get(i) : view(c, items.get(i), r));
        JsonObject body = new JsonObject();
        body.add("data", data);
        body.add("cursor", end < items.size() && end > start ? new JsonPrimitive(str(items.get(end - 1), "id")) : JsonNull.INSTANCE);
        return json(200, body);
    }

    // ---------------------------------------------------------------- store

    private List<JsonObject> col(String c) {
        List<JsonObject> l = db.get(c);
        if (l == null) db.put(c, l = new ArrayList<JsonObject>());
        return l;
    }

    private JsonObject byId(String c, String id) {
        for (JsonObject o : col(c)) if (id != null && id.equals(str(o, "id"))) return o;
        return null;
    }

    private JsonObject need(String c, String id) {
        JsonObject o = byId(c, id);
        if (o == null) throw new Fail(404, -404, "not found: " + id);
        return o;
    }

    private List<JsonObject> where(List<JsonObject> items, String k, String v) {
        List<JsonObject> out = new ArrayList<JsonObject>();
        for (JsonObject o : items) if (v != null && v.equals(str(o, k))) out.add(o);
        return out;
    }

    private List<JsonObject> mine(Req r, String c) {
        return where(col(c), "userId", str(me(r), "id"));
    }

    private JsonObject own(Req r, String c, String id) {
        JsonObject o = need(c, id);
        if (!str(me(r), "id").equals(str(o, "userId"))) throw new Fail(404, -404, "not found: " + id);
        return o;
    }

    private JsonObject add(String c, String type, JsonObject o) {
        o.addProperty("id", "@" + hex(6));
        o.addProperty("_type", type);
        if (!o.has("createdAt")) o.addProperty("createdAt", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        col(c).add(0, o);
        return o;
    }

    private JsonObject merge(JsonObject target, JsonObject changes) {
        for (Map.Entry<String, JsonElement> e : normalize(changes).entrySet()) {
            if (!LOCKED.contains(e.getKey())) target.add(e.getKey(), e.getValue());
        }
        return target;
    }

    /** A copy with "true"/"false" as booleans, the numeric fields as numbers and "images" as a list. */
    private JsonObject normalize(JsonObject in) {
        JsonObject o = in.deepCopy();
        for (Map.Entry<String, JsonElement> e : in.entrySet()) {
            JsonElement v = e.getValue();
            if (!v.isJsonPrimitive()) continue;
            String s = v.getAsString();
            if ("true".equals(s) || "false".equals(s)) o.addProperty(e.getKey(), Boolean.valueOf(s));
            else if (s.matches("[A-Z][a-z]{2} \\d{1,2}, \\d{4}.*[AP]M")) o.addProperty(e.getKey(), gsonDate(s));
            else if (NUMERIC.contains(e.getKey()) && !Double.isNaN(num(s, Double.NaN))) o.add(e.getKey(), number(num(s, 0)));
            else if ("images".equals(e.getKey())) {
                JsonArray a = new JsonArray();
                for (String part : s.split(",")) if (!part.trim().isEmpty()) a.add(part.trim());
                o.add("images", a);
            }
        }
        return o;
    }

    /** Gson's default date text (from a model sent with new Gson()) as the "yyyy-MM-dd HH:mm:ss" the app parses. */
    private static String gsonDate(String s) {
        for (String pattern : new String[]{"MMM d, yyyy h:mm:ss a", "MMM d, yyyy, h:mm:ss a"}) {
            try {
                Date d = new SimpleDateFormat(pattern, java.util.Locale.US).parse(s.replace('\u202f', ' '));
                return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(d);
            } catch (java.text.ParseException e) {
                // try the next form
            }
        }
        return s;
    }

    private JsonObject me(Req r) {
        if (r.user == null) throw new Fail(401, -401, "sign in first");
        return r.user;
    }

    private JsonObject userByPhone(String phone) {
        List<JsonObject> u = where(col("users"), "phoneNumber", phone);
        return u.isEmpty() ? null : u.get(0);
    }

    private JsonObject userByPassport(String provider, String identifier) {
        for (JsonObject u : col("users")) {
            for (JsonElement p : list(u, "passports")) {
                JsonObject po = p.getAsJsonObject();
                if (provider.equals(str(po, "provider")) && identifier.equals(str(po, "identifier"))) return u;
            }
        }
        return null;
    }

    /** The chat service's accounts: those created through /chat/users and those issued to users. */
    private String chatPassword(String name) {
        if (chatAccounts.containsKey(name)) return chatAccounts.get(name);
        for (JsonObject u : col("users")) {
            JsonElement hx = u.get("huanxin");
            if (hx != null && hx.isJsonObject() && name.equals(str(hx.getAsJsonObject(), "username"))) return str(hx.getAsJsonObject(), "password");
        }
        return null;
    }

    private void checkCode(Req r, String phone) {
        String code = smsCodes.get(phone);
        if (code == null || !code.equals(r.p("code"))) throw new Fail(400, -3, "wrong verification code");
        smsCodes.remove(phone);
    }

    // ---------------------------------------------------------------- HTTP

    private void exchange(HttpExchange ex) throws IOException {
        Resp res;
        try {
            synchronized (this) {
                res = dispatch(read(ex));
            }
        } catch (Fail f) {
            res = json(f.status, obj("error", obj("code", f.code, "message", f.getMessage())));
        } catch (Exception e) {
            e.printStackTrace();
            res = json(500, obj("error", obj("code", -500, "message", String.valueOf(e))));
        }
        ex.getResponseHeaders().set("Content-Type", res.type);
        ex.sendResponseHeaders(res.status, res.body.length == 0 ? -1 : res.body.length);
        OutputStream os = ex.getResponseBody();
        os.write(res.body);
        os.close();
    }

    private Req read(HttpExchange ex) throws IOException {
        Req r = new Req();
        r.method = ex.getRequestMethod().toUpperCase();
        r.path = ex.getRequestURI().getRawPath().replaceAll("/+", "/");
        if (r.path.length() > 1 && r.path.endsWith("/")) r.path = r.path.substring(0, r.path.length() - 1);
        addForm(r.in, ex.getRequestURI().getRawQuery());
        InputStream is = ex.getRequestBody();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = is.read(buf)) > 0; ) bytes.write(buf, 0, n);
        r.raw = bytes.toByteArray();
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        String body = new String(r.raw, StandardCharsets.UTF_8).trim();
        if (!r.path.startsWith("/upload/put") && !body.isEmpty()) {
            if (body.startsWith("{") || body.startsWith("[")) {
                JsonElement e = JsonParser.parseString(body);
                if (e.isJsonArray()) r.arr = e.getAsJsonArray();
                else for (Map.Entry<String, JsonElement> en : e.getAsJsonObject().entrySet()) r.in.add(en.getKey(), en.getValue());
            } else if (type.contains("form") || !type.contains("octet")) {
                addForm(r.in, body);
            }
        }
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        String token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7).trim() : r.p("token");
        if (token != null && !token.isEmpty()) {
            List<JsonObject> u = where(col("users"), "token", token);
            if (!u.isEmpty()) r.user = u.get(0);
        }
        return r;
    }

    private static void addForm(JsonObject in, String query) throws IOException {
        if (query == null || query.isEmpty()) return;
        for (String pair : query.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8").replace("[]", "");
            String v = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
            JsonElement old = in.get(k);
            if (old == null) in.addProperty(k, v);
            else if (old.isJsonArray()) old.getAsJsonArray().add(v);
            else in.add(k, arr(old, new JsonPrimitive(v)));
        }
    }

    private Resp dispatch(Req r) throws Exception {
        if ("GET".equals(r.method) && r.path.startsWith("/files/")) {
            String key = URLDecoder.decode(r.path.substring(7), "UTF-8");
            byte[] file = files.get(key);
            if (file == null && key.startsWith("seed/")) file = placeholder(key);
            if (file == null) throw new Fail(404, -404, "no such file");
            return new Resp(200, file, file.length > 3 && file[1] == 'P' && file[2] == 'N' ? "image/png" : "image/jpeg");
        }
        String[] parts = r.path.split("/");
        boolean pathKnown = false;
        for (Object[] route : routes) {
            String[] pattern = (String[]) route[1];
            if (pattern.length != parts.length) continue;
            Map<String, String> vars = new HashMap<String, String>();
            boolean match = true;
            for (int i = 0; i < parts.length && match; i++) {
                if (pattern[i].startsWith(":")) vars.put(pattern[i].substring(1), URLDecoder.decode(parts[i], "UTF-8"));
                else match = pattern[i].equals(parts[i]);
            }
            if (!match) continue;
            pathKnown = true;
            if (!route[0].equals(r.method)) continue;
            r.vars.putAll(vars);
            return ((Handler) route[2]).handle(r);
        }
        boolean open = parts.length > 1 && db.containsKey(parts[1]) && !PRIVATE.contains(parts[1]);
        if ("GET".equals(r.method) && parts.length == 2 && open) return list(r, parts[1]);
        if ("GET".equals(r.method) && parts.length == 3 && open) {
            return ok(view(parts[1], need(parts[1], URLDecoder.decode(parts[2], "UTF-8")), r));
        }
        throw pathKnown ? new Fail(405, -405, r.method + " not allowed") : new Fail(404, -404, "no such path " + r.path);
    }

    /** A one-colour PNG standing in for a seed picture; the colour follows the name. */
    private static byte[] placeholder(String key) throws IOException {
        java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(64, 64, java.awt.image.BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics g = img.getGraphics();
        g.setColor(new java.awt.Color(key.hashCode() & 0x7f7f7f | 0x404040));
        g.fillRect(0, 0, 64, 64);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        javax.imageio.ImageIO.write(img, "png", png);
        return png.toByteArray();
    }

    // ---------------------------------------------------------------- JSON helpers

    private static Resp ok(JsonElement data) {
        JsonObject body = new JsonObject();
        body.add("data", data);
        return json(200, body);
    }

    private static Resp json(int status, JsonElement body) {
        return new Resp(status, GSON.toJson(body).getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
    }

    private static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            Object v = kv[i + 1];
            o.add((String) kv[i], v instanceof JsonElement ? (JsonElement) v : v == null ? JsonNull.INSTANCE : GSON.toJsonTree(v));
        }
        return o;
    }

    private static JsonArray arr(JsonElement... items) {
        JsonArray a = new JsonArray();
        for (JsonElement e : items) a.add(e);
        return a;
    }

    private static String str(JsonObject o, String k) {
        JsonElement e = o == null ? null : o.get(k);
        if (e == null || e.isJsonNull()) return null;
        return e.isJsonPrimitive() ? e.getAsString() : e.isJsonObject() ? str(e.getAsJsonObject(), "id") : e.toString();
    }

    private static JsonArray list(JsonObject o, String k) {
        JsonElement e = o.get(k);
        return e != null && e.isJsonArray() ? e.getAsJsonArray() : new JsonArray();
    }

    private static boolean bool(JsonObject o, String k) {
        return truthy(str(o, k));
    }

    private static boolean truthy(String s) {
        return "true".equals(s) || "1".equals(s);
    }

    private static boolean contains(JsonArray a, String s) {
        return a.contains(new JsonPrimitive(s));
    }

    private static List<JsonObject> objects(JsonArray a) {
        List<JsonObject> l = new ArrayList<JsonObject>();
        for (JsonElement e : a) l.add(e.getAsJsonObject());
        return l;
    }

    private static Set<String> field(List<JsonObject> items, String k) {
        Set<String> s = new HashSet<String>();
        for (JsonObject o : items) s.add(str(o, k));
        return s;
    }

    private static double num(String s, double fallback) {
        try {
            return s == null ? fallback : Double.parseDouble(s.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private static JsonPrimitive number(double d) {
        return d == Math.rint(d) ? new JsonPrimitive((long) d) : new JsonPrimitive(d);
    }

    private static String required(Req r, String k) {
        String v = r.p(k);
        if (v == null || v.isEmpty()) throw new Fail(400, -1, "missing parameter " + k);
        return v;
    }

    private String hex(int bytes) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < bytes; i++) sb.append(String.format("%02x", random.nextInt(256)));
        return sb.toString();
    }
}
