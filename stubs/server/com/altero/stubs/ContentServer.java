// Stand-in for the publisher's content server (https:// + live_domain), see README. It serves the files of
// stubs/content over HTTPS and computes what the real site computes from them: the x-pugpig-edition and
// x-pugpig-page headers of a story page, and /search/item/<feed>/<id>.json, both by looking the story up
// in the feed files that timelines.json lists. It also stands in for the sign-in service under /auth/: it
// checks the credentials it is sent against its user list (stubs/signin-users.json) and links store receipts
// to accounts. A configuration bundle (/bolt/config/<version>/android/bundle.zip) is served as the zip of
// the folder of that name without .zip.
package com.altero.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Runs one HTTPS listener on the loopback address, whose single root context hands every request
 * to handle, which records the path and then takes one branch: a form POST under /auth/, a search
 * lookup, a folder zipped on the fly, or a file under root. Story lookups reread timelines.json
 * and each listed feed file on every call, so edits to the content folder show on the next
 * request. requests and linkedReceipts are the only state kept between requests, both as
 * synchronized collections. Construct, then call start; stop ends the listener.
 */
public class ContentServer {
    private final File root;
    private final HttpsServer server;
    /** The paths asked for, in order. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    /** Store receipts linked to accounts: receipt to email. */
    public final Map<String, String> linkedReceipts = Collections.synchronizedMap(new HashMap<String, String>());

    public ContentServer(int port, File root, File keyStore) throws Exception {
        this.root = root;
        KeyStore keys = KeyStore.getInstance("JKS");
        try (FileInputStream input = new FileInputStream(keyStore)) {
            // The same fixed password opens the store and, below, unlocks its key, so both must
            // share it.
            keys.load(input, "changeit".toCharArray());
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        // Only key managers are given; trust managers and the random source are left to the
        // platform defaults.
        ssl.init(factory.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 50);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this::handle);
    }

    /**
     * Returns this so it can be chained onto the constructor.
     */
    public ContentServer start() {
        server.start();
        return this;
    }

    public void stop() {
        // A delay of zero closes the listener without waiting for exchanges in progress.
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        // Every path is recorded before any branch, including those that end in 404 or 500; the
        // query string is not part of it.
        requests.add(path);
        try {
            byte[] body = null;
            // A GET under /auth/ is not handled here and falls through to the file branch below.
            if (path.startsWith("/auth/") && "POST".equals(exchange.getRequestMethod())) {
                signIn(exchange, path.substring("/auth/".length()), form(exchange));
                // signIn has already sent its own response.
                return;
            }
            if (path.startsWith("/search/item/") && path.endsWith(".json")) {
                String[] parts = path.substring("/search/item/".length(), path.length() - 5).split("/");
                JSONObject story = parts.length == 2 ? findStory(parts[0], parts[1], null) : null;
                if (story != null) {
                    body = new JSONObject().put("stories", new JSONArray().put(story)).toString().getBytes(StandardCharsets.UTF_8);
                }
            } else if (path.endsWith("/bundle.zip") && new File(root, path.substring(0, path.length() - 4)).isDirectory()) {
                body = zip(new File(root, path.substring(0, path.length() - 4)));
            } else {
                File file = new File(root, path.equals("/") ? "index.html" : path);
                // A file whose canonical path lies outside root answers 404.
                if (file.isFile() && file.getCanonicalPath().startsWith(root.getCanonicalPath())) {
                    body = Files.readAllBytes(file.toPath());
                    JSONObject[] found = new JSONObject[2];
                    // Every served file is also checked against the feeds, so found stays empty
                    // unless it is some story's page.
                    findStory(null, null, path, found);
                    if (found[0] != null) {
                        // A matched feed or story with no id throws here, and the request answers
                        // 500.
                        exchange.getResponseHeaders().add("x-pugpig-edition", found[0].getString("id"));
                        exchange.getResponseHeaders().add("x-pugpig-page", found[1].getString("id"));
                    }
                }
            }
            // body stays null for an unmatched search or a missing file.
            if (body == null) {
                send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            } else {
                // The type follows the path, so a zipped bundle goes out as
                // application/octet-stream.
                send(exchange, 200, contentType(path), body);
            }
        } catch (Exception e) {
            // Any failure, such as malformed JSON in the content, answers 500 with the exception's
            // text as body.
            send(exchange, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    /** A configuration bundle is published as the zip of its folder's files. */
    private static byte[] zip(File folder) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            // Only the folder's direct children become entries, named by file name alone, in
            // whatever order listFiles gives; a subfolder makes readAllBytes throw and the request
            // answers 500.
            for (File file : folder.listFiles()) {
                zip.putNextEntry(new ZipEntry(file.getName()));
                zip.write(Files.readAllBytes(file.toPath()));
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    private static Map<String, String> form(HttpExchange exchange) throws IOException {
        HashMap<String, String> form = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        // Pairs split on & and then on the first =, so a value may hold =; a pair without = is
        // dropped, a repeated key keeps its last value, and URLDecoder turns + into a space.
        for (String pair : body.split("&")) {
            String[] parts = pair.split("=", 2);
            if (parts.length == 2) {
                form.put(URLDecoder.decode(parts[0], "UTF-8"), URLDecoder.decode(parts[1], "UTF-8"));
            }
        }
        return form;
    }

    /** signin answers a user's entitlement and info; register_receipt links a receipt to the user. */
    private void signIn(HttpExchange exchange, String action, Map<String, String> form) throws Exception {
        // The user list is read again on every request, from signin-users.json in root's parent
        // folder.
        JSONArray users = new JSONArray(new String(Files.readAllBytes(new File(root.getParentFile(), "signin-users.json").toPath()), StandardCharsets.UTF_8));
        JSONObject user = null;
        for (int i = 0; i < users.length(); i++) {
            JSONObject each = users.getJSONObject(i);
            // Email is compared ignoring case and password exactly; when several entries match,
            // the last one wins.
            if (each.getString("email").equalsIgnoreCase(form.getOrDefault("email", "")) && each.getString("password").equals(form.get("password"))) {
                user = each;
            }
        }
        JSONObject answer = new JSONObject();
        int code = 200;
        // No match answers 401 for every action, so register_receipt needs the credentials too.
        if (user == null) {
            code = 401;
            answer.put("error", "The email or password is not right.");
        } else if (action.equals("signin")) {
            // The token is the hex hash of the email joined with the nanosecond clock, so it
            // differs between sign-ins; nothing in this class keeps or checks it.
            answer.put("token", Integer.toHexString((user.getString("email") + System.nanoTime()).hashCode()));
            // A user listed without entitlement still gets it once any receipt has been linked to
            // that email.
            answer.put("entitlement", user.getBoolean("entitlement") || linkedReceipts.containsValue(user.getString("email")));
            // optString gives an empty string when the entry has no message.
            answer.put("message", user.optString("message"));
            answer.put("user_info", user.getJSONObject("user_info"));
        } else if (action.equals("register_receipt") && form.getOrDefault("receipt", "").startsWith("receipt:")) {
            // Linking a receipt that is already linked moves it to this user.
            linkedReceipts.put(form.get("receipt"), user.getString("email"));
            answer.put("linked", true);
        } else {
            code = 400;
            answer.put("error", "Unknown request");
        }
        send(exchange, code, "application/json", answer.toString().getBytes(StandardCharsets.UTF_8));
    }

    private JSONObject findStory(String feedId, String storyId, String pagePath) throws Exception {
        JSONObject[] found = new JSONObject[2];
        findStory(feedId, storyId, pagePath, found);
        // found[1] is null when no story matched.
        return found[1];
    }

    /**
     * Finds a story by feed and story id, or by the path its url resolves to; found gets the feed
     * entry and the story.
     */
    private void findStory(String feedId, String storyId, String pagePath, JSONObject[] found) throws Exception {
        // Feed urls are resolved against /timelines.json, so feeds/news.json becomes
        // /feeds/news.json; the host plays no part.
        URI base = URI.create("https://localhost/timelines.json");
        JSONArray feeds = read("timelines.json").getJSONArray("timelines");
        for (int i = 0; i < feeds.length(); i++) {
            JSONObject feed = feeds.getJSONObject(i);
            // A null feedId searches every feed.
            if (feedId != null && !feedId.equals(feed.getString("id"))) continue;
            URI feedUrl = base.resolve(feed.getString("url"));
            // A missing feed file reads as an empty object and, having no stories, is skipped.
            JSONArray stories = read(feedUrl.getPath()).optJSONArray("stories");
            for (int j = 0; stories != null && j < stories.length(); j++) {
                JSONObject story = stories.getJSONObject(j);
                // With a page path, a story matches when its url resolved against its feed's url
                // has that path, so ../pages/a.html in /feeds/news.json matches /pages/a.html;
                // otherwise its id must equal storyId.
                boolean match = pagePath != null
                        ? story.has("url") && feedUrl.resolve(story.getString("url")).getPath().equals(pagePath)
                        : story.optString("id").equals(storyId);
                if (match) {
                    found[0] = feed;
                    found[1] = story;
                    // The first match wins, in timeline order and then story order.
                    return;
                }
            }
        }
    }

    private JSONObject read(String path) throws Exception {
        // A path starting with / is still taken under root; a missing file gives an empty object,
        // while a malformed one throws.
        File file = new File(root, path);
        return file.isFile() ? new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)) : new JSONObject();
    }

    private static String contentType(String path) {
        if (path.endsWith(".json")) return "application/json";
        if (path.endsWith(".css")) return "text/css";
        if (path.endsWith(".js")) return "application/javascript";
        // A path ending in / is sent as HTML, and any suffix not listed as
        // application/octet-stream.
        return path.endsWith(".html") || path.endsWith("/") ? "text/html; charset=utf-8" : "application/octet-stream";
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().add("Content-Type", type);
        // Every copy must be checked again before use, as for a site that updates at any time.
        exchange.getResponseHeaders().add("Cache-Control", "max-age=0");
        // A positive length must be the exact byte count; an empty body gives 0, which
        // HttpExchange takes as a chunked response of any length.
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(body);
        }
    }
}
