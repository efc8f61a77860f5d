// Stand-in for the Google Drive v3 server: serves one local folder over HTTP on 127.0.0.1 with the
// JDK's HTTP server, answering exactly the requests Drive makes (about, files listed by parent,
// files/<id>?alt=media). "root" is the folder itself; other ids are its paths, URL-safe Base64
// encoded so that they hold no "/". Runs and tests start it and point Drive.api at url(). See README.md.
package com.veldetra.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public final class DriveServer implements AutoCloseable {
    private static final String FOLDER = "application/vnd.google-apps.folder";
    private static final Pattern QUERY = Pattern.compile("'((?:[^'\\\\]|\\\\.)*)' in parents and trashed = false( and mimeType = '" + FOLDER + "')?");
    private final HttpServer http;
    private final File root;
    /** The permissionId that about answers with. */
    public volatile String account = "crate-user";
    /** At most this many entries a page, however many were asked for, so that paging is used. */
    public volatile int pageSize = 2;
    private final Set<String> seen = ConcurrentHashMap.newKeySet(), expired = ConcurrentHashMap.newKeySet();

    public DriveServer(File root) throws IOException {
        this.root = root;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/drive/v3/", this::handle);
        http.start();
    }
    public String url() { return "http://127.0.0.1:" + http.getAddress().getPort() + "/drive/v3/"; }
    /** Answers 401 to every bearer token seen so far, as when they expire. */
    public void expireTokens() { expired.addAll(seen); }
    @Override public void close() { http.stop(0); }

    private String id(File f) {
        String path = root.toPath().relativize(f.toPath()).toString();
        return path.isEmpty() ? "root" : Base64.getUrlEncoder().withoutPadding().encodeToString(path.getBytes(StandardCharsets.UTF_8));
    }
    private File file(String id) {
        try {
            File f = id.equals("root") ? root : new File(root, new String(Base64.getUrlDecoder().decode(id), StandardCharsets.UTF_8));
            return f.exists() ? f : null;
        } catch (IllegalArgumentException e) { return null; }
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            if (auth == null || !auth.startsWith("Bearer ") || expired.contains(auth.substring(7))) { send(exchange, 401, error(401, "Invalid Credentials")); return; }
            seen.add(auth.substring(7));
            String path = exchange.getRequestURI().getPath().substring("/drive/v3/".length());
            HashMap<String, String> params = new HashMap<>();
            String raw = exchange.getRequestURI().getRawQuery();
            if (raw != null) for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
            if (path.equals("about")) send(exchange, 200, new JSONObject().put("user", new JSONObject().put("permissionId", account)).toString().getBytes(StandardCharsets.UTF_8));
            else if (path.equals("files")) list(exchange, params);
            else if (path.startsWith("files/") && "media".equals(params.get("alt"))) {
                File f = file(path.substring("files/".length()));
                if (f == null || f.isDirectory()) send(exchange, 404, error(404, "File not found"));
                else send(exchange, 200, Files.readAllBytes(f.toPath()));
            } else send(exchange, 404, error(404, "Not found"));
        } catch (Exception e) {
            send(exchange, 500, error(500, String.valueOf(e.getMessage())));
        }
    }

    private void list(HttpExchange exchange, HashMap<String, String> params) throws Exception {
        Matcher q = QUERY.matcher(params.getOrDefault("q", ""));
        if (!q.matches()) { send(exchange, 400, error(400, "Invalid query")); return; }
        File parent = file(q.group(1).replace("\\'", "'"));
        File[] children = parent == null ? null : parent.listFiles();
        if (children == null) children = new File[0];
        Arrays.sort(children);
        JSONArray files = new JSONArray();
        for (File child : children) {
            if (q.group(2) != null && !child.isDirectory()) continue;
            String mime = child.isDirectory() ? FOLDER : URLConnection.guessContentTypeFromName(child.getName());
            JSONObject entry = new JSONObject().put("id", id(child)).put("name", child.getName()).put("mimeType", mime != null ? mime : "application/octet-stream");
            if (!child.isDirectory()) entry.put("version", String.valueOf(child.lastModified() + child.length())).put("modifiedTime", Instant.ofEpochMilli(child.lastModified()).toString());
            files.put(entry);
        }
        int start = Integer.parseInt(params.getOrDefault("pageToken", "0"));
        int size = Math.min(pageSize, Integer.parseInt(params.getOrDefault("pageSize", "100")));
        JSONArray page = new JSONArray();
        for (int i = start; i < Math.min(files.length(), start + size); i++) page.put(files.get(i));
        JSONObject answer = new JSONObject().put("files", page);
        if (start + size < files.length()) answer.put("nextPageToken", String.valueOf(start + size));
        send(exchange, 200, answer.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static byte[] error(int code, String message) {
        return ("{\"error\":{\"code\":" + code + ",\"message\":" + JSONObject.quote(message) + "}}").getBytes(StandardCharsets.UTF_8);
    }
    private static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
    }
}
