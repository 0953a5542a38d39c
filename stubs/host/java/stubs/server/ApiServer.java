// Stands in for the app's HTTP backend (http://<host>/api/...) and its mail host: a small server on
// 127.0.0.1 keeping users, login codes, synced data and uploaded avatars in memory, and serving the
// ad list, firmware list and files from the data files beside it (stubs/server/ resources).
// The app reaches it through -Drenvinix.api.host=<getHost()>.
package stubs.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ApiServer {
    private static final Pattern PART_NAME = Pattern.compile("\\bname=\"([^\"]*)\"");
    private static final String[] USER_FIELDS = {"nickname", "sex", "phone", "country", "city"};

    private final HttpServer server;
    private final Random random = new Random();
    private final Map<String, String> codes = new HashMap<>();
    private final Map<String, Integer> uids = new HashMap<>();
    private final Map<Integer, JsonObject> users = new HashMap<>();
    private final Map<Integer, String> syncData = new HashMap<>();
    private final Map<String, byte[]> uploads = new HashMap<>();

    /** port 0 takes any free port. */
    public ApiServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
    }

    public static void main(String[] args) throws IOException {
        ApiServer apiServer = new ApiServer(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        apiServer.start();
        System.out.println("API server listening on http://" + apiServer.getHost()
                + "/api/ (run the app with -Drenvinix.api.host=" + apiServer.getHost() + ")");
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The value for the setting renvinix.api.host. */
    public String getHost() {
        return "127.0.0.1:" + getPort();
    }

    /** The code last mailed to this address, or null. */
    public synchronized String getCode(String mail) {
        return codes.get(mail);
    }

    /** The stored user (uid, nickname, header, sex, phone, country, city), or null. */
    public synchronized JsonObject getUser(int uid) {
        return users.get(uid);
    }

    /** The data last kept by user/sync for this uid, or null. */
    public synchronized String getSyncData(int uid) {
        return syncData.get(uid);
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        try {
            if (path.startsWith("/files/")) {
                String name = path.substring(7);
                byte[] file = uploads.containsKey(name) ? uploads.get(name) : resource(name);
                if (file == null) {
                    send(ex, 404, "text/plain", new byte[0]);
                } else {
                    String type = URLConnection.guessContentTypeFromName(name);
                    send(ex, 200, type == null ? "application/octet-stream" : type, file);
                }
                return;
            }
            api(ex, path.startsWith("/api/") ? path.substring(5) : path, form(ex));
        } catch (Exception e) {
            fail(ex, 500, String.valueOf(e));
        }
    }

    private void api(HttpExchange ex, String route, Map<String, String> p) throws IOException {
        JsonObject body = new JsonObject();
        if (route.equals("user/login_open")) {
            String id = p.get("open_id");
            if ("5".equals(p.get("open_type")) && (codes.get(id) == null || !codes.get(id).equals(p.get("code")))) {
                fail(ex, 401, "wrong verification code");
                return;
            }
            Integer uid = uids.get(id);
            body.addProperty("first_login", uid == null ? "1" : "0");
            if (uid == null) {
                uid = users.size() + 1;
                JsonObject user = new JsonObject();
                user.addProperty("uid", uid);
                user.addProperty("header", "");
                for (String field : USER_FIELDS) {
                    user.addProperty(field, "");
                }
                users.put(uid, user);
                uids.put(id, uid);
            }
            body.add("user", users.get(uid));
        } else if (route.equals("email/send")) {
            String code = String.format("%06d", random.nextInt(1000000));
            codes.put(p.get("to_mail"), code);
            // A real mail host delivers the code to the address, but here it is only printed to
            // standard output and kept in codes; tests can read it back with getCode, and
            // user/login_open with open_type 5 compares it against the submitted code.
            System.out.println("mail to " + p.get("to_mail") + ": verification code " + code);
        } else if (route.equals("user/check_token") || route.equals("user/update") || route.equals("user/sync")) {
            int uid = Integer.parseInt(p.get("uid"));
            JsonObject user = users.get(uid);
            if (user == null) {
                fail(ex, 403, "unknown user");
                return;
            }
            if (route.equals("user/update")) {
                for (String field : USER_FIELDS) {
                    if (p.containsKey(field)) {
                        user.addProperty(field, p.get(field));
                    }
                }
                if (p.containsKey("header")) {
                    String name = "header" + uid + "-" + (uploads.size() + 1) + "-" + p.get("header.filename");
                    uploads.put(name, p.get("header").getBytes(StandardCharsets.ISO_8859_1));
                    user.addProperty("header", "http://" + getHost() + "/files/" + name);
                }
                body.add("user", user);
            } else if (route.equals("user/sync")) {
                String stored = syncData.get(uid);
                if (stored == null || timestamp(p.get("data")) >= timestamp(stored)) {
                    syncData.put(uid, p.get("data"));
                }
                body.addProperty("data", syncData.get(uid));
            }
        } else if (route.equals("adv/list")) {
            body.add("advs", data("advs.json"));
        } else if (route.equals("ota/list")) {
            body.add("data", data("ota.json"));
        } else if (route.startsWith("ota/")) {
            for (JsonElement row : data("ota.json").getAsJsonObject().getAsJsonArray("rows")) {
                if (row.getAsJsonObject().get("sku").getAsString().equals(route.substring(4))) {
                    JsonObject v = new JsonObject();
                    v.add("ver", row.getAsJsonObject().get("ver"));
                    v.add("bin", row.getAsJsonObject().get("bin"));
                    body.add("v", v);
                }
            }
            if (!body.has("v")) {
                fail(ex, 404, "unknown sku");
                return;
            }
        } else {
            fail(ex, 404, "unknown api " + route);
            return;
        }
        reply(ex, 1, body);
    }

    private static long timestamp(String data) {
        return JsonParser.parseString(data).getAsJsonObject().get("timestamp").getAsLong();
    }

    /** A data file beside the server, with {base} standing for this server's address. */
    private JsonElement data(String name) {
        String text = new String(resource(name), StandardCharsets.UTF_8);
        return JsonParser.parseString(text.replace("{base}", "http://" + getHost()));
    }

    private static byte[] resource(String name) {
        try (InputStream in = ApiServer.class.getResourceAsStream(name)) {
            return in == null ? null : in.readAllBytes();
        } catch (IOException e) {
            return null;
        }
    }

    /** Form fields of a url-encoded or multipart body; a file part adds "<name>.filename". */
    private static Map<String, String> form(HttpExchange ex) throws IOException {
        Map<String, String> p = new HashMap<>();
        byte[] raw = ex.getRequestBody().readAllBytes();
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("multipart/")) {
            String boundary = "--" + type.substring(type.indexOf("boundary=") + 9).replace("\"", "");
            for (String part : new String(raw, StandardCharsets.ISO_8859_1).split(Pattern.quote(boundary))) {
                int split = part.indexOf("\r\n\r\n");
                String head = split < 0 ? "" : part.substring(0, split);
                Matcher name = PART_NAME.matcher(head);
                if (!name.find()) {
                    continue;
                }
                String value = part.substring(split + 4, part.length() - 2);
                Matcher file = Pattern.compile("filename=\"([^\"]*)\"").matcher(head);
                if (file.find()) {
                    p.put(name.group(1) + ".filename", file.group(1));
                    p.put(name.group(1), value);
                } else {
                    p.put(name.group(1), new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
                }
            }
        } else {
            for (String pair : new String(raw, StandardCharsets.UTF_8).split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    p.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        return p;
    }

    private static void fail(HttpExchange ex, int errCode, String errMessage) throws IOException {
        JsonObject body = new JsonObject();
        body.addProperty("errCode", errCode);
        body.addProperty("errMessage", errMessage);
        reply(ex, 0, body);
    }

    private static void reply(HttpExchange ex, int status, JsonObject body) throws IOException {
        JsonObject head = new JsonObject();
        head.addProperty("status", status);
        JsonObject json = new JsonObject();
        json.add("head", head);
        json.add("body", body);
        send(ex, 200, "application/json;charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
