/*
 * Stand-in (test host only) for the Dropbox API v2 (users/get_current_account, files/upload) and the
 * Google Drive v3 API (files.create of folders, resumable upload of a file): one local HTTP server on
 * the loopback address that keeps what is uploaded under a root folder. HttpsRedirect sends the real
 * hosts' https requests here.
 */
package es.com.brarivex.photolapse.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.zip.GZIPInputStream;

public final class CloudServer {

    /**
     * Google tokens are handed out by ShadowGoogleAuthUtil, which may live in another Robolectric
     * sandbox (class loader) than the server: the register is kept in System properties.
     */
    private static final String GOOGLE_TOKEN = "photolapse.stubs.google.token.";
    private static final String GOOGLE_ACCOUNT = "photolapse.stubs.google.account.";
    private static final String FOLDER = "application/vnd.google-apps.folder";

    private final File root;
    private final HttpServer server;
    private final Set<String> dropboxTokens = Collections.synchronizedSet(new HashSet<String>());
    // Only the server's one dispatcher thread touches these.
    private final Map<String, String> dropboxIds = new HashMap<>();
    private final Map<String, File> driveFolders = new HashMap<>();
    private final Map<String, Upload> uploads = new HashMap<>();
    private int serial;

    private static final class Upload {
        File file;
        JsonObject reply;
    }

    private CloudServer(File root) throws IOException {
        this.root = root;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    if (exchange.getRequestURI().getPath().startsWith("/2/")) {
                        dropbox(exchange);
                    } else {
                        drive(exchange);
                    }
                } catch (RuntimeException e) {
                    e.printStackTrace();
                    JsonObject error = new JsonObject();
                    error.addProperty("error", e.toString());
                    sendJson(exchange, 500, error.toString());
                } finally {
                    exchange.close();
                }
            }
        });
        server.start();
    }

    public static CloudServer start(File root) throws IOException {
        return new CloudServer(root);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** A new Dropbox access token that this server accepts. */
    public String issueDropboxToken() {
        String token = UUID.randomUUID().toString().replace("-", "")
                + UUID.randomUUID().toString().replace("-", "");
        dropboxTokens.add(token);
        return token;
    }

    /** Where an upload to this Dropbox path is kept. */
    public File dropboxFile(String path) {
        return new File(new File(root, "dropbox"), path);
    }

    /** The folder a Drive folder of this name (made in the Drive root) is kept in. */
    public File driveFolder(String name) {
        return new File(new File(root, "drive"), name);
    }

    /** The account's Google access token, made on first use (GoogleAuthUtil keeps one a user too). */
    static String issueGoogleToken(String account) {
        synchronized (System.getProperties()) {
            String token = System.getProperty(GOOGLE_ACCOUNT + account);
            if (token == null) {
                token = "ya29." + UUID.randomUUID();
                System.setProperty(GOOGLE_ACCOUNT + account, token);
                System.setProperty(GOOGLE_TOKEN + token, account);
            }
            return token;
        }
    }

    static void revokeGoogleToken(String token) {
        synchronized (System.getProperties()) {
            String account = System.getProperty(GOOGLE_TOKEN + token);
            if (account != null) {
                System.clearProperty(GOOGLE_TOKEN + token);
                System.clearProperty(GOOGLE_ACCOUNT + account);
            }
        }
    }

    // ---- Dropbox

    private void dropbox(HttpExchange exchange) throws IOException {
        byte[] body = readBody(exchange);
        String token = bearer(exchange);
        if (token == null || !dropboxTokens.contains(token)) {
            sendJson(exchange, 401, "{\"error_summary\":\"invalid_access_token/..\","
                    + "\"error\":{\".tag\":\"invalid_access_token\"}}");
            return;
        }
        String path = exchange.getRequestURI().getPath();
        if (path.equals("/2/users/get_current_account")) {
            sendJson(exchange, 200, account(token).toString());
        } else if (path.equals("/2/files/upload")) {
            upload(exchange, body);
        } else {
            sendJson(exchange, 404, "{\"error_summary\":\"not_found/..\"}");
        }
    }

    private static JsonObject account(String token) {
        String shortId = token.substring(0, 6);
        JsonObject name = new JsonObject();
        // Every field of this account is made up from the token: its first six characters fill the
        // names, email and referral link, and its first eight hex digits the namespace ids, unlike
        // the real endpoint, which returns the stored profile of the token's owner.
        name.addProperty("given_name", "User");
        name.addProperty("surname", shortId);
        name.addProperty("familiar_name", "User");
        name.addProperty("display_name", "User " + shortId);
        name.addProperty("abbreviated_name", "U" + shortId.charAt(0));
        JsonObject type = new JsonObject();
        type.addProperty(".tag", "basic");
        String namespace = String.valueOf(Long.parseLong(token.substring(0, 8), 16));
        JsonObject rootInfo = new JsonObject();
        rootInfo.addProperty(".tag", "user");
        rootInfo.addProperty("root_namespace_id", namespace);
        rootInfo.addProperty("home_namespace_id", namespace);
        JsonObject account = new JsonObject();
        account.addProperty("account_id", "dbid:" + token.substring(0, 35));
        account.add("name", name);
        account.addProperty("email", "user-" + shortId + "@example.com");
        account.addProperty("email_verified", true);
        account.addProperty("disabled", false);
        account.addProperty("locale", "en");
        account.addProperty("referral_link", "https://www.dropbox.com/referrals/" + shortId);
        account.addProperty("is_paired", false);
        account.add("account_type", type);
        account.add("root_info", rootInfo);
        return account;
    }

    private void upload(HttpExchange exchange, byte[] body) throws IOException {
        JsonObject arg = JsonParser.parseString(exchange.getRequestHeaders().getFirst("Dropbox-API-Arg"))
                .getAsJsonObject();
        String path = arg.get("path").getAsString();
        String mode = "add";
        if (arg.has("mode")) {
            JsonElement m = arg.get("mode");
            mode = m.isJsonObject() ? m.getAsJsonObject().get(".tag").getAsString() : m.getAsString();
        }
        File file = dropboxFile(path);
        // Only mode add is checked against an existing file, and any other mode, update included,
        // overwrites it; the real service refuses an update whose rev is not the file's current
        // one.
        if (mode.equals("add") && file.exists()) {
            sendJson(exchange, 409, "{\"error_summary\":\"path/conflict/file/..\",\"error\":{\".tag\":\"path\","
                    + "\"reason\":{\".tag\":\"conflict\",\"conflict\":{\".tag\":\"file\"}},"
                    + "\"upload_session_id\":\"s" + (++serial) + "\"}}");
            return;
        }
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(body);
        }
        String pathLower = path.toLowerCase(Locale.ROOT);
        String id = dropboxIds.get(pathLower);
        if (id == null) {
            id = "id:" + UUID.randomUUID().toString().replace("-", "").substring(0, 22);
            dropboxIds.put(pathLower, id);
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        String now = format.format(new Date());
        JsonObject meta = new JsonObject();
        meta.addProperty("name", file.getName());
        meta.addProperty("id", id);
        meta.addProperty("client_modified", arg.has("client_modified") ? arg.get("client_modified").getAsString() : now);
        meta.addProperty("server_modified", now);
        meta.addProperty("rev", String.format("%015x", ++serial));
        meta.addProperty("size", body.length);
        meta.addProperty("path_lower", pathLower);
        meta.addProperty("path_display", path);
        sendJson(exchange, 200, meta.toString());
    }

    // ---- Google Drive

    private void drive(HttpExchange exchange) throws IOException {
        byte[] body = readBody(exchange);
        String token = bearer(exchange);
        // A Google token stays valid here until revokeGoogleToken clears it, and its scopes are
        // never checked, whereas real Google access tokens expire and reach only the scopes
        // granted.
        if (token == null || System.getProperty(GOOGLE_TOKEN + token) == null) {
            sendJson(exchange, 401, "{\"error\":{\"code\":401,\"message\":\"Invalid Credentials\","
                    + "\"errors\":[{\"domain\":\"global\",\"reason\":\"authError\",\"message\":\"Invalid Credentials\","
                    + "\"locationType\":\"header\",\"location\":\"Authorization\"}]}}");
            return;
        }
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = new HashMap<>();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                query.put(eq < 0 ? pair : pair.substring(0, eq), eq < 0 ? "" : pair.substring(eq + 1));
            }
        }
        if (method.equals("POST") && path.equals("/drive/v3/files")) {
            createFile(exchange, JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject());
        } else if (method.equals("POST") && path.equals("/upload/drive/v3/files")
                && "resumable".equals(query.get("uploadType"))) {
            startUpload(exchange, JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject());
        } else if (method.equals("PUT") && path.equals("/upload/drive/v3/files")
                && uploads.containsKey(query.get("upload_id"))) {
            putBytes(exchange, query.get("upload_id"), body);
        } else {
            sendJson(exchange, 404, "{\"error\":{\"code\":404,\"message\":\"Not Found\"}}");
        }
    }

    /** The folder that the metadata's first parent names ("root" or none: the Drive root). */
    private File parentFolder(JsonObject meta) {
        JsonArray parents = meta.has("parents") ? meta.getAsJsonArray("parents") : null;
        if (parents == null || parents.size() == 0 || parents.get(0).getAsString().equals("root")) {
            return new File(root, "drive");
        }
        return driveFolders.get(parents.get(0).getAsString());
    }

    private static JsonObject fileReply(String id, JsonObject meta) {
        JsonObject reply = new JsonObject();
        reply.addProperty("kind", "drive#file");
        reply.addProperty("id", id);
        reply.addProperty("name", meta.has("name") ? meta.get("name").getAsString() : "Untitled");
        reply.addProperty("mimeType", meta.has("mimeType") ? meta.get("mimeType").getAsString()
                : "application/octet-stream");
        return reply;
    }

    private void createFile(HttpExchange exchange, JsonObject meta) throws IOException {
        File parent = parentFolder(meta);
        if (parent == null) {
            sendJson(exchange, 404, "{\"error\":{\"code\":404,\"message\":\"File not found: parent.\"}}");
            return;
        }
        JsonObject reply = fileReply("f" + (++serial), meta);
        // Drive lets several files share one name in a folder, each with its own id; here a file
        // is kept on disk under its name, so a second file of the same name in the same folder
        // lands on the same disk file.
        File file = new File(parent, reply.get("name").getAsString());
        if (FOLDER.equals(reply.get("mimeType").getAsString())) {
            file.mkdirs();
            driveFolders.put(reply.get("id").getAsString(), file);
        } else {
            parent.mkdirs();
            new FileOutputStream(file).close();
        }
        sendJson(exchange, 200, reply.toString());
    }

    private void startUpload(HttpExchange exchange, JsonObject meta) throws IOException {
        File parent = parentFolder(meta);
        if (parent == null) {
            sendJson(exchange, 404, "{\"error\":{\"code\":404,\"message\":\"File not found: parent.\"}}");
            return;
        }
        Upload upload = new Upload();
        upload.reply = fileReply("f" + (++serial), meta);
        upload.file = new File(parent, upload.reply.get("name").getAsString());
        String uploadId = "u" + serial;
        uploads.put(uploadId, upload);
        // The session URL points back at this server, the way the client reached it.
        exchange.getResponseHeaders().set("Location", "http://" + exchange.getRequestHeaders().getFirst("Host")
                + "/upload/drive/v3/files?uploadType=resumable&upload_id=" + uploadId);
        exchange.sendResponseHeaders(200, -1);
    }

    // One chunk. Content-Range: "bytes first-last/total", "bytes first-last/*" (length not known yet)
    // or "bytes */total" (no bytes: asks how much arrived).
    private void putBytes(HttpExchange exchange, String uploadId, byte[] body) throws IOException {
        Upload upload = uploads.get(uploadId);
        String range = exchange.getRequestHeaders().getFirst("Content-Range");
        String span = "0-";
        String total = String.valueOf(body.length);
        if (range != null) {
            String spec = range.substring("bytes ".length());
            span = spec.substring(0, spec.indexOf('/'));
            total = spec.substring(spec.indexOf('/') + 1);
        }
        // "*" brings no bytes: the file is only made (an empty upload) or left as it is.
        boolean append = span.equals("*") || Long.parseLong(span.substring(0, span.indexOf('-'))) > 0;
        upload.file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(upload.file, append)) {
            out.write(body);
        }
        long received = upload.file.length();
        if (!total.equals("*") && received == Long.parseLong(total)) {
            uploads.remove(uploadId);
            sendJson(exchange, 200, upload.reply.toString());
        } else {
            if (received > 0) {
                exchange.getResponseHeaders().set("Range", "bytes=0-" + (received - 1));
            }
            exchange.sendResponseHeaders(308, -1);
        }
    }

    // ---- HTTP helpers

    private static String bearer(HttpExchange exchange) {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        return authorization != null && authorization.startsWith("Bearer ")
                ? authorization.substring("Bearer ".length()) : null;
    }

    private static byte[] readBody(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
            in = new GZIPInputStream(in);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void sendJson(HttpExchange exchange, int code, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(code, bytes.length);
        exchange.getResponseBody().write(bytes);
    }
}
