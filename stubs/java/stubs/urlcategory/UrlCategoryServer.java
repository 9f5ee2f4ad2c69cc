/*
 * Stand-in for the URL-category service that the safe browser's UrlClassifier asks (GET /url.php with
 * version, guid, id = md5(salt + guid + salt) and url64 = Base64 of the address without its scheme), which
 * cannot be had here. The app reaches it when the setting "safe_browser_prefs_url_category_server"
 * (safe_browser_prefs_key) holds its base, http://127.0.0.1:<port>. A run and the tests start it: start(port)
 * from Java (port 0 takes a free one), or main(port) as its own process.
 *
 * It answers from a small table of addresses and category IDs of the shipped category database
 * (assets/databases/webfilter_categories.db, table komodia): "FR~<ids>" when the whole address is in the
 * table, "FM~<ids>" when its host is (a leading "www." aside), and nothing for an address it does not know.
 * A request whose id does not match its guid is refused with 403.
 */
package stubs.urlcategory;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class UrlCategoryServer {
    /** The placeholder salt the app hashes with (the real one is not in the code). */
    private static final String SALT = "SALT_PLACEHOLDER";

    /** Hosts -> category IDs (komodia.ID: 3 chat, 4 education, 5 gambling, 6 games, 8 news, 11 shopping, 12 social, 13 violence). */
    private final Map<String, String> hosts = new LinkedHashMap<>();
    /** Whole addresses (host and path) -> category IDs. */
    private final Map<String, String> addresses = new LinkedHashMap<>();
    private final List<String> asked = new ArrayList<>();
    private final HttpServer http;

    private UrlCategoryServer(int port) throws IOException {
        hosts.put("casino.example", "5");
        hosts.put("chat.example", "3,12");
        hosts.put("news.example", "8");
        hosts.put("school.example", "4");
        hosts.put("shop.example", "11");
        hosts.put("games.example", "6");
        addresses.put("games.example/arena/shooter", "6,13");
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/url.php", this::handle);
    }

    public static UrlCategoryServer start(int port) throws IOException {
        UrlCategoryServer s = new UrlCategoryServer(port);
        s.http.start();
        return s;
    }

    public static void main(String[] args) throws Exception {
        UrlCategoryServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8090);
        System.out.println("URL-category stand-in at " + s.baseUrl());
    }

    /** The value the setting safe_browser_prefs_url_category_server must have to reach this server. */
    public String baseUrl() { return "http://127.0.0.1:" + http.getAddress().getPort(); }

    public void stop() { http.stop(0); }

    /** The addresses asked about so far (decoded from url64), oldest first. */
    public synchronized List<String> asked() { return new ArrayList<>(asked); }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        String guid = query.getOrDefault("guid", "");
        if (!md5(SALT + guid + SALT).equals(query.get("id")) || !query.containsKey("url64")) {
            reply(exchange, 403, "");
            return;
        }
        String address = new String(Base64.getDecoder().decode(query.get("url64")), StandardCharsets.UTF_8);
        synchronized (this) {
            asked.add(address);
        }
        String host = address.split("[/?#:]", 2)[0].toLowerCase();
        if (host.startsWith("www.")) {
            host = host.substring(4);
        }
        String path = address.contains("/") ? address.substring(address.indexOf('/')) : "";
        String whole = host + (path.endsWith("/") ? path.substring(0, path.length() - 1) : path);
        String answer = "";
        if (addresses.containsKey(whole)) {
            answer = "FR~" + addresses.get(whole);
        } else if (hosts.containsKey(host)) {
            answer = "FM~" + hosts.get(host);
        }
        reply(exchange, 200, answer);
    }

    private static void reply(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String md5(String s) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
