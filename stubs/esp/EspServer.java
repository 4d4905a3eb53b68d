// Stand-in for the ESP API, the maker's server, which can't be had here. A small working server on
// the JDK's com.sun.net.httpserver: it authorizes parts with a signature of its own, takes the
// signed part uploads, joins them when their etags are finalized in order, and drops a stored
// contribution on replace. Every answer is computed from the request.
// Alone: java stubs/esp/EspServer.java PORT; in-process: new EspServer(0).
package esp;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Serves every request through one synchronized handler: part PUTs under /upload skip the Api-Key
 * check and are accepted only if their Authorization matches the HMAC issued by authorize_chunk
 * for the same kind, id, part number, hash and date, and the body's SHA-256 matches that hash; all
 * other routes need a non-empty Api-Key and a "Token token=" header, or answer 401. Finalizing
 * needs parts numbered 1 to n with no gap and each given etag equal to the quoted MD5 hex of its
 * part; a mismatch, a parse error or a security exception gives 400, and an unmatched route gives
 * 404.
 */
public class EspServer {
    /** A joined upload and the content type its parts were sent with. */
    public record Upload(byte[] bytes, String contentType) {
    }

    private static final Pattern AUTHORIZE = Pattern.compile(".*/ingestion/v1/(contributions|releases)/([^/]+)/authorize_chunk");
    private static final Pattern REPLACE = Pattern.compile(".*/ingestion/v1/(contributions)/([^/]+)/replace");
    private static final Pattern FINALIZE = Pattern.compile(".*/ingestion/v1/(contributions|releases)/([^/]+)");
    private static final Pattern PART = Pattern.compile("/upload/(contributions|releases)/([^/]+)/([1-9][0-9]*)");
    private static final Pattern JSON_STRING = Pattern.compile("\"((?:[^\"\\\\]|\\\\.)*)\"");
    private static final Pattern ID = Pattern.compile("\"id\"\\s*:\\s*" + JSON_STRING);
    private static final Pattern ETAGS = Pattern.compile("\"etags\"\\s*:\\s*\\[((?:\\s*" + JSON_STRING + "\\s*,?)*)\\]");

    private final HttpServer server;
    private final byte[] secret = new byte[32];
    // Parts by "kind/id" and part number, until they are finalized.
    private final Map<String, TreeMap<Integer, byte[]>> parts = new HashMap<>();
    private final Map<String, String> partTypes = new HashMap<>();
    private final Map<String, Upload> stored = new HashMap<>();
    private final List<String> log = new ArrayList<>();

    public EspServer(int port) throws IOException {
        new SecureRandom().nextBytes(secret);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        EspServer esp = new EspServer(Integer.parseInt(args[0]));
        System.out.println("ESP API stand-in at http://127.0.0.1:" + esp.port() + "/esp/");
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** What was stored for kind ("contributions" or "releases") and id, or null. */
    public synchronized Upload stored(String kind, String id) {
        return stored.get(kind + "/" + id);
    }

    /** The lines printed so far, one for each stored upload and each replace. */
    public synchronized List<String> log() {
        return new ArrayList<>(log);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        Headers in = exchange.getRequestHeaders();
        byte[] body = exchange.getRequestBody().readAllBytes();
        int status = 404;
        String answer = "";
        try {
            Matcher m;
            if ((m = PART.matcher(path)).matches() && method.equals("PUT")) {
                String key = m.group(1) + "/" + m.group(2);
                int part = Integer.parseInt(m.group(3));
                String hash = in.getFirst("X-Amz-Content-Sha256");
                String date = in.getFirst("X-Amz-Date");
                if (hash == null || date == null || !sign(key, part, hash, date).equals(in.getFirst("Authorization"))) {
                    status = 403;
                } else if (!sha256(body).equalsIgnoreCase(hash)) {
                    status = 400;
                } else {
                    parts.computeIfAbsent(key, k -> new TreeMap<>()).put(part, body);
                    partTypes.put(key, in.getFirst("Content-Type"));
                    exchange.getResponseHeaders().set("ETag", etag(body));
                    status = 200;
                }
            } else if (!authorized(in)) {
                status = 401;
            } else if ((m = AUTHORIZE.matcher(path)).matches() && method.equals("GET")) {
                Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
                String partNumber = query.getOrDefault("part_number", "");
                String hash = query.getOrDefault("encrypted_payload", "").toLowerCase();
                if (!partNumber.matches("[1-9][0-9]*") || !hash.matches("[0-9a-f]{64}")) {
                    status = 400;
                } else {
                    String key = m.group(1) + "/" + m.group(2);
                    String date = ZonedDateTime.now(ZoneOffset.UTC).format(DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss'Z'"));
                    answer = "{\"upload_url\":\"http://" + in.getFirst("Host") + "/upload/" + key + "/" + partNumber + "\","
                            + "\"headers\":{\"X-Amz-Content-Sha256\":\"" + hash + "\",\"X-Amz-Date\":\"" + date + "\","
                            + "\"Authorization\":\"" + sign(key, Integer.parseInt(partNumber), hash, date) + "\"}}";
                    status = 200;
                }
            } else if ((m = REPLACE.matcher(path)).matches() && method.equals("PUT")) {
                String key = m.group(1) + "/" + m.group(2);
                stored.remove(key);
                parts.remove(key);
                print("replaced " + key);
                status = 200;
            } else if ((m = FINALIZE.matcher(path)).matches() && method.equals("PUT")) {
                status = finish(m.group(1) + "/" + m.group(2), m.group(2), new String(body, StandardCharsets.UTF_8));
            }
        } catch (GeneralSecurityException | RuntimeException e) {
            status = 400;
        }
        byte[] out = answer.getBytes(StandardCharsets.UTF_8);
        if (!answer.isEmpty()) {
            exchange.getResponseHeaders().set("Content-Type", "application/json");
        }
        exchange.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    // Joins parts 1..n when the body names the id and their etags in order.
    private int finish(String key, String id, String json) throws GeneralSecurityException {
        Matcher idMatch = ID.matcher(json);
        Matcher etagsMatch = ETAGS.matcher(json);
        TreeMap<Integer, byte[]> uploaded = parts.get(key);
        if (!idMatch.find() || !unescape(idMatch.group(1)).equals(id) || !etagsMatch.find()
                || uploaded == null || uploaded.lastKey() != uploaded.size()) {
            return 400;
        }
        List<String> etags = new ArrayList<>();
        for (Matcher s = JSON_STRING.matcher(etagsMatch.group(1)); s.find(); ) {
            etags.add(unescape(s.group(1)));
        }
        if (etags.size() != uploaded.size()) {
            return 400;
        }
        ByteArrayOutputStream joined = new ByteArrayOutputStream();
        for (int part = 1; part <= uploaded.size(); part++) {
            if (!etags.get(part - 1).equals(etag(uploaded.get(part)))) {
                return 400;
            }
            joined.writeBytes(uploaded.get(part));
        }
        byte[] bytes = joined.toByteArray();
        stored.put(key, new Upload(bytes, partTypes.get(key)));
        parts.remove(key);
        print("stored " + key + " " + bytes.length + " bytes " + partTypes.get(key) + " sha256 "
                + sha256(bytes));
        return 200;
    }

    private static boolean authorized(Headers in) {
        String key = in.getFirst("Api-Key");
        String token = in.getFirst("Authorization");
        return key != null && !key.isEmpty() && token != null && token.matches("Token token=\\S+");
    }

    private String sign(String key, int part, String hash, String date) throws GeneralSecurityException {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(secret, "HmacSHA256"));
        String signed = key + "\n" + part + "\n" + hash.toLowerCase() + "\n" + date;
        return "ESP-HMAC-SHA256 Signature=" + HexFormat.of().formatHex(mac.doFinal(signed.getBytes(StandardCharsets.UTF_8)));
    }

    private static String sha256(byte[] bytes) throws GeneralSecurityException {
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
    }

    private static String etag(byte[] bytes) throws GeneralSecurityException {
        return "\"" + HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(bytes)) + "\"";
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> query = new HashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(pair.substring(0, eq), pair.substring(eq + 1));
            }
        }
        return query;
    }

    private static String unescape(String json) {
        return json.replaceAll("\\\\(.)", "$1");
    }

    private void print(String line) {
        System.out.println(line);
        log.add(line);
    }
}
