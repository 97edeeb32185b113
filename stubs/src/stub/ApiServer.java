/*
 * Stand-in for the app's own server, which can't be had here: its API (POST
 * /result/public/api.php, form field "input" = {cmd, subcmd, val}, answer {err, val}) and its
 * uploads folder (GET /result/uploads/<name>). It answers from its data file, keeps its state in
 * memory and writes the file back after each change, so what the app sent can be read there.
 * Uploaded images go to the folder "uploads" beside the data file.
 *
 * Run: ApiServer <port> <data file>; it listens on 127.0.0.1.
 */
package stub;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

public class ApiServer {
    private static final Type MAP = new TypeToken<Map<String, String>>() { }.getType();
    private static final List<String> PROFILE = Arrays.asList("username", "nickname", "sex", "phone", "email",
            "age", "company", "department", "degree", "academictitle", "graduateschool", "graduateschool2",
            "graduateschool3", "achivement", "password");
    private static final int PAGE_SIZE = 10;

    /** The data file's content. */
    static class Data {
        List<Map<String, String>> users = new ArrayList<>();
        List<Map<String, String>> messages = new ArrayList<>();
        List<Map<String, String>> results = new ArrayList<>();
        String version;
        String download;
    }

    private final Gson gson = new GsonBuilder().setPrettyPrinting().create();
    private final File dataFile;
    private final File uploads;
    private final Data data;
    private final HttpServer server;

    public ApiServer(int port, File dataFile) throws IOException {
        this.dataFile = dataFile;
        this.uploads = new File(dataFile.getAbsoluteFile().getParentFile(), "uploads");
        this.data = gson.fromJson(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8), Data.class);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/result/public/api.php", this::api);
        server.createContext("/result/uploads/", this::download);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        new ApiServer(Integer.parseInt(args[0]), new File(args[1])).start();
        System.out.println("server stand-in on http://127.0.0.1:" + args[0] + ", data in " + args[1]);
    }

    private synchronized void api(HttpExchange exchange) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        JsonObject answer;
        if (type.startsWith("multipart/form-data")) {
            answer = upload(body, type.substring(type.indexOf("boundary=") + 9));
        } else {
            JsonObject input = gson.fromJson(form(new String(body, StandardCharsets.UTF_8)).get("input"), JsonObject.class);
            Map<String, String> val = input.has("val") ? gson.fromJson(input.get("val"), MAP) : new HashMap<>();
            String ip = exchange.getRemoteAddress().getAddress().getHostAddress();
            answer = answer(input.get("cmd").getAsString() + "/" + input.get("subcmd").getAsString(), val, ip);
        }
        send(exchange, 200, "application/json; charset=utf-8", gson.toJson(answer).getBytes(StandardCharsets.UTF_8));
    }

    private JsonObject answer(String command, Map<String, String> val, String ip) throws IOException {
        Map<String, Object> out = new HashMap<>();
        switch (command) {
            case "mresult/upload":
                if (data.results.stream().noneMatch(r -> Objects.equals(r.get("md5Vlaue"), val.get("md5Vlaue")))) {
                    data.results.add(val);
                    save();
                }
                return reply("0", out);
            case "mresult/messageList": {
                List<Map<String, String>> top = new ArrayList<>();
                for (Map<String, String> m : data.messages) {
                    if (isEmpty(m.get("message_id"))) {
                        top.add(m);
                    }
                }
                top.sort(Comparator.comparingInt((Map<String, String> m) -> Integer.parseInt(m.get("ID"))).reversed());
                int from = (number(val.get("page")) - 1) * PAGE_SIZE;
                List<Object> list = new ArrayList<>();
                for (int i = from; from >= 0 && i < Math.min(from + PAGE_SIZE, top.size()); i++) {
                    list.add(withReplies(top.get(i)));
                }
                out.put("list", list);
                return reply("0", out);
            }
            case "mresult/sublist": {
                List<Object> list = new ArrayList<>();
                for (Map<String, String> m : data.messages) {
                    if (m.get("ID").equals(val.get("pid"))) {
                        list.add(withReplies(m));
                    }
                }
                out.put("list", list);
                return reply("0", out);
            }
            case "mresult/addMessage": {
                if (isEmpty(val.get("message"))) {
                    return reply("1", out);
                }
                int id = 0;
                for (Map<String, String> m : data.messages) {
                    id = Math.max(id, Integer.parseInt(m.get("ID")));
                }
                Map<String, String> m = new HashMap<>();
                m.put("ID", String.valueOf(id + 1));
                m.put("resultid", val.get("id"));
                m.put("ip", ip);
                m.put("create_time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
                m.put("message", val.get("message"));
                if (!isEmpty(val.get("message_id"))) {
                    m.put("message_id", val.get("message_id"));
                }
                data.messages.add(m);
                save();
                return reply("0", out);
            }
            case "index/version":
                out.put("download", newer(data.version, val.get("version")) ? data.download : "");
                return reply("0", out);
            case "mresult/info": {
                Map<String, String> user = user(val.get("username"));
                if (user == null) {
                    return reply("1", out);
                }
                for (String field : PROFILE) {
                    out.put(field, user.getOrDefault(field, ""));
                }
                out.remove("password");
                out.put("head_img", user.getOrDefault("head_img", ""));
                return reply("0", out);
            }
            case "mresult/edit": {
                if (isEmpty(val.get("username"))) {
                    return reply("1", out);
                }
                Map<String, String> user = user(val.get("username"));
                if (user == null) {
                    user = new HashMap<>();
                    data.users.add(user);
                }
                for (String field : PROFILE) {
                    if (val.containsKey(field)) {
                        user.put(field, val.get(field));
                    }
                }
                if (val.containsKey("save_name")) {
                    user.put("head_img", val.get("save_name"));
                }
                save();
                return reply("0", out);
            }
            default:
                return reply("1", out);
        }
    }

    /** Stores the first part of a multipart body under a new name in the uploads folder. */
    private JsonObject upload(byte[] body, String boundary) throws IOException {
        String text = new String(body, StandardCharsets.ISO_8859_1);
        int start = text.indexOf("\r\n\r\n", text.indexOf("--" + boundary)) + 4;
        int end = text.indexOf("\r\n--" + boundary, start);
        String name = UUID.randomUUID() + ".png";
        uploads.mkdirs();
        Files.write(new File(uploads, name).toPath(), Arrays.copyOfRange(body, start, end));
        Map<String, Object> out = new HashMap<>();
        out.put("save_name", name);
        return reply("0", out);
    }

    private void download(HttpExchange exchange) throws IOException {
        File file = new File(uploads, new File(exchange.getRequestURI().getPath()).getName());
        if (file.isFile()) {
            send(exchange, 200, "application/octet-stream", Files.readAllBytes(file.toPath()));
        } else {
            send(exchange, 404, "text/plain", new byte[0]);
        }
    }

    /** The message with its replies, oldest first, in "sublist". */
    private Map<String, Object> withReplies(Map<String, String> message) {
        List<Map<String, Object>> replies = new ArrayList<>();
        for (Map<String, String> m : data.messages) {
            if (message.get("ID").equals(m.get("message_id"))) {
                replies.add(withReplies(m));
            }
        }
        replies.sort(Comparator.comparingInt(m -> Integer.parseInt((String) m.get("ID"))));
        Map<String, Object> out = new HashMap<>(message);
        out.put("sublist", replies);
        return out;
    }

    private Map<String, String> user(String username) {
        for (Map<String, String> user : data.users) {
            if (user.get("username").equals(username)) {
                return user;
            }
        }
        return null;
    }

    /** Whether dotted version a is above b; a missing b counts as older. */
    static boolean newer(String a, String b) {
        String[] x = a.split("\\.");
        String[] y = isEmpty(b) ? new String[0] : b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int d = number(i < x.length ? x[i] : "0") - number(i < y.length ? y[i] : "0");
            if (d != 0) {
                return d > 0;
            }
        }
        return false;
    }

    private static int number(String s) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    private JsonObject reply(String err, Map<String, Object> val) {
        JsonObject answer = new JsonObject();
        answer.addProperty("err", err);
        answer.add("val", gson.toJsonTree(val));
        return answer;
    }

    private static Map<String, String> form(String body) {
        Map<String, String> fields = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                fields.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return fields;
    }

    /** Writes the data file whole, through a new file, so a reader never sees it half written. */
    private void save() throws IOException {
        Path next = dataFile.toPath().resolveSibling(dataFile.getName() + ".next");
        Files.write(next, gson.toJson(data).getBytes(StandardCharsets.UTF_8));
        Files.move(next, dataFile.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
