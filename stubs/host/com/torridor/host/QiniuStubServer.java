/*
 * Serves Qiniu-style uploads on a local HTTP server. handle sends each POST either to a form
 * upload or to the block-then-file pair, and both paths end in save. save writes the content under
 * its key in the store folder and answers with the key and the etag hash. Blocks from mkblk wait
 * in the shared map until mkfile takes them by context, so each context works only once.
 */
package com.torridor.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;

/**
 * Stand-in for Qiniu's upload service (the real one can't be had here): a local HTTP server that
 * serves the requests the Qiniu Android SDK makes and stores each uploaded file in a folder, under
 * its key. Form upload: POST / (multipart: token, optional key, file, crc32). Files above 4 MiB:
 * POST /mkblk/SIZE for each block, then POST /mkfile/SIZE/... with the blocks' contexts. The hash
 * is Qiniu's etag of the content, the key the given one or else the hash. An upload token must be
 * AK:SIGN:POLICY, POLICY being URL-safe base64 of JSON with a "scope" and a "deadline" (Unix seconds)
 * still to come; otherwise 401.
 * Run alone: QiniuStubServer FOLDER [PORT] (port 80 by default, the one the uploader uses).
 */
public final class QiniuStubServer implements AutoCloseable {
    private static final int BLOCK_SIZE = 4 * 1024 * 1024;
    private static final Pattern NAME = Pattern.compile("name=\"([^\"]*)\"");

    private final HttpServer server;
    private final File store;
    private final Map<String, byte[]> blocks = new ConcurrentHashMap<>();

    public QiniuStubServer(File store, int port) throws IOException {
        this.store = store;
        store.mkdirs();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        File store = new File(args.length > 0 ? args[0] : "qiniu-stub");
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 80;
        new QiniuStubServer(store, port);
        System.out.println("Qiniu stub listening on http://127.0.0.1:" + port + ", storing in " + store.getAbsolutePath());
    }

    /** The stored file of a key. */
    public File fileOf(String key) {
        return new File(store, URLEncoder.encode(key, StandardCharsets.UTF_8));
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            byte[] body = exchange.getRequestBody().readAllBytes();
            String path = exchange.getRequestURI().getPath();
            if (!"POST".equals(exchange.getRequestMethod())) {
                reply(exchange, 405, "{\"error\":\"method not allowed\"}");
            } else if (path.startsWith("/mkblk/")) {
                makeBlock(exchange, body);
            } else if (path.startsWith("/mkfile/")) {
                makeFile(exchange, path, body);
            } else if (path.equals("/")) {
                formUpload(exchange, body);
            } else {
                reply(exchange, 404, "{\"error\":\"no such api\"}");
            }
        }
    }

    private void formUpload(HttpExchange exchange, byte[] body) throws IOException {
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        int at = type.indexOf("boundary=");
        if (at < 0) {
            reply(exchange, 400, "{\"error\":\"not multipart\"}");
            return;
        }
        Map<String, byte[]> parts = parseMultipart(body, type.substring(at + 9).replace("\"", ""));
        if (!validToken(text(parts.get("token")))) {
            reply(exchange, 401, "{\"error\":\"bad token\"}");
            return;
        }
        byte[] file = parts.get("file");
        if (file == null) {
            reply(exchange, 400, "{\"error\":\"file is missing\"}");
            return;
        }
        String crc = text(parts.get("crc32"));
        if (crc != null && Long.parseLong(crc) != crc32(file)) {
            reply(exchange, 406, "{\"error\":\"crc32 not match\"}");
            return;
        }
        save(exchange, text(parts.get("key")), file);
    }

    private void makeBlock(HttpExchange exchange, byte[] body) throws IOException {
        if (!validToken(upToken(exchange))) {
            reply(exchange, 401, "{\"error\":\"bad token\"}");
            return;
        }
        String ctx = UUID.randomUUID().toString();
        blocks.put(ctx, body);
        // The reported expired_at lies a day ahead, but blocks here never expire and leave the map
        // only when mkfile uses them, whereas Qiniu discards a context after its expiry. The host
        // given back is always the local one.
        reply(exchange, 200, "{\"ctx\":\"" + ctx + "\",\"checksum\":\"" + hex(sha1(body)) + "\",\"crc32\":" + crc32(body)
                + ",\"offset\":" + body.length + ",\"host\":\"http://127.0.0.1\",\"expired_at\":"
                + (System.currentTimeMillis() / 1000 + 86400) + "}");
    }

    private void makeFile(HttpExchange exchange, String path, byte[] body) throws IOException {
        if (!validToken(upToken(exchange))) {
            reply(exchange, 401, "{\"error\":\"bad token\"}");
            return;
        }
        // /mkfile/SIZE then NAME/VALUE pairs, each value URL-safe base64.
        String[] segments = path.substring(1).split("/");
        Map<String, String> params = new HashMap<>();
        for (int i = 2; i + 1 < segments.length; i += 2) {
            params.put(segments[i], new String(Base64.getUrlDecoder().decode(segments[i + 1]), StandardCharsets.UTF_8));
        }
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        for (String ctx : new String(body, StandardCharsets.UTF_8).split(",")) {
            byte[] block = blocks.remove(ctx.trim());
            if (block == null) {
                reply(exchange, 701, "{\"error\":\"context expired\"}");
                return;
            }
            content.write(block);
        }
        if (content.size() != Long.parseLong(segments[1])) {
            reply(exchange, 400, "{\"error\":\"size not match\"}");
            return;
        }
        save(exchange, params.get("key"), content.toByteArray());
    }

    private void save(HttpExchange exchange, String key, byte[] content) throws IOException {
        String hash = etag(content);
        String savedKey = key == null || key.isEmpty() ? hash : key;
        Files.write(fileOf(savedKey).toPath(), content);
        reply(exchange, 200, "{\"key\":\"" + savedKey.replace("\"", "\\\"") + "\",\"hash\":\"" + hash + "\"}");
    }

    /** Qiniu's etag: 0x16 and the SHA-1 of a file up to 4 MiB; above, 0x96 and the SHA-1 of its blocks' SHA-1s. */
    public static String etag(byte[] content) {
        byte[] digest;
        byte prefix;
        if (content.length <= BLOCK_SIZE) {
            prefix = 0x16;
            digest = sha1(content);
        } else {
            prefix = (byte) 0x96;
            ByteArrayOutputStream sums = new ByteArrayOutputStream();
            for (int offset = 0; offset < content.length; offset += BLOCK_SIZE) {
                sums.writeBytes(sha1(Arrays.copyOfRange(content, offset, Math.min(content.length, offset + BLOCK_SIZE))));
            }
            digest = sha1(sums.toByteArray());
        }
        byte[] tag = new byte[digest.length + 1];
        tag[0] = prefix;
        System.arraycopy(digest, 0, tag, 1, digest.length);
        return Base64.getUrlEncoder().encodeToString(tag);
    }

    /**
     * Only the token's shape and policy are checked. The signature part need only be non-empty,
     * whereas Qiniu verifies it as an HMAC-SHA1 of the policy under the account's secret key. The
     * scope is never matched against the key being stored either.
     */
    private static boolean validToken(String token) {
        if (token == null) {
            return false;
        }
        String[] parts = token.split(":");
        if (parts.length != 3 || parts[0].isEmpty() || parts[1].isEmpty()) {
            return false;
        }
        try {
            String policy = new String(Base64.getUrlDecoder().decode(parts[2]), StandardCharsets.UTF_8);
            org.json.JSONObject json = new org.json.JSONObject(policy);
            return !json.optString("scope").isEmpty() && json.optLong("deadline") > System.currentTimeMillis() / 1000;
        } catch (IllegalArgumentException | org.json.JSONException error) {
            return false;
        }
    }

    private static String upToken(HttpExchange exchange) {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        return authorization != null && authorization.startsWith("UpToken ") ? authorization.substring(8) : null;
    }

    private static Map<String, byte[]> parseMultipart(byte[] body, String boundary) {
        Map<String, byte[]> parts = new HashMap<>();
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            int headersStart = start + delimiter.length + 2;
            int next = indexOf(body, delimiter, headersStart);
            if (next < 0) {
                break;
            }
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart);
            if (headersEnd > 0 && headersEnd < next) {
                Matcher name = NAME.matcher(new String(body, headersStart, headersEnd - headersStart, StandardCharsets.UTF_8));
                if (name.find()) {
                    // The part's content ends before the CRLF that precedes the next delimiter.
                    parts.put(name.group(1), Arrays.copyOfRange(body, headersEnd + 4, next - 2));
                }
            }
            start = next;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static String text(byte[] value) {
        return value == null ? null : new String(value, StandardCharsets.UTF_8);
    }

    private static long crc32(byte[] data) {
        CRC32 crc = new CRC32();
        crc.update(data);
        return crc.getValue();
    }

    private static byte[] sha1(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-1").digest(data);
        } catch (NoSuchAlgorithmException error) {
            throw new IllegalStateException(error);
        }
    }

    private static String hex(byte[] data) {
        StringBuilder builder = new StringBuilder();
        for (byte b : data) {
            builder.append(String.format("%02x", b));
        }
        return builder.toString();
    }

    private static void reply(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.getResponseHeaders().set("X-Reqid", UUID.randomUUID().toString().replace("-", ""));
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
