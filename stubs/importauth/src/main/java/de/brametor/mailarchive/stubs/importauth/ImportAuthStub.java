// Stand-in for the storage-URL/authorization service that the REST import servers ask (not part of the project).
package de.brametor.mailarchive.stubs.importauth;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

/**
 * Answers from its own properties file (see importauth.properties beside this module):
 * <ul>
 * <li>POST (bennoimport.rest): "Authorization: Bearer &lt;token&gt;", form fields importid and
 * importpw; a path ending in /nopass checks no password. Answer:
 * {"status","data":{"storageurls","mailtype"},"info"}.</li>
 * <li>GET (importrest): "Authorization: Basic importid:password". Answer:
 * {"data":{"storageurls","info"}}.</li>
 * </ul>
 * Refused credentials or token get 401.
 */
public class ImportAuthStub {

    private final Properties config;
    private final HttpServer server;

    public ImportAuthStub(Properties config) throws IOException {
        this.config = config;
        String host = config.getProperty("host", "127.0.0.1");
        int port = Integer.parseInt(config.getProperty("port", "0"));
        server = HttpServer.create(new InetSocketAddress(host, port), 0);
        server.createContext("/", this::handle);
    }

    public static void main(String[] args) throws IOException {
        Path configFile = Path.of(args.length > 0 ? args[0] : "stubs/importauth/importauth.properties");
        Properties properties = new Properties();
        try (InputStream in = Files.newInputStream(configFile)) {
            properties.load(in);
        }
        ImportAuthStub stub = new ImportAuthStub(properties);
        stub.start();
        System.out.println("importauth stand-in listening on " + stub.server.getAddress());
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

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            if ("POST".equals(exchange.getRequestMethod())) {
                Map<String, String> form = parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                boolean noPass = exchange.getRequestURI().getPath().endsWith("/nopass");
                String importId = form.get("importid");
                if (!("Bearer " + config.getProperty("token")).equals(auth)) {
                    send(exchange, 401, "{\"status\":\"error\",\"info\":\"invalid token\"}");
                } else if (!isKnown(importId) || (!noPass && !passwordMatches(importId, form.get("importpw")))) {
                    send(exchange, 401, "{\"status\":\"error\",\"info\":\"invalid import id or password\"}");
                } else {
                    send(exchange, 200, "{\"status\":\"ok\",\"data\":{\"storageurls\":" + storageUrls(importId)
                        + ",\"mailtype\":" + quote(config.getProperty("import." + importId + ".mailtype", "standard"))
                        + "},\"info\":" + quote("import id " + importId) + "}");
                }
            } else if ("GET".equals(exchange.getRequestMethod())) {
                String[] credentials = basicCredentials(auth);
                if (credentials == null || !isKnown(credentials[0]) || !passwordMatches(credentials[0], credentials[1])) {
                    send(exchange, 401, "{\"info\":\"invalid import id or password\"}");
                } else {
                    send(exchange, 200, "{\"data\":{\"storageurls\":" + storageUrls(credentials[0])
                        + ",\"info\":" + quote("import id " + credentials[0]) + "}}");
                }
            } else {
                send(exchange, 405, "{\"info\":\"method not allowed\"}");
            }
        }
    }

    private boolean isKnown(String importId) {
        return importId != null && config.getProperty("import." + importId + ".password") != null;
    }

    private boolean passwordMatches(String importId, String password) {
        return config.getProperty("import." + importId + ".password").equals(password);
    }

    /** import.ID.url.N with its containers import.ID.containers.N (comma separated), in order of N. */
    private String storageUrls(String importId) {
        String prefix = "import." + importId + ".url.";
        Map<Integer, String> urls = new TreeMap<>();
        for (String key : config.stringPropertyNames()) {
            if (key.startsWith(prefix)) {
                urls.put(Integer.parseInt(key.substring(prefix.length())), config.getProperty(key));
            }
        }
        StringBuilder json = new StringBuilder("{");
        for (Map.Entry<Integer, String> url : urls.entrySet()) {
            String containers = config.getProperty("import." + importId + ".containers." + url.getKey(), "");
            json.append(json.length() > 1 ? "," : "").append(quote(url.getValue())).append(":[");
            String[] names = containers.isBlank() ? new String[0] : containers.split(",");
            for (int i = 0; i < names.length; i++) {
                json.append(i > 0 ? "," : "").append(quote(names[i].trim()));
            }
            json.append("]");
        }
        return json.append("}").toString();
    }

    private static String[] basicCredentials(String auth) {
        if (auth == null || !auth.startsWith("Basic ")) {
            return null;
        }
        String decoded = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8);
        int colon = decoded.indexOf(':');
        return colon < 0 ? null : new String[]{decoded.substring(0, colon), decoded.substring(colon + 1)};
    }

    private static Map<String, String> parseForm(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static void send(HttpExchange exchange, int status, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        if (status == 401) {
            exchange.getResponseHeaders().set("WWW-Authenticate",
                "POST".equals(exchange.getRequestMethod()) ? "Bearer realm=\"importauth\"" : "Basic realm=\"importauth\"");
        }
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
