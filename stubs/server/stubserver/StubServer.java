/*
 * Stub server: a small working replacement for the matrimony site's HTTP API, which can't be had
 * here. It answers config.php and every <folder>/<name>.php call the app makes, keeps its data in
 * memory (seeded from stubs/data.json) and does the real work of each call. It serves the photos,
 * thumbnails and banners the answers name (admin/photos/, admin/thumbnails/, admin/banners/) from
 * the image files in stubs/images. Started by the tests and by the start command on 127.0.0.1 at
 * the port of the app's config_url setting.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class StubServer {

    public static final int PORT = 18080;
    public static final String BASE_URL = "http://127.0.0.1:" + PORT + "/";

    /** One call of the API: the posted form, answered with the JSON (or other) text. */
    public interface Endpoint {
        String handle(Form form, StubData data) throws Exception;
    }

    private static StubServer instance;
    private final HttpServer server;
    private final Map<String, Endpoint> endpoints = new HashMap<>();
    private StubData data;

    private StubServer() throws IOException {
        data = StubData.load();
        MemberEndpoints.register(endpoints);
        RegistrationEndpoints.register(endpoints);
        SearchEndpoints.register(endpoints);
        ProfileEndpoints.register(endpoints);
        AccountEndpoints.register(endpoints);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        server.createContext("/", this::serve);
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.start();
        log("listening on " + BASE_URL);
    }

    /** Starts the server once for this JVM, and returns it. */
    public static synchronized StubServer start() {
        if (instance == null) {
            try {
                instance = new StubServer();
            } catch (IOException e) {
                throw new IllegalStateException("stub server could not start", e);
            }
        }
        return instance;
    }

    /** Starts the server (once) with fresh data from the seed file. */
    public static synchronized StubServer fresh() {
        StubServer server = start();
        server.data = StubData.load();
        return server;
    }

    public StubData data() {
        return data;
    }

    static void log(String message) {
        System.out.println("[stub-server] " + message);
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(1);
        String image = path.replaceFirst("^admin/(photos|thumbnails|banners)/", "");
        if (!image.equals(path)) {
            serveImage(exchange, path, image);
            return;
        }
        Form form = Form.parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        int code = 200;
        String answer;
        try {
            if (path.equals("config.php")) {
                // config.php ignores the posted form and always answers with the seeded folder
                // name and this stub's own BASE_URL as base_url, so the app sends every later call
                // back to this server.
                answer = new JSONObject().put("folder_name", data.folderName).put("base_url", BASE_URL).toString();
            } else {
                int slash = path.indexOf('/');
                Endpoint endpoint = slash < 0 ? null : endpoints.get(path.substring(slash + 1));
                // Only the seeded folder name is accepted as the folder; any other folder, a path
                // with no slash, or an unregistered name gets 404 with plain "not found" text,
                // even though the Content-Type still says JSON.
                if (endpoint == null || !path.substring(0, slash).equals(data.folderName)) {
                    code = 404;
                    answer = "not found";
                } else {
                    synchronized (this) {
                        answer = endpoint.handle(form, data);
                    }
                }
            }
        } catch (Exception e) {
            code = 500;
            answer = String.valueOf(e);
        }
        log(exchange.getRequestMethod() + " /" + path + " " + form + " -> " + code + " "
                + (answer.length() > 200 ? answer.substring(0, 200) + "…" : answer));
        send(exchange, code, "application/json; charset=utf-8", answer.getBytes(StandardCharsets.UTF_8));
    }

    /** A photo, thumbnail or banner: the file of that name in stubs/images; 404 for a name it doesn't hold. */
    private void serveImage(HttpExchange exchange, String path, String name) throws IOException {
        Path file = Paths.get("stubs/images", name);
        boolean found = !name.contains("/") && Files.isRegularFile(file);
        log(exchange.getRequestMethod() + " /" + path + " -> " + (found ? 200 : 404));
        // Every found file is sent as image/jpeg whatever its actual format.
        send(exchange, found ? 200 : 404, found ? "image/jpeg" : "text/plain",
                found ? Files.readAllBytes(file) : "not found".getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** A posted form: single fields, and array fields (key[]) with all their values. */
    public static class Form {
        private final Map<String, List<String>> fields = new LinkedHashMap<>();

        static Form parse(String body) {
            Form form = new Form();
            for (String pair : body.split("&")) {
                if (pair.isEmpty()) {
                    continue;
                }
                int eq = pair.indexOf('=');
                String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
                String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
                form.fields.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
            }
            return form;
        }

        /** The field's (first) value; null when it was not sent. */
        public String get(String key) {
            List<String> values = fields.get(key);
            return values == null ? null : values.get(0);
        }

        public String get(String key, String defaultValue) {
            String value = get(key);
            return value == null ? defaultValue : value;
        }

        /** Every value of a field, such as the values of "user_caste[]"; empty when not sent. */
        public List<String> getAll(String key) {
            return fields.getOrDefault(key, new ArrayList<>());
        }

        public Set<String> keys() {
            return fields.keySet();
        }

        @Override
        public String toString() {
            return fields.toString();
        }
    }
}
