/*
 * Replacement CMS (stand-in for the content servers the app names, which cannot be reached here).
 * It serves, over HTTPS on every address of this machine, for the hosts of the hosts file beside
 * this file:
 * - content.example, content-staging.example, content-dev.example: the CMS API v1
 *   (/v1/content, /v1/content/<id>, /v1/categories, /v1/category/<id>/content) in the envelope
 *   {"status_code", "success", "data"}, from content.json and categories.json of the data folder;
 *   lists hold only the content visible_on the platform asked for (all of it without one), up
 *   to per_page items, and only the ids asked for with ids=1,2; a single content is served
 *   whatever its platforms;
 *   the app version check /v1/app-version/android from version.json, and the older app
 *   generation's list of films /v1/content-links from content-links.json; the films' web pages
 *   /watch/<short_name>, which the app checks before it offers to share a film;
 * - analytics.vendor.example: /v1/gdpr, {"data": {"result": <gdpr.result of settings.properties>}};
 * - media.content.example: the files of the data folder's media/ folder, with Range and HEAD.
 * Its certificate is made with the JDK's keytool on first start; the app's JVM trusts it through
 * -Djavax.net.ssl.trustStore=<keystore folder>/truststore.p12 and finds the server through
 * -Djdk.net.hosts.file=stubs/cms/hosts. See README.md.
 */
package cms;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Builds a TLS context from keystore.p12, which makeCertificate creates through three keytool runs
 * if it is missing, then binds one HTTPS server that sends every request to handle on a cached
 * thread pool. handle strips any port from the Host header, records the request in the
 * synchronized log that requests() copies, and routes by host and then by path; whatever is not
 * matched earlier reaches cms, which answers 404 for unknown paths. The JSON and properties files
 * of the data folder are read again on each request, so edits take effect without a restart. Any
 * exception is printed and answered as a 500 envelope carrying its text. The exchange is always
 * closed.
 */
public class CmsServer {
    public static final String PASSWORD = "changeit";
    static final List<String> HOSTS = Arrays.asList("content.example", "content-staging.example", "content-dev.example",
            "analytics.vendor.example", "media.content.example", "localhost");

    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");

    private final File data;
    private final HttpsServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final ObjectMapper mapper = new ObjectMapper();
    private final List<String> log = Collections.synchronizedList(new ArrayList<>());

    private CmsServer(File data, int port, File keystoreDir) throws Exception {
        this.data = data;
        SSLContext ssl = SSLContext.getInstance("TLS");
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(makeCertificate(keystoreDir))) {
            keyStore.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, PASSWORD.toCharArray());
        ssl.init(keys.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this::handle);
        server.setExecutor(executor);
        server.start();
    }

    /**
     * Serves the data folder on the port; the certificate files are made in keystoreDir if missing.
     */
    public static CmsServer start(File data, int port, File keystoreDir) throws Exception {
        return new CmsServer(data, port, keystoreDir);
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /**
     * The requests served so far, as "METHOD host path?query [Range]".
     */
    public List<String> requests() {
        return new ArrayList<>(log);
    }

    /**
     * Makes keystore.p12 (the server's key and certificate for all hosts) and truststore.p12 (that
     * certificate alone, for clients) with keytool, unless keystore.p12 exists; returns keystore.p12.
     */
    public static File makeCertificate(File dir) throws IOException, InterruptedException {
        File keystore = new File(dir, "keystore.p12");
        if (keystore.exists()) {
            return keystore;
        }
        dir.mkdirs();
        File certificate = new File(dir, "cms.crt");
        File truststore = new File(dir, "truststore.p12");
        truststore.delete();
        StringBuilder names = new StringBuilder();
        for (String host : HOSTS) {
            names.append(names.length() == 0 ? "SAN=" : ",").append("dns:").append(host);
        }
        File part = new File(dir, "keystore.p12.part");
        part.delete();
        keytool("-genkeypair", "-alias", "cms", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                "-dname", "CN=content.example", "-ext", names.toString(), "-storetype", "PKCS12",
                "-keystore", part.getPath(), "-storepass", PASSWORD, "-keypass", PASSWORD);
        keytool("-exportcert", "-alias", "cms", "-keystore", part.getPath(), "-storepass", PASSWORD, "-rfc", "-file", certificate.getPath());
        keytool("-importcert", "-noprompt", "-alias", "cms", "-file", certificate.getPath(), "-storetype", "PKCS12",
                "-keystore", truststore.getPath(), "-storepass", PASSWORD);
        Files.move(part.toPath(), keystore.toPath());
        return keystore;
    }

    private static void keytool(String... args) throws IOException, InterruptedException {
        List<String> command = new ArrayList<>();
        command.add(new File(System.getProperty("java.home"), "bin/keytool").getPath());
        command.addAll(Arrays.asList(args));
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (process.waitFor() != 0) {
            throw new IOException("keytool failed: " + output);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceAll(":\\d+$", "");
            String path = exchange.getRequestURI().getPath();
            String range = exchange.getRequestHeaders().getFirst("Range");
            log.add(exchange.getRequestMethod() + " " + host + " " + exchange.getRequestURI() + (range != null ? " " + range : ""));
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            if (host.equals("media.content.example")) {
                sendFile(exchange, new File(new File(data, "media"), path), range);
            } else if (host.equals("analytics.vendor.example") && path.equals("/v1/gdpr")) {
                ObjectNode answer = mapper.createObjectNode();
                answer.putObject("data").put("result", Boolean.parseBoolean(settings().getProperty("gdpr.result", "false")));
                sendJson(exchange, 200, answer);
            } else if (path.equals("/v1/app-version/android")) {
                sendJson(exchange, 200, read("version.json"));
            } else if (path.equals("/v1/content-links")) {
                sendJson(exchange, 200, read("content-links.json"));
            } else if (path.startsWith("/watch/")) {
                watchPage(exchange, path.substring("/watch/".length()));
            } else {
                cms(exchange, path, query);
            }
        } catch (Exception e) {
            e.printStackTrace();
            sendJson(exchange, 500, envelope(500, null, String.valueOf(e)));
        } finally {
            exchange.close();
        }
    }

    private void cms(HttpExchange exchange, String path, Map<String, String> query) throws IOException {
        String platform = query.get("visible_on");
        int perPage = query.containsKey("per_page") ? Integer.parseInt(query.get("per_page")) : Integer.MAX_VALUE;
        List<String> ids = query.containsKey("ids") ? Arrays.asList(query.get("ids").split(",")) : null;
        Map<String, JsonNode> content = content(platform);
        Map<String, JsonNode> all = content(null);
        Matcher single = Pattern.compile("/v1/content/([^/]+)").matcher(path);
        Matcher category = Pattern.compile("/v1/category/([^/]+)/content").matcher(path);
        ObjectNode result = mapper.createObjectNode();
        if (path.equals("/v1/content")) {
            ArrayNode list = result.putArray("content");
            for (Map.Entry<String, JsonNode> entry : content.entrySet()) {
                if ((ids == null || ids.contains(entry.getKey())) && list.size() < perPage) {
                    list.add(entry.getValue());
                }
            }
        } else if (single.matches() && all.containsKey(single.group(1))) {
            result.set("content", all.get(single.group(1)));
        } else if (path.equals("/v1/categories")) {
            result.set("categories", categories(content));
            result.set("display", read("categories.json").get("display"));
        } else if (category.matches() && findCategory(categories(content), category.group(1)) != null) {
            JsonNode found = findCategory(categories(content), category.group(1));
            result.set("category", found);
            ArrayNode list = result.putArray("content");
            for (JsonNode id : found.get("content_ids")) {
                if (list.size() < perPage) {
                    list.add(content.get(id.asText()));
                }
            }
        } else {
            sendJson(exchange, 404, envelope(404, null, "not found: " + path));
            return;
        }
        sendJson(exchange, 200, envelope(200, result, null));
    }

    /**
     * The web page of the content with this short_name, or 404 if there is none.
     */
    private void watchPage(HttpExchange exchange, String shortName) throws IOException {
        for (JsonNode item : read("content.json").get("content")) {
            if (item.path("short_name").asText().equals(shortName)) {
                byte[] page = ("<html><head><title>" + item.path("title").asText() + "</title></head><body><h1>"
                        + item.path("title").asText() + "</h1></body></html>").getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
                exchange.sendResponseHeaders(200, page.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(page);
                }
                return;
            }
        }
        sendJson(exchange, 404, envelope(404, null, "no watch page: " + shortName));
    }

    /**
     * The content items by id that are visible on the platform (all of them without one).
     */
    private Map<String, JsonNode> content(String platform) throws IOException {
        Map<String, JsonNode> result = new java.util.LinkedHashMap<>();
        for (JsonNode item : read("content.json").get("content")) {
            boolean visible = platform == null || !item.has("visible_on");
            for (JsonNode code : item.path("visible_on")) {
                visible |= code.asText().equals(platform);
            }
            if (visible) {
                result.put(item.get("id").asText(), item);
            }
        }
        return result;
    }

    /**
     * The categories, each listing only the given content.
     */
    private ArrayNode categories(Map<String, JsonNode> content) throws IOException {
        ArrayNode categories = mapper.createArrayNode();
        for (JsonNode category : read("categories.json").get("categories")) {
            ObjectNode copy = category.deepCopy();
            ArrayNode ids = copy.putArray("content_ids");
            ArrayNode stringIds = copy.putArray("content_str_ids");
            for (JsonNode id : category.get("content_ids")) {
                if (content.containsKey(id.asText())) {
                    ids.add(id);
                    stringIds.add(content.get(id.asText()).path("str_id").asText());
                }
            }
            categories.add(copy);
        }
        return categories;
    }

    private static JsonNode findCategory(ArrayNode categories, String id) {
        for (JsonNode category : categories) {
            if (category.get("id").asText().equals(id)) {
                return category;
            }
        }
        return null;
    }

    private ObjectNode envelope(int status, JsonNode data, String error) {
        ObjectNode envelope = mapper.createObjectNode();
        envelope.put("status_code", status);
        envelope.put("success", status == 200);
        envelope.set("data", data);
        if (error != null) {
            envelope.put("error", error);
        }
        return envelope;
    }

    private JsonNode read(String name) throws IOException {
        return mapper.readTree(new File(data, name));
    }

    private Properties settings() throws IOException {
        Properties properties = new Properties();
        File file = new File(data, "settings.properties");
        if (file.exists()) {
            try (InputStream in = new FileInputStream(file)) {
                properties.load(in);
            }
        }
        return properties;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> result = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                String[] parts = pair.split("=", 2);
                result.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
                        parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
            }
        }
        return result;
    }

    private void sendJson(HttpExchange exchange, int status, JsonNode json) throws IOException {
        byte[] body = mapper.writeValueAsBytes(json);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        if (exchange.getRequestMethod().equals("HEAD")) {
            exchange.sendResponseHeaders(status, -1);
            return;
        }
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /**
     * The file, or the part of it that a "bytes=start-[end]" range asks for.
     */
    private void sendFile(HttpExchange exchange, File file, String range) throws IOException {
        String canonical = file.getCanonicalPath();
        if (!file.isFile() || !canonical.startsWith(new File(data, "media").getCanonicalPath())) {
            sendJson(exchange, 404, envelope(404, null, "no such file"));
            return;
        }
        long length = file.length();
        long start = 0;
        long end = length - 1;
        int status = 200;
        Matcher matcher = range == null ? null : RANGE.matcher(range);
        if (matcher != null && matcher.matches()) {
            start = Long.parseLong(matcher.group(1));
            if (!matcher.group(2).isEmpty()) {
                end = Math.min(end, Long.parseLong(matcher.group(2)));
            }
            if (start >= length || start > end) {
                exchange.getResponseHeaders().set("Content-Range", "bytes */" + length);
                exchange.sendResponseHeaders(416, -1);
                return;
            }
            status = 206;
            exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + length);
        }
        exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
        if (exchange.getRequestMethod().equals("HEAD")) {
            exchange.getResponseHeaders().set("Content-Length", String.valueOf(end - start + 1));
            exchange.sendResponseHeaders(status, -1);
            return;
        }
        exchange.sendResponseHeaders(status, end - start + 1);
        try (RandomAccessFile in = new RandomAccessFile(file, "r"); OutputStream out = exchange.getResponseBody()) {
            in.seek(start);
            byte[] buffer = new byte[8192];
            long left = end - start + 1;
            int count;
            while (left > 0 && (count = in.read(buffer, 0, (int) Math.min(buffer.length, left))) > 0) {
                out.write(buffer, 0, count);
                left -= count;
            }
        }
    }

    /**
     * Arguments: [--data folder] [--port number] [--keystore folder]; defaults stubs/cms/data, 443
     * and target/cms.
     */
    public static void main(String[] args) throws Exception {
        File data = new File("stubs/cms/data");
        int port = 443;
        File keystoreDir = new File("target/cms");
        for (int i = 0; i + 1 < args.length; i += 2) {
            switch (args[i]) {
                case "--data":
                    data = new File(args[i + 1]);
                    break;
                case "--port":
                    port = Integer.parseInt(args[i + 1]);
                    break;
                case "--keystore":
                    keystoreDir = new File(args[i + 1]);
                    break;
                default:
                    throw new IllegalArgumentException("unknown option " + args[i]);
            }
        }
        start(data, port, keystoreDir);
        System.out.println("Replacement CMS serving " + data.getAbsolutePath() + " on port " + port
                + "; clients trust " + new File(keystoreDir, "truststore.p12").getAbsolutePath());
    }
}
