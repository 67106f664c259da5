/*
 * Stand-in for the app's back-end server: a small HTTP server that answers the
 * app's requests from the data file beside it (server-data.json on the class
 * path). POST (any path) of JSON {'code':'N','msg':{...}} gets a JSON answer
 * with returncode "1" (done) or "0" (msg says why): codes 13, 14 (print
 * parameters) and 21 (the user's message) need a known user; GET of an installer path
 * from the data gets that file; anything else gets 404.
 */
package com.android.sds.txz.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public final class AppServer {
    public static final int DEFAULT_PORT = 8866;

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final List<GpsReport> REPORTS = new CopyOnWriteArrayList<>();

    private static HttpServer server;
    private static String baseUrl;
    private static JsonObject data;

    /** One location report (code 12) as the app sent it. */
    public static final class GpsReport {
        public final String did, yhm, jd, wd, dzms;

        GpsReport(String did, String yhm, String jd, String wd, String dzms) {
            this.did = did;
            this.yhm = yhm;
            this.jd = jd;
            this.wd = wd;
            this.dzms = dzms;
        }

        @Override
        public String toString() {
            return "GpsReport{did=" + did + ", yhm=" + yhm + ", jd=" + jd + ", wd=" + wd + ", dzms=" + dzms + "}";
        }
    }

    private AppServer() {
    }

    /** Runs the server until the process is ended. Argument: the port (default 8866). */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        System.out.println("App server at " + start(port));
    }

    /**
     * Starts the server on 127.0.0.1 at this port (0: a free port), stopping one that runs,
     * and forgets earlier location reports. Returns the base address "http://127.0.0.1:PORT".
     */
    public static synchronized String start(int port) throws IOException {
        stop();
        data = JsonParser.parseString(new String(resource("server-data.json"), StandardCharsets.UTF_8))
                .getAsJsonObject();
        REPORTS.clear();
        HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        s.createContext("/", AppServer::handle);
        s.start();
        server = s;
        baseUrl = "http://127.0.0.1:" + s.getAddress().getPort();
        return baseUrl;
    }

    /** Stops the server if it runs. */
    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
            baseUrl = null;
        }
    }

    /** The location reports (code 12) received since the start, oldest first. */
    public static List<GpsReport> getReportedLocations() {
        return Collections.unmodifiableList(new ArrayList<>(REPORTS));
    }

    // ---- HTTP ----

    private static void handle(HttpExchange ex) throws IOException {
        try {
            String method = ex.getRequestMethod();
            if ("POST".equalsIgnoreCase(method)) {
                String body = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
                String host = ex.getRequestHeaders().getFirst("Host");
                String base = host != null && !host.isEmpty() ? "http://" + host : baseUrl;
                send(ex, 200, "application/json; charset=utf-8",
                        GSON.toJson(answer(body, base)).getBytes(StandardCharsets.UTF_8));
                return;
            }
            if ("GET".equalsIgnoreCase(method) && data.getAsJsonObject("files").has(ex.getRequestURI().getPath())) {
                String name = data.getAsJsonObject("files").get(ex.getRequestURI().getPath()).getAsString();
                send(ex, 200, "application/vnd.android.package-archive", resource(name));
                return;
            }
            send(ex, 404, "text/plain; charset=utf-8", "404 Not Found".getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) != -1) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static byte[] resource(String name) throws IOException {
        try (InputStream in = AppServer.class.getResourceAsStream(name)) {
            if (in == null) {
                throw new IOException("missing class path resource beside AppServer: " + name);
            }
            return readAll(in);
        }
    }

    // ---- protocol ----

    private static JsonObject answer(String body, String base) {
        JsonObject request;
        try {
            JsonReader reader = new JsonReader(new StringReader(body));
            reader.setLenient(true);
            request = JsonParser.parseReader(reader).getAsJsonObject();
        } catch (RuntimeException e) {
            return fail("请求格式错误");
        }
        String code = text(request, "code");
        JsonObject msg = request.has("msg") && request.get("msg").isJsonObject()
                ? request.getAsJsonObject("msg") : new JsonObject();
        try {
            switch (code) {
                case "2":
                case "11":
                    return login(msg, base);
                case "4":
                    return version(msg);
                case "5":
                    return places(msg);
                case "12":
                    REPORTS.add(new GpsReport(text(msg, "did"), text(msg, "yhm"), text(msg, "jd"),
                            text(msg, "wd"), text(msg, "dzms")));
                    return ok("");
                case "16":
                    return ok(Base64.getEncoder().encodeToString(resource(data.get("stamp").getAsString())));
                case "20":
                    return announcements();
                case "1":
                    return ok("");
                case "13":
                case "14":
                case "21": {
                    JsonObject u = user(msg);
                    if (u == null) {
                        return fail("用户名或密码错误");
                    }
                    return ok(code.equals("21") ? u.get("message").getAsString() : data.getAsJsonObject("print").get(code).getAsString());
                }
                default:
                    return fail("未知的操作代码:" + code);
            }
        } catch (IOException e) {
            return fail("服务器错误:" + e.getMessage());
        }
    }

    private static String text(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.isJsonPrimitive() ? e.getAsString().trim() : e.toString();
    }

    private static JsonObject ok(String msg) {
        JsonObject o = new JsonObject();
        o.addProperty("returncode", "1");
        o.addProperty("msg", msg);
        return o;
    }

    private static JsonObject fail(String why) {
        JsonObject o = new JsonObject();
        o.addProperty("returncode", "0");
        o.addProperty("msg", why);
        return o;
    }

    /** The data's user whose name and password the request carries, or null. */
    private static JsonObject user(JsonObject msg) {
        for (JsonElement e : data.getAsJsonArray("users")) {
            JsonObject u = e.getAsJsonObject();
            if (u.get("yhm").getAsString().equals(text(msg, "yhm")) && u.get("password").getAsString().equalsIgnoreCase(text(msg, "password"))) {
                return u;
            }
        }
        return null;
    }

    /** Codes 2 and 11: the user's record, APPBB pointing back at this server. */
    private static JsonObject login(JsonObject msg, String base) {
        JsonObject u = user(msg);
        if (u == null) {
            JsonObject o = fail("用户名或密码错误");
            o.add("user", new JsonObject());
            return o;
        }
        JsonObject user = new JsonObject();
        user.addProperty("YHM", text(msg, "yhm"));
        user.addProperty("UNITCODE", u.get("UNITCODE").getAsString());
        user.addProperty("UNITNAME", u.get("UNITNAME").getAsString());
        user.addProperty("APPBB", u.get("APPBB").getAsString().replace("{base}", base));
        user.addProperty("MONIKER", u.get("MONIKER").getAsString());
        JsonObject o = ok("");
        o.add("user", user);
        return o;
    }

    /** Code 4: "version^installer path^system name" for the site, or the default one. */
    private static JsonObject version(JsonObject msg) {
        JsonObject versions = data.getAsJsonObject("versions");
        JsonObject def = versions.getAsJsonObject("default");
        JsonObject v = versions.getAsJsonObject("sites").getAsJsonObject(text(msg, "ssd"));
        if (v == null) {
            v = def;
        }
        String name = v.has("name") ? v.get("name").getAsString() : def.get("name").getAsString();
        return ok(v.get("version").getAsString() + "^" + v.get("apk").getAsString() + "^" + name);
    }

    /** Code 5: a list of place names: the children, siblings, or parent's siblings of lbz. */
    private static JsonObject places(JsonObject msg) {
        String lb = text(msg, "lb");
        String lbz = text(msg, "lbz");
        String cj = text(msg, "cj");
        JsonObject tree = data.getAsJsonObject("places");
        List<String> names;
        switch (lb) {
            case "省": {
                if (!tree.has(lbz)) {
                    return fail("未知的省:" + lbz);
                }
                if (cj.equals("下级")) {
                    names = new ArrayList<>(tree.getAsJsonObject(lbz).keySet());
                } else if (cj.equals("本级")) {
                    names = new ArrayList<>(tree.keySet());
                } else if (cj.equals("上级")) {
                    return fail("省级没有上级地址");
                } else {
                    return fail("未知的层级:" + cj);
                }
                break;
            }
            case "市": {
                String province = parentOfCity(tree, lbz);
                if (province == null) {
                    return fail("未知的市:" + lbz);
                }
                if (cj.equals("下级")) {
                    names = strings(tree.getAsJsonObject(province).getAsJsonArray(lbz));
                } else if (cj.equals("本级")) {
                    names = new ArrayList<>(tree.getAsJsonObject(province).keySet());
                } else if (cj.equals("上级")) {
                    names = new ArrayList<>(tree.keySet());
                } else {
                    return fail("未知的层级:" + cj);
                }
                break;
            }
            case "区": {
                String[] parents = parentsOfDistrict(tree, lbz);
                if (parents == null) {
                    return fail("未知的区:" + lbz);
                }
                if (cj.equals("下级")) {
                    return fail("区级没有下级地址");
                } else if (cj.equals("本级")) {
                    names = strings(tree.getAsJsonObject(parents[0]).getAsJsonArray(parents[1]));
                } else if (cj.equals("上级")) {
                    names = new ArrayList<>(tree.getAsJsonObject(parents[0]).keySet());
                } else {
                    return fail("未知的层级:" + cj);
                }
                break;
            }
            default:
                return fail("未知的地址类别:" + lb);
        }
        JsonObject address = new JsonObject();
        address.addProperty("lb", lb);
        address.addProperty("cj", cj);
        address.addProperty("dzz", String.join("、", names));
        JsonObject o = ok("");
        o.add("address", address);
        return o;
    }

    private static String parentOfCity(JsonObject tree, String city) {
        for (Map.Entry<String, JsonElement> p : tree.entrySet()) {
            if (p.getValue().getAsJsonObject().has(city)) {
                return p.getKey();
            }
        }
        return null;
    }

    /** {province, city} of a district, or null. */
    private static String[] parentsOfDistrict(JsonObject tree, String district) {
        for (Map.Entry<String, JsonElement> p : tree.entrySet()) {
            for (Map.Entry<String, JsonElement> c : p.getValue().getAsJsonObject().entrySet()) {
                if (strings(c.getValue().getAsJsonArray()).contains(district)) {
                    return new String[]{p.getKey(), c.getKey()};
                }
            }
        }
        return null;
    }

    private static List<String> strings(JsonArray a) {
        List<String> list = new ArrayList<>();
        for (JsonElement e : a) {
            list.add(e.getAsString());
        }
        return list;
    }

    /** Code 20: "type~title~content~time^..." */
    private static JsonObject announcements() {
        List<String> items = new ArrayList<>();
        for (JsonElement e : data.getAsJsonArray("announcements")) {
            JsonObject a = e.getAsJsonObject();
            items.add(a.get("type").getAsString() + "~" + a.get("title").getAsString() + "~"
                    + a.get("content").getAsString() + "~" + a.get("time").getAsString());
        }
        return ok(String.join("^", items));
    }
}
