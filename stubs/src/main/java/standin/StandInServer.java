// Stand-in for the remote key-management/crypto service, written for local runs and tests.
// A plain JDK HTTP server on 127.0.0.1 that keeps keys in memory and does the crypto for real
// (KeyCrypto), serving the paths and JSON shapes of src/main/openapi/secure-api.yaml.
package standin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.DateTimeException;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Serves the service's HTTP paths from one process on the loopback address, handling each request
 * in turn on a single daemon worker thread. Keys live only in memory and are gone once stop is
 * called or the process ends. The bearer-token signing key and the client id and secret are drawn
 * at random on each start, so tokens and the cli.properties credentials work only for that run.
 * Password login accepts just the fixed demo user, password and tenant. PKCS#7 conversion never
 * validates certificate chains or timestamps; when either is requested, it only adds a warning.
 */
public final class StandInServer {
    static final String DEMO_USER = "demo@example.com", DEMO_PASSWORD = "demo-password",
            DEMO_TENANT = "00000000-0000-0000-0000-000000000001";
    private static final long TOKEN_TTL_SECONDS = 3600;
    private static final String KM = "/api/v3/key-management", MIG = "/api/v3/migration",
            CRYPTO = "/api/v3/crypto", STREAM = "/api/v3/crypto/stream", INTEROP = "/api/v3/interoperability";
    private static final Set<String> POLICY_FIELDS = Set.of("maxUsageLimit", "softUsageLimit", "expiresAt", "softLimitExpiration");
    private static final Set<String> KDFS = Set.of("HKDF", "KMAC", "CatKDF", "CasKDF");
    private static final Set<String> KEY_TYPES = Set.of("KEM", "KEY_WRAP", "KEY_AGREEMENT", "DIRECT", "SIGNATURE");
    private static final Set<String> POLICIES = Set.of("ALL_REQUIRED", "ANY_SUFFICIENT");
    private static final Pattern DETACHED_JWS = Pattern.compile("[A-Za-z0-9_-]+\\.\\.[A-Za-z0-9_-]+");
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final SecureRandom RANDOM = new SecureRandom();

    private final HttpServer http;
    private final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "stand-in-service");
        t.setDaemon(true);
        return t;
    });
    private final List<Route> routes = new ArrayList<>();
    private final Keys keys = new Keys();
    private final JsonArray catalog = loadCatalog();
    private final byte[] tokenKey = random(32);
    private final String clientId = UUID.randomUUID().toString();
    private final String clientSecret = Base64.getUrlEncoder().withoutPadding().encodeToString(random(32));

    private StandInServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::exchange);
        http.setExecutor(worker);   // one request at a time: the key store needs no locking

        open("POST", "/api/v3/auth/token", this::token);
        open("POST", "/api/pqc-handshake/init", r -> json(200, PqcTransport.handshake(r.json())));

        route("GET", KM + "/supported-algorithms", this::supportedAlgorithms);
        route("POST", KM + "/keys", this::generateKey);
        route("GET", KM + "/keys", this::listKeys);
        route("GET", KM + "/keys/{kid}", r -> json(200, summary(keys.get(r.p(1)))));
        route("PATCH", KM + "/keys/{kid}", this::patchKey);
        route("DELETE", KM + "/keys/{kid}", r -> { keys.remove(r.p(1)); return Reply.EMPTY; });
        route("POST", KM + "/keys/{kid}/revoke", r -> { keys.get(r.p(1)).status = "REVOKED"; return Reply.EMPTY; });
        route("POST", KM + "/keys/{kid}/archive", r -> { keys.get(r.p(1)).status = "ARCHIVED"; return Reply.EMPTY; });
        route("POST", KM + "/keys/{kid}/rotations", this::rotateKey);

        route("GET", MIG + "/keys/{kid}/export", r -> json(200, export(keys.get(r.p(1)))));
        route("POST", MIG + "/keys/import", this::importKey);
        route("POST", MIG + "/keystores/import", r -> json(200, Migration.importKeystore(r.json(), keys)));
        route("POST", MIG + "/analyze-pkcs7", r -> json(200, Migration.analyze(
                b64(req(r.json(), "pkcs7Data")), str(r.json(), "decryptionKid"), keys)));
        route("POST", MIG + "/stream/analyze-pkcs7", r -> json(200, Migration.analyze(
                r.part("file"), str(r.partJsonOrEmpty("metadata"), "decryptionKid"), keys)));
        route("POST", MIG + "/convert-pkcs7-to-jose", this::convertPkcs7);
        route("POST", MIG + "/stream/convert-pkcs7-to-jose", this::convertPkcs7Stream);

        route("POST", CRYPTO + "/encrypt", this::encrypt);
        route("POST", CRYPTO + "/decrypt", this::decrypt);
        route("POST", CRYPTO + "/sign", this::sign);
        route("POST", CRYPTO + "/verify", this::verify);
        route("POST", CRYPTO + "/reencrypt", this::reencrypt);
        route("POST", CRYPTO + "/resign", this::resign);
        route("POST", CRYPTO + "/sign-encrypt", this::signEncrypt);
        route("POST", CRYPTO + "/decrypt-verify", this::decryptVerify);

        route("POST", STREAM + "/encrypt", this::streamEncrypt);
        route("POST", STREAM + "/decrypt", this::streamDecrypt);
        route("POST", STREAM + "/reencrypt", this::streamReencrypt);
        route("POST", STREAM + "/sign", this::streamSign);
        route("POST", STREAM + "/verify", this::streamVerify);
        route("POST", STREAM + "/resign", this::streamResign);
        route("POST", INTEROP + "/encrypt", this::interopEncrypt);
        route("POST", INTEROP + "/verify", this::interopVerify);
    }

    /** Starts a server on 127.0.0.1:{@code port} (0 = any free port) and, unless null, writes {@code cliProperties}. */
    public static StandInServer start(int port, Path cliProperties) throws IOException {
        StandInServer s = new StandInServer(port);
        s.http.start();
        if (cliProperties != null) {
            s.writeCliProperties(cliProperties);
        }
        return s;
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        worker.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        int port = 8090;
        Path props = Path.of("cli.properties");
        for (int i = 0; i + 1 < args.length; i += 2) {
            switch (args[i]) {
                case "--port" -> port = Integer.parseInt(args[i + 1]);
                case "--props" -> props = Path.of(args[i + 1]);
                default -> throw new IllegalArgumentException("Unknown option " + args[i] + " (use --port N, --props FILE)");
            }
        }
        StandInServer s = start(port, props);
        System.out.println("Stand-in service on http://127.0.0.1:" + s.port() + "; credentials written to " + props.toAbsolutePath());
    }

    /* ------------------------------------------------------------------ routing and transport */

    interface Handler {
        Reply handle(Req r) throws Exception;
    }

    record Route(String method, Pattern path, boolean auth, Handler handler) { }

    record Reply(int status, String type, byte[] body, Map<String, String> headers) {
        static final Reply EMPTY = new Reply(204, null, new byte[0], Map.of());

        Reply(int status, String type, byte[] body) {
            this(status, type, body, Map.of());
        }

        Reply withPolicy(String policy) {
            return new Reply(status, type, body, Map.of("Crypto-Policy-Info", policy));
        }
    }

    private void route(String method, String path, Handler h) {
        routes.add(new Route(method, Pattern.compile(path.replace("{kid}", "([^/]+)")), true, h));
    }

    private void open(String method, String path, Handler h) {
        routes.add(new Route(method, Pattern.compile(Pattern.quote(path)), false, h));
    }

    private void exchange(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getRawPath();
        Headers in = ex.getRequestHeaders();
        String session = null;
        Reply reply;
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            if ("true".equalsIgnoreCase(in.getFirst("X-PQC-Transport"))) {
                body = PqcTransport.decryptRequest(in.getFirst("X-PQC-Session"), body);
                session = in.getFirst("X-PQC-Session");
            }
            reply = dispatch(ex.getRequestMethod(), path, ex.getRequestURI().getRawQuery(), in, body);
        } catch (HttpError e) {
            reply = problem(e.status, e.getMessage(), path);
        } catch (JsonParseException | IllegalArgumentException | IllegalStateException | DateTimeException e) {
            reply = problem(400, "Malformed request: " + e.getMessage(), path);
        } catch (Exception e) {
            e.printStackTrace();
            reply = problem(500, e.toString(), path);
        }
        if (reply.status() >= 400) {
            System.err.println("stand-in: " + ex.getRequestMethod() + " " + path + " -> " + reply.status()
                    + ": " + new String(reply.body(), StandardCharsets.UTF_8));
        }
        byte[] out = reply.body();
        try {
            if (session != null && out.length > 0) {
                out = PqcTransport.encryptResponse(session, out);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            reply = problem(500, e.toString(), path);
            out = reply.body();
        }
        Headers h = ex.getResponseHeaders();
        if (reply.type() != null) {
            h.set("Content-Type", session != null ? "application/octet-stream" : reply.type());
        }
        reply.headers().forEach(h::set);
        ex.sendResponseHeaders(reply.status(), out.length == 0 ? -1 : out.length);
        if (out.length > 0) {
            ex.getResponseBody().write(out);
        }
        ex.close();
    }

    private Reply dispatch(String method, String path, String query, Headers headers, byte[] body) throws Exception {
        boolean pathKnown = false;
        for (Route route : routes) {
            Matcher m = route.path().matcher(path);
            if (!m.matches()) {
                continue;
            }
            pathKnown = true;
            if (route.method().equals(method)) {
                if (route.auth()) {
                    checkBearer(headers.getFirst("Authorization"));
                }
                return route.handler().handle(new Req(m, form(query), body));
            }
        }
        throw pathKnown ? new HttpError(405, method + " is not allowed on " + path) : new HttpError(404, "No such endpoint: " + path);
    }

    private static Reply problem(int status, String detail, String path) {
        JsonObject p = new JsonObject();
        p.addProperty("type", "about:blank");
        p.addProperty("title", switch (status) {
            case 400 -> "Bad Request";
            case 401 -> "Unauthorized";
            case 403 -> "Forbidden";
            case 404 -> "Not Found";
            case 405 -> "Method Not Allowed";
            case 409 -> "Conflict";
            default -> "Internal Server Error";
        });
        p.addProperty("status", status);
        p.addProperty("detail", detail == null ? "" : detail);
        p.addProperty("instance", path);
        return new Reply(status, "application/problem+json", GSON.toJson(p).getBytes(StandardCharsets.UTF_8));
    }

    private static Reply json(int status, JsonElement body) {
        return new Reply(status, "application/json", GSON.toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    private static Reply text(String body) {
        return new Reply(200, "text/plain; charset=UTF-8", body.getBytes(StandardCharsets.UTF_8));
    }

    private static Reply jwet(KeyCrypto.Jwet j) {
        return new Reply(200, "multipart/mixed; boundary=" + j.boundary(), j.body());
    }

    /** One request: path groups, query (or form) parameters and the raw body, parsed on demand. */
    static final class Req {
        private final Matcher path;
        private final Map<String, List<String>> query;
        private final byte[] body;
        private JsonObject json;
        private Map<String, byte[]> parts;

        Req(Matcher path, Map<String, List<String>> query, byte[] body) {
            this.path = path;
            this.query = query;
            this.body = body;
        }

        String p(int group) {
            return URLDecoder.decode(path.group(group).replace("+", "%2B"), StandardCharsets.UTF_8);
        }

        List<String> qs(String name) {
            List<String> out = new ArrayList<>();   // repeated and comma-separated values both count
            for (String v : query.getOrDefault(name, List.of())) {
                for (String s : v.split(",")) {
                    if (!s.isBlank()) {
                        out.add(s.trim());
                    }
                }
            }
            return out;
        }

        String q(String name) {
            List<String> v = query.getOrDefault(name, List.of());
            return v.isEmpty() || v.get(0).isBlank() ? null : v.get(0);
        }

        JsonObject json() {
            if (json == null) {
                json = object(new String(body, StandardCharsets.UTF_8), "request body");
            }
            return json;
        }

        byte[] part(String name) {
            if (parts == null) {
                parts = multipart(body);
            }
            byte[] p = parts.get(name);
            if (p == null) {
                throw new HttpError(400, "Missing multipart part '" + name + "'");
            }
            return p;
        }

        String partText(String name) {
            return new String(part(name), StandardCharsets.UTF_8);
        }

        JsonObject partJsonOrEmpty(String name) {
            if (parts == null) {
                parts = multipart(body);
            }
            return parts.containsKey(name) ? object(partText(name), "part '" + name + "'") : new JsonObject();
        }
    }

    /** Parses a multipart body; the boundary is its first line (the Content-Type may be lost under PQC transport). */
    static Map<String, byte[]> multipart(byte[] body) {
        int eol = indexOf(body, "\r\n".getBytes(StandardCharsets.ISO_8859_1), 0);
        if (eol < 3 || body[0] != '-' || body[1] != '-') {
            throw new HttpError(400, "Expected a multipart/form-data body");
        }
        byte[] delimiter = ("\r\n" + new String(body, 0, eol, StandardCharsets.ISO_8859_1)).getBytes(StandardCharsets.ISO_8859_1);
        Pattern name = Pattern.compile(";\\s*name=\"([^\"]*)\"");
        Map<String, byte[]> parts = new LinkedHashMap<>();
        int pos = eol + 2;
        while (true) {
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), pos);
            int end = headerEnd < 0 ? -1 : indexOf(body, delimiter, headerEnd + 4);
            if (end < 0) {
                throw new HttpError(400, "Truncated multipart body");
            }
            Matcher m = name.matcher(new String(body, pos, headerEnd - pos, StandardCharsets.UTF_8));
            if (m.find()) {
                parts.put(m.group(1), Arrays.copyOfRange(body, headerEnd + 4, end));
            }
            pos = end + delimiter.length;
            if (pos + 1 >= body.length || (body[pos] == '-' && body[pos + 1] == '-')) {
                return parts;
            }
            pos += 2;   // CRLF after the boundary
        }
    }

    private static int indexOf(byte[] data, byte[] needle, int from) {
        outer:
        for (int i = from; i <= data.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) {
                if (data[i + j] != needle[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static Map<String, List<String>> form(String encoded) {
        Map<String, List<String>> out = new LinkedHashMap<>();
        if (encoded != null && !encoded.isEmpty()) {
            for (String pair : encoded.split("&")) {
                int eq = pair.indexOf('=');
                String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
                String v = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
                out.computeIfAbsent(k, x -> new ArrayList<>()).add(v);
            }
        }
        return out;
    }

    /* ------------------------------------------------------------------ auth */

    private Reply token(Req r) {
        Map<String, List<String>> f = form(new String(r.body, StandardCharsets.UTF_8));
        String grant = first(f, "grant_type"), subject = null;
        if ("client_credentials".equals(grant) && clientId.equals(first(f, "client_id"))
                && MessageDigest.isEqual(clientSecret.getBytes(StandardCharsets.UTF_8), bytes(first(f, "client_secret")))) {
            subject = clientId;
        } else if ("password".equals(grant) && DEMO_USER.equalsIgnoreCase(first(f, "username"))
                && DEMO_PASSWORD.equals(first(f, "password")) && DEMO_TENANT.equals(first(f, "tenant_id"))) {
            subject = DEMO_USER;
        }
        if (subject == null) {
            throw new HttpError(401, "Invalid credentials for grant_type " + grant);
        }
        long now = Instant.now().getEpochSecond();
        JsonObject claims = new JsonObject();
        claims.addProperty("sub", subject);
        claims.addProperty("iat", now);
        claims.addProperty("exp", now + TOKEN_TTL_SECONDS);
        String signingInput = b64u("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + b64u(GSON.toJson(claims).getBytes(StandardCharsets.UTF_8));
        JsonObject o = new JsonObject();
        o.addProperty("access_token", signingInput + "." + b64u(hmac(signingInput)));
        o.addProperty("token_type", "Bearer");
        o.addProperty("expires_in", TOKEN_TTL_SECONDS);
        return json(200, o);
    }

    private void checkBearer(String authorization) {
        if (authorization == null || !authorization.regionMatches(true, 0, "Bearer ", 0, 7)) {
            throw new HttpError(401, "Missing bearer token");
        }
        String[] t = authorization.substring(7).trim().split("\\.", -1);
        long exp;
        try {
            if (t.length != 3 || !MessageDigest.isEqual(hmac(t[0] + "." + t[1]), Base64.getUrlDecoder().decode(t[2]))) {
                throw new HttpError(401, "Invalid bearer token");
            }
            exp = JsonParser.parseString(new String(Base64.getUrlDecoder().decode(t[1]), StandardCharsets.UTF_8))
                    .getAsJsonObject().get("exp").getAsLong();
        } catch (IllegalArgumentException e) {
            throw new HttpError(401, "Invalid bearer token");
        }
        if (exp <= Instant.now().getEpochSecond()) {
            throw new HttpError(401, "Bearer token expired");
        }
    }

    private byte[] hmac(String data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(tokenKey, "HmacSHA256"));
            return mac.doFinal(data.getBytes(StandardCharsets.US_ASCII));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Writes the connection settings and this run's client credentials, encrypted as ExampleUtil.authenticate decrypts them. */
    private void writeCliProperties(Path file) throws IOException {
        Properties p = new Properties();
        if (Files.isRegularFile(file)) {
            try (Reader in = Files.newBufferedReader(file, StandardCharsets.ISO_8859_1)) {
                p.load(in);   // keep the caller's other settings (e.g. pqc.transport.enabled)
            }
        }
        String uuid = UUID.randomUUID().toString();
        byte[] salt = random(16);
        try {
            SecretKeyFactory f = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");
            byte[] key = f.generateSecret(new PBEKeySpec(uuid.toCharArray(), salt, 150_000, 256)).getEncoded();
            p.setProperty("openapi.scheme", "http");
            p.setProperty("openapi.host", "127.0.0.1");
            p.setProperty("openapi.port", String.valueOf(port()));
            p.setProperty("client.uuid", uuid);
            p.setProperty("client.salt", HexFormat.of().formatHex(salt));
            p.setProperty("clientIdEnc", seal(key, clientId));
            p.setProperty("clientSecretEnc", seal(key, clientSecret));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
        try (Writer out = Files.newBufferedWriter(file, StandardCharsets.ISO_8859_1)) {
            p.store(out, "Written by the local stand-in service for its run on port " + port());
        }
    }

    /** Base64(IV12 || AES-256-GCM ciphertext || tag). */
    private static String seal(byte[] key, String value) throws GeneralSecurityException {
        byte[] iv = random(12);
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
        byte[] ct = c.doFinal(value.getBytes(StandardCharsets.UTF_8));
        byte[] out = Arrays.copyOf(iv, iv.length + ct.length);
        System.arraycopy(ct, 0, out, iv.length, ct.length);
        return Base64.getEncoder().encodeToString(out);
    }

    /* ------------------------------------------------------------------ catalog and key management */

    private static JsonArray loadCatalog() {
        try (Reader in = new InputStreamReader(StandInServer.class.getResourceAsStream("/standin/algorithms.json"), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(in).getAsJsonArray();   // lenient: the file starts with comments
        } catch (IOException | NullPointerException e) {
            throw new IllegalStateException("Cannot read /standin/algorithms.json", e);
        }
    }

    private JsonObject catalogRow(String kty, String alg) {
        for (JsonElement e : catalog) {
            JsonObject a = e.getAsJsonObject();
            if (a.get("kty").getAsString().equals(kty) && a.get("alg").getAsString().equals(alg)) {
                return a;
            }
        }
        throw new HttpError(400, "Unsupported kty/alg combination: " + kty + "/" + alg);
    }

    private Reply supportedAlgorithms(Req r) {
        String category = oneOf(r.q("category"), "category", Set.of("CLASSICAL", "POST_QUANTUM", "HYBRID"));
        String status = oneOf(r.q("status"), "status", Set.of("RECOMMENDED", "LEGACY", "EXPERIMENTAL"));
        int min = r.q("minSecurityLevel") == null ? Integer.MIN_VALUE : Integer.parseInt(r.q("minSecurityLevel"));
        int max = r.q("maxSecurityLevel") == null ? Integer.MAX_VALUE : Integer.parseInt(r.q("maxSecurityLevel"));
        List<String> ops = r.qs("keyOps"), standards = r.qs("standards"), kty = r.qs("kty"), alg = r.qs("alg");
        JsonArray out = new JsonArray();
        for (JsonElement e : catalog) {
            JsonObject a = e.getAsJsonObject();
            int level = a.get("securityLevel").getAsInt();
            if ((category == null || category.equals(str(a, "category"))) && (status == null || status.equals(str(a, "status")))
                    && level >= min && level <= max && strings(a, "keyOps").containsAll(ops)
                    && strings(a, "standards").containsAll(standards)
                    && (kty.isEmpty() || kty.contains(str(a, "kty"))) && (alg.isEmpty() || alg.contains(str(a, "alg")))) {
                out.add(a);
            }
        }
        return json(200, out);
    }

    private Reply generateKey(Req r) {
        KeyRecord k = describe(r.json());
        KeyCrypto.generate(k);
        keys.put(k);
        return json(201, summary(k));
    }

    /** A new key's metadata from a KeyRequest (no key material yet). */
    private KeyRecord describe(JsonObject o) {
        KeyRecord k = new KeyRecord();
        k.kid = req(o, "kid");
        k.kty = req(o, "kty");
        k.alg = req(o, "alg");
        List<String> supported = strings(catalogRow(k.kty, k.alg), "keyOps");
        k.keyOps = keyOps(o, supported, k.alg);
        k.restricted = k.keyOps.size() < supported.size();
        k.exportable = bool(o, "exportable");
        String kdf = str(o, "kdf");
        if ("COMPOSITE_KEM_COMBINE".equals(k.kty)) {
            k.kdf = kdf == null ? "HKDF" : oneOf(kdf, "kdf", KDFS);
        } else if (kdf != null) {
            throw new HttpError(400, "kdf applies only to COMPOSITE_KEM_COMBINE keys");
        }
        applyPolicy(k, o);
        k.createdAt = now();
        return k;
    }

    /** The requested keyOps, or all {@code allowed} ones when absent or empty (generated clients send []). */
    private static List<String> keyOps(JsonObject o, List<String> allowed, String alg) {
        List<String> ops = List.copyOf(new LinkedHashSet<>(strings(o, "keyOps")));
        for (String op : ops) {
            if (!allowed.contains(op)) {
                throw new HttpError(400, "keyOps '" + op + "' is not possible for " + alg + " (allowed: " + allowed + ")");
            }
        }
        return ops.isEmpty() ? List.copyOf(allowed) : ops;
    }

    /** Applies the usage/lifetime fields present in {@code o} (JSON null removes one), all or nothing. */
    private static void applyPolicy(KeyRecord k, JsonObject o) {
        Integer max = o.has("maxUsageLimit") ? positive(o, "maxUsageLimit") : k.maxUsageLimit;
        Integer soft = o.has("softUsageLimit") ? positive(o, "softUsageLimit") : k.softUsageLimit;
        OffsetDateTime expires = o.has("expiresAt") ? date(o, "expiresAt") : k.expiresAt;
        OffsetDateTime softExpires = o.has("softLimitExpiration") ? date(o, "softLimitExpiration") : k.softLimitExpiration;
        if (soft != null && max != null && soft > max) {
            throw new HttpError(400, "softUsageLimit (" + soft + ") exceeds maxUsageLimit (" + max + ")");
        }
        if (o.has("expiresAt") && expires != null && !expires.isAfter(now())) {
            throw new HttpError(400, "expiresAt must lie in the future");
        }
        if (softExpires != null && expires != null && softExpires.isAfter(expires)) {
            throw new HttpError(400, "softLimitExpiration lies after expiresAt");
        }
        k.maxUsageLimit = max;
        k.softUsageLimit = soft;
        k.expiresAt = expires;
        k.softLimitExpiration = softExpires;
    }

    private Reply listKeys(Req r) {
        String origin = oneOf(r.q("origin"), "origin", Set.of("GENERATED", "IMPORTED"));
        String status = oneOf(r.q("status"), "status", Set.of("ACTIVE", "ROTATED", "REVOKED", "ARCHIVED"));
        String restricted = r.q("restricted"), kty = r.q("kty");
        JsonArray list = new JsonArray();
        for (KeyRecord k : keys.all()) {
            if ((origin == null || origin.equals(k.origin)) && (status == null || status.equals(k.status))
                    && (restricted == null || Boolean.parseBoolean(restricted) == k.restricted)
                    && (kty == null || kty.equals(k.kty))) {
                list.add(summary(k));
            }
        }
        JsonObject o = new JsonObject();
        o.add("keys", list);
        return json(200, o);
    }

    private Reply patchKey(Req r) {
        KeyRecord k = keys.get(r.p(1));
        JsonObject patch = r.json();
        for (String f : patch.keySet()) {
            if (!POLICY_FIELDS.contains(f)) {
                throw new HttpError(400, "Field '" + f + "' cannot be patched (allowed: " + POLICY_FIELDS + ")");
            }
        }
        applyPolicy(k, patch);
        return Reply.EMPTY;
    }

    private Reply rotateKey(Req r) {
        KeyRecord old = keys.get(r.p(1));
        if (!"ACTIVE".equals(old.status)) {
            throw new HttpError(409, "Only an ACTIVE key can be rotated; " + old.kid + " is " + old.status);
        }
        JsonObject body = r.json();
        if (!body.has("newKey") || !body.get("newKey").isJsonObject()) {
            throw new HttpError(400, "Missing newKey");
        }
        KeyRecord next = describe(body.getAsJsonObject("newKey"));
        List<String> lost = new ArrayList<>();
        for (List<String> family : List.of(List.of("encrypt", "decrypt"), List.of("sign", "verify"))) {
            boolean had = old.keyOps.stream().anyMatch(family::contains);
            if (had && next.keyOps.stream().noneMatch(family::contains)) {
                lost.add(family.get(0));
            }
        }
        if (!lost.isEmpty() && !bool(body, "acknowledgeCapabilityReduction")) {
            throw new HttpError(409, "Successor " + next.kid + " (" + next.alg + ") cannot " + String.join("/", lost)
                    + " like " + old.kid + "; set acknowledgeCapabilityReduction to rotate anyway");
        }
        KeyCrypto.generate(next);
        next.previousKid = old.kid;
        keys.put(next);
        old.nextKid = next.kid;
        old.status = "ROTATED";
        return json(201, summary(next));
    }

    private Reply importKey(Req r) {
        JsonObject o = r.json();
        String kid = req(o, "kid"), kty = req(o, "kty"), alg = req(o, "alg");
        List<String> publicOps = strings(catalogRow(kty, alg), "keyOps").stream()
                .filter(op -> op.equals("encrypt") || op.equals("verify")).toList();
        KeyRecord k;
        if (kty.startsWith("COMPOSITE_")) {
            k = new KeyRecord();
            k.components = importComponents(o, alg);
        } else {
            k = KeyCrypto.fromPublic(kty, alg, req(o, "publicKey"));
        }
        k.kid = kid;
        k.kty = kty;
        k.alg = alg;
        k.origin = "IMPORTED";
        k.keyOps = keyOps(o, publicOps, alg + " public key");
        k.restricted = k.keyOps.size() < publicOps.size();
        k.exportable = bool(o, "exportable");
        String kdf = str(o, "kdf");
        k.kdf = "COMPOSITE_KEM_COMBINE".equals(kty) ? (kdf == null ? "HKDF" : oneOf(kdf, "kdf", KDFS)) : null;
        k.type = oneOf(str(o, "type"), "type", KEY_TYPES);
        k.verificationPolicy = oneOf(str(o, "verificationPolicy"), "verificationPolicy", POLICIES);
        applyPolicy(k, o);
        k.createdAt = now();
        keys.put(k);
        return json(201, export(k));
    }

    /** Composite public keys arrive as components; returns them as [classical, pqc]. */
    private static List<KeyRecord> importComponents(JsonObject o, String alg) {
        String[] pair = alg.split("\\+");
        JsonArray comps = o.has("components") && o.get("components").isJsonArray() ? o.getAsJsonArray("components") : new JsonArray();
        KeyRecord[] out = new KeyRecord[2];
        for (JsonElement e : comps) {
            JsonObject c = e.getAsJsonObject();
            String algorithm = req(c, "algorithm"), role = req(c, "role");
            String family = oneOf(str(c, "family") != null ? str(c, "family") : role.equals("classical") ? "CLASSICAL"
                    : role.equals("pqc") ? "POST_QUANTUM" : null, "family", Set.of("CLASSICAL", "POST_QUANTUM"));
            if (family == null) {
                throw new HttpError(400, "Component " + algorithm + " needs family CLASSICAL or POST_QUANTUM (or role classical/pqc)");
            }
            int i = family.equals("CLASSICAL") ? 0 : 1;
            if (out[i] != null || !algorithm.equals(pair[i])) {
                throw new HttpError(400, alg + " needs exactly one " + family + " component with algorithm " + pair[i]);
            }
            out[i] = KeyCrypto.fromPublic(componentKty(algorithm), algorithm, req(c, "publicKey"));
            out[i].alg = algorithm;
            out[i].family = family;
            out[i].role = role;
        }
        if (out[0] == null || out[1] == null) {
            throw new HttpError(400, alg + " needs a CLASSICAL " + pair[0] + " and a POST_QUANTUM " + pair[1] + " component");
        }
        return List.of(out);
    }

    private static String componentKty(String algorithm) {
        return algorithm.startsWith("ML-KEM") ? "ML-KEM" : algorithm.startsWith("ML-DSA") ? "ML-DSA" : "OKP";
    }

    private static JsonObject summary(KeyRecord k) {
        JsonObject o = new JsonObject();
        o.addProperty("kid", k.kid);
        o.addProperty("kty", k.kty);
        o.addProperty("alg", k.alg);
        o.addProperty("kdf", k.kdf);
        o.add("keyOps", GSON.toJsonTree(k.keyOps));
        o.addProperty("exportable", k.exportable);
        o.addProperty("restricted", k.restricted);
        o.addProperty("origin", k.origin);
        o.addProperty("status", k.status);
        o.addProperty("usageCount", k.usageCount);
        o.addProperty("softUsageLimit", k.softUsageLimit);
        o.addProperty("maxUsageLimit", k.maxUsageLimit);
        o.addProperty("createdAt", iso(k.createdAt));
        o.addProperty("expiresAt", iso(k.expiresAt));
        o.addProperty("softLimitExpiration", iso(k.softLimitExpiration));
        o.addProperty("lastUsedAt", iso(k.lastUsedAt));
        o.addProperty("nextKid", k.nextKid);
        o.addProperty("previousKid", k.previousKid);
        return o;
    }

    /** Public metadata only, so it is served for every key, whatever its status or exportable flag. */
    private static JsonObject export(KeyRecord k) {
        JsonObject o = summary(k);
        o.addProperty("publicKey", KeyCrypto.publicKeyB64(k));
        o.addProperty("type", k.type);
        o.addProperty("verificationPolicy", k.verificationPolicy);
        if (k.components != null) {
            JsonArray comps = new JsonArray();
            for (KeyRecord c : k.components) {
                JsonObject j = new JsonObject();
                j.addProperty("role", c.role);
                j.addProperty("algorithm", c.alg);
                j.addProperty("family", c.family);
                j.addProperty("publicKey", KeyCrypto.publicKeyB64(c));
                comps.add(j);
            }
            o.add("components", comps);
        }
        return o;
    }

    /* ------------------------------------------------------------------ migration */

    private Reply convertPkcs7(Req r) {
        JsonObject o = r.json();
        byte[] der = b64(req(o, "pkcs7Data"));
        String target = str(o, "targetFormat") == null ? "AUTO" : str(o, "targetFormat");
        String serialization = str(o, "serialization") == null ? "AUTO" : str(o, "serialization");
        String jose = Migration.convert(der, str(o, "decryptionKid"), target, serialization, keys).trim();
        String structure = Migration.analyze(der, null, keys).getAsJsonObject("detectedFormat").get("structure").getAsString();
        JsonObject out = new JsonObject();
        out.addProperty("joseOutput", jose);
        out.addProperty("detectedFormat", structure);
        out.addProperty("targetFormat", !target.equals("AUTO") ? target   // AUTO as Migration.convert resolves it
                : switch (structure) {
                    case "SIGNED_DATA" -> "JWS";
                    case "ENVELOPED_DATA" -> "JWE";
                    default -> "JWE_JWS_NESTED";
                });
        out.addProperty("serialization", !serialization.equals("AUTO") ? serialization : jose.startsWith("{") ? "JSON" : "COMPACT");
        JsonArray warnings = new JsonArray();
        if (bool(o, "validateCertificates")) {
            warnings.add("Certificate chains were not validated (no trust store is configured)");
        }
        if (bool(o, "validateTimestamp")) {
            warnings.add("Timestamps were not validated (no TSA trust anchors are configured)");
        }
        out.add("warnings", warnings);
        return json(200, out);
    }

    private Reply convertPkcs7Stream(Req r) {
        JsonObject m = r.partJsonOrEmpty("metadata");
        String target = req(m, "targetFormat"), serialization = req(m, "serialization");
        return text(Migration.convert(r.part("file"), str(m, "decryptionKid"), target, serialization, keys));
    }

    /* ------------------------------------------------------------------ compact crypto */

    /** One key use: the kid asked for, the key that served it, and the operation. */
    record Use(String requested, KeyRecord key, String op) {
        /** KeyCrypto.joseAlg names the encryption alg for dual-use RSA/EC keys, so ask with this op's family alone. */
        String algorithm() {
            KeyRecord view = new KeyRecord();
            view.kid = key.kid;
            view.kty = key.kty;
            view.alg = key.alg;
            view.keyOps = op.equals("encrypt") || op.equals("decrypt") ? List.of("encrypt", "decrypt") : List.of("sign", "verify");
            return KeyCrypto.joseAlg(view);
        }
    }

    private Use use(String kid, String op) {
        return new Use(kid, keys.use(kid, op), op);
    }

    private Reply encrypt(Req r) {
        Use u = use(req(r.json(), "kid"), "encrypt");
        JsonObject o = new JsonObject();
        o.addProperty("jweToken", KeyCrypto.encryptCompact(u.key(), b64(req(r.json(), "data"))));
        return single(o, u);
    }

    private Reply decrypt(Req r) {
        String jwe = req(r.json(), "jweToken");
        Use u = use(kidOf(jwe), "decrypt");
        JsonObject o = new JsonObject();
        o.addProperty("decryptedData", Base64.getEncoder().encodeToString(KeyCrypto.decryptCompact(u.key(), jwe)));
        return single(o, u);
    }

    private Reply sign(Req r) {
        Use u = use(req(r.json(), "kid"), "sign");
        JsonObject o = new JsonObject();
        o.addProperty("jwsToken", KeyCrypto.signCompact(u.key(), b64(req(r.json(), "data"))));
        return single(o, u);
    }

    private Reply verify(Req r) {
        String jws = req(r.json(), "jws");
        Use u = use(kidOf(jws), "verify");
        JsonObject o = new JsonObject();
        o.addProperty("valid", KeyCrypto.verifyCompact(u.key(), jws));
        return single(o, u);
    }

    private Reply reencrypt(Req r) {
        String jwe = req(r.json(), "jweToken");
        Use from = use(kidOf(jwe), "decrypt");
        byte[] plain = KeyCrypto.decryptCompact(from.key(), jwe);
        Use to = use(req(r.json(), "newKid"), "encrypt");
        JsonObject o = new JsonObject();
        o.addProperty("jweToken", KeyCrypto.encryptCompact(to.key(), plain));
        return dual(o, from, to);
    }

    private Reply resign(Req r) {
        String jws = req(r.json(), "jwsToken");
        Use from = use(kidOf(jws), "verify");
        if (!KeyCrypto.verifyCompact(from.key(), jws)) {
            throw new HttpError(400, "The JWS does not verify under " + from.requested() + "; refusing to re-sign it");
        }
        Use to = use(req(r.json(), "newKid"), "sign");
        JsonObject o = new JsonObject();
        o.addProperty("jwsToken", KeyCrypto.signCompact(to.key(), KeyCrypto.payloadOf(jws)));
        return dual(o, from, to);
    }

    private Reply signEncrypt(Req r) {
        JsonObject in = r.json();
        byte[] data = b64(req(in, "data"));
        Use signer = use(req(in, "signKid"), "sign");
        String jws = KeyCrypto.signCompact(signer.key(), data);
        Use recipient = use(req(in, "encryptKid"), "encrypt");
        JsonObject o = new JsonObject();
        o.addProperty("jweToken", KeyCrypto.encryptCompact(recipient.key(), jws.getBytes(StandardCharsets.US_ASCII)));
        describeUse(o, signer, "signKeyRequested", "actualSignKeyUsed", "signAlgorithmUsed", "signWarnings");
        describeUse(o, recipient, "encryptionKeyRequested", "actualEncryptionKeyUsed", "encryptionAlgorithmUsed", "encryptionWarnings");
        return json(200, o);
    }

    private Reply decryptVerify(Req r) {
        String jwe = req(r.json(), "jweToken");
        Use decryptor = use(kidOf(jwe), "decrypt");
        String jws = new String(KeyCrypto.decryptCompact(decryptor.key(), jwe), StandardCharsets.US_ASCII).trim();
        Use verifier = use(kidOf(jws), "verify");
        if (!KeyCrypto.verifyCompact(verifier.key(), jws)) {
            throw new HttpError(400, "The inner signature does not verify under " + verifier.requested());
        }
        JsonObject o = new JsonObject();
        o.addProperty("data", Base64.getEncoder().encodeToString(KeyCrypto.payloadOf(jws)));
        describeUse(o, decryptor, "decryptKeyRequested", "actualDecryptKeyUsed", "decryptAlgorithmUsed", "decryptWarnings");
        describeUse(o, verifier, "verifyKeyRequested", "actualVerifyKeyUsed", "verifyAlgorithmUsed", "verifyWarnings");
        return json(200, o);
    }

    private static String kidOf(String token) {
        String kid = KeyCrypto.kidOf(token);
        if (kid == null) {
            throw new HttpError(400, "The token's protected header names no kid");
        }
        return kid;
    }

    private void describeUse(JsonObject o, Use u, String requested, String used, String algorithm, String warnings) {
        o.addProperty(requested, u.requested());
        o.addProperty(used, u.key().kid);
        o.addProperty(algorithm, u.algorithm());
        o.add(warnings, GSON.toJsonTree(keys.warnings(u.key())));
    }

    /** A single-key JSON response: keyRequested, actualKeyUsed, algorithmUsed, warnings, and the policy header. */
    private Reply single(JsonObject o, Use u) {
        describeUse(o, u, "keyRequested", "actualKeyUsed", "algorithmUsed", "warnings");
        return json(200, o).withPolicy(policy(u, null));
    }

    /** A re-encrypt/re-sign JSON response: old* = source key, new* = target key. */
    private Reply dual(JsonObject o, Use from, Use to) {
        o.addProperty("oldKeyRequested", from.requested());
        o.addProperty("oldKeyUsed", from.key().kid);
        o.addProperty("oldKeyAlgorithmUsed", from.algorithm());
        o.addProperty("newKeyRequested", to.requested());
        o.addProperty("newKeyUsed", to.key().kid);
        o.addProperty("newKeyAlgorithmUsed", to.algorithm());
        List<String> warnings = new ArrayList<>(keys.warnings(from.key()));
        warnings.addAll(keys.warnings(to.key()));
        o.add("warnings", GSON.toJsonTree(warnings));
        o.addProperty("migrationMode", migration(from, to));
        return json(200, o).withPolicy(policy(from, to));
    }

    /** Re-encrypting or re-signing under another algorithm counts as a migration. */
    private static boolean migration(Use from, Use to) {
        return !from.key().alg.equals(to.key().alg);
    }

    /** The Crypto-Policy-Info header: base64url JSON; current_* = the (source) key, new_* = the target key. */
    private String policy(Use current, Use next) {
        JsonObject p = new JsonObject();
        p.addProperty("current_key_requested", current.requested());
        p.addProperty("current_key_used", current.key().kid);
        p.addProperty("current_key_algorithm", current.algorithm());
        p.addProperty("current_key_exp_warn_days", Math.max(0, keys.expiryDays(current.key())));
        p.addProperty("current_key_usage_warn", Math.max(0, keys.invocationsLeft(current.key())));
        if (next != null) {
            p.addProperty("new_key_requested", next.requested());
            p.addProperty("new_key_used", next.key().kid);
            p.addProperty("new_key_algorithm", next.algorithm());
            p.addProperty("new_key_exp_warn_days", Math.max(0, keys.expiryDays(next.key())));
            p.addProperty("new_key_usage_warn", Math.max(0, keys.invocationsLeft(next.key())));
        }
        p.addProperty("migration_mode", next != null && migration(current, next));
        return b64u(GSON.toJson(p).getBytes(StandardCharsets.UTF_8));
    }

    /* ------------------------------------------------------------------ streaming and interoperability */

    private Reply streamEncrypt(Req r) {
        Use u = use(req(r.partJsonOrEmpty("metadata"), "kid"), "encrypt");
        return jwet(KeyCrypto.encryptJwet(u.key(), r.part("file"))).withPolicy(policy(u, null));
    }

    private Reply streamDecrypt(Req r) {
        String header = r.partText("header");
        Use u = use(sourceKid(r.q("sourceKidOverride"), header), "decrypt");
        byte[] plain = KeyCrypto.decryptJwet(u.key(), header, r.part("file"));
        return new Reply(200, "application/octet-stream", plain).withPolicy(policy(u, null));
    }

    private Reply streamReencrypt(Req r) {
        String newKid = r.q("newKid");
        if (newKid == null) {
            throw new HttpError(400, "Missing query parameter newKid");
        }
        String header = r.partText("header");
        Use from = use(sourceKid(r.q("sourceKidOverride"), header), "decrypt");
        byte[] plain = KeyCrypto.decryptJwet(from.key(), header, r.part("file"));
        Use to = use(newKid, "encrypt");
        return jwet(KeyCrypto.encryptJwet(to.key(), plain)).withPolicy(policy(from, to));
    }

    private static String sourceKid(String override, String jwetHeader) {
        String kid = override != null ? override : KeyCrypto.kidOfJwetHeader(jwetHeader);
        if (kid == null) {
            throw new HttpError(400, "The JWET header names no server key; pass sourceKidOverride");
        }
        return kid;
    }

    private Reply streamSign(Req r) {
        Use u = use(req(r.partJsonOrEmpty("metadata"), "kid"), "sign");
        return text(KeyCrypto.signDetached(u.key(), r.part("file"))).withPolicy(policy(u, null));
    }

    private Reply streamVerify(Req r) {
        String jws = req(r.partJsonOrEmpty("metadata"), "detachedJws").trim();
        Use u = use(kidOf(jws), "verify");
        JsonObject o = new JsonObject();
        o.addProperty("valid", KeyCrypto.verifyDetached(u.key(), jws, r.part("file")));
        return single(o, u);
    }

    private Reply streamResign(Req r) {
        JsonObject m = r.partJsonOrEmpty("metadata");
        String oldJws = req(m, "oldJws").trim();
        byte[] data = r.part("file");
        Use from = use(str(m, "sourceKidOverride") != null ? str(m, "sourceKidOverride") : kidOf(oldJws), "verify");
        if (!KeyCrypto.verifyDetached(from.key(), oldJws, data)) {
            throw new HttpError(400, "The old signature does not verify under " + from.requested() + "; refusing to re-sign");
        }
        Use to = use(req(m, "newKid"), "sign");
        return text(KeyCrypto.signDetached(to.key(), data)).withPolicy(policy(from, to));
    }

    /** Encrypts to a caller-supplied public key; the JWET header carries no kid. */
    private Reply interopEncrypt(Req r) {
        Use u = externalKey(r.partJsonOrEmpty("metadata"), "encrypt");
        return jwet(KeyCrypto.encryptJwet(u.key(), r.part("file"))).withPolicy(policy(u, null));
    }

    /** Verifies a detached JWS text (as stream/sign writes it) or a raw JCA signature with a caller-supplied public key. */
    private Reply interopVerify(Req r) {
        JsonObject m = r.partJsonOrEmpty("metadata");
        Use u = externalKey(m, "verify");
        byte[] signature = b64(req(m, "signatureBase64")), data = r.part("file");
        String text = new String(signature, StandardCharsets.ISO_8859_1).trim();
        JsonObject o = new JsonObject();
        o.addProperty("valid", DETACHED_JWS.matcher(text).matches()
                ? KeyCrypto.verifyDetached(u.key(), text, data) : KeyCrypto.verifyRaw(u.key(), signature, data));
        o.addProperty("algorithmUsed", u.algorithm());
        o.add("warnings", new JsonArray());
        return json(200, o);
    }

    private Use externalKey(JsonObject m, String op) {
        String kty = req(m, "kty"), alg = req(m, "alg");
        if (!strings(catalogRow(kty, alg), "keyOps").contains(op)) {
            throw new HttpError(400, alg + " keys cannot " + op);
        }
        return new Use(null, KeyCrypto.fromPublic(kty, alg, req(m, "publicKey")), op);
    }

    /* ------------------------------------------------------------------ small helpers */

    private static JsonObject object(String text, String what) {
        JsonElement e = JsonParser.parseString(text);
        if (!e.isJsonObject()) {
            throw new HttpError(400, "Expected a JSON object in the " + what);
        }
        return e.getAsJsonObject();
    }

    static String str(JsonObject o, String name) {
        JsonElement e = o.get(name);
        if (e == null || e.isJsonNull()) {
            return null;
        }
        if (!e.isJsonPrimitive()) {
            throw new HttpError(400, "Field '" + name + "' must be a string");
        }
        return e.getAsString();
    }

    static String req(JsonObject o, String name) {
        String s = str(o, name);
        if (s == null || s.isBlank()) {
            throw new HttpError(400, "Missing required field '" + name + "'");
        }
        return s;
    }

    private static boolean bool(JsonObject o, String name) {
        JsonElement e = o.get(name);
        return e != null && !e.isJsonNull() && e.getAsBoolean();
    }

    private static List<String> strings(JsonObject o, String name) {
        JsonElement e = o.get(name);
        if (e == null || e.isJsonNull()) {
            return List.of();
        }
        if (!e.isJsonArray()) {
            throw new HttpError(400, "Field '" + name + "' must be an array of strings");
        }
        List<String> out = new ArrayList<>();
        e.getAsJsonArray().forEach(x -> out.add(x.getAsString()));
        return out;
    }

    private static Integer positive(JsonObject o, String name) {
        JsonElement e = o.get(name);
        if (e.isJsonNull()) {
            return null;
        }
        int v = e.getAsInt();
        if (v < 1) {
            throw new HttpError(400, "Field '" + name + "' must be a positive integer");
        }
        return v;
    }

    private static OffsetDateTime date(JsonObject o, String name) {
        String s = str(o, name);
        return s == null ? null : OffsetDateTime.parse(s).withOffsetSameInstant(ZoneOffset.UTC);
    }

    private static String oneOf(String value, String name, Set<String> allowed) {
        if (value != null && !allowed.contains(value)) {
            throw new HttpError(400, "Invalid " + name + " '" + value + "' (allowed: " + allowed + ")");
        }
        return value;
    }

    private static String first(Map<String, List<String>> form, String name) {
        List<String> v = form.get(name);
        return v == null || v.isEmpty() ? null : v.get(0);
    }

    private static OffsetDateTime now() {
        return OffsetDateTime.now(ZoneOffset.UTC).truncatedTo(ChronoUnit.SECONDS);
    }

    private static String iso(OffsetDateTime t) {
        return t == null ? null : DateTimeFormatter.ISO_OFFSET_DATE_TIME.format(t);
    }

    private static byte[] b64(String s) {
        return Base64.getDecoder().decode(s);
    }

    private static String b64u(byte[] b) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    private static byte[] bytes(String s) {
        return s == null ? new byte[0] : s.getBytes(StandardCharsets.UTF_8);
    }

    private static byte[] random(int n) {
        byte[] b = new byte[n];
        RANDOM.nextBytes(b);
        return b;
    }
}
