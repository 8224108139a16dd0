package co.alvovio.ankasecure.openapi.client;

import co.alvovio.ankasecure.openapi.client.override.AnalyzePkcs7StreamerRequest;
import co.alvovio.ankasecure.openapi.client.override.ConvertPkcs7StreamerRequest;
import co.alvovio.ankasecure.openapi.client.override.DecryptStreamerRequest;
import co.alvovio.ankasecure.openapi.client.override.EncryptStreamerRequest;
import co.alvovio.ankasecure.openapi.client.override.EncryptUtilityStreamerRequest;
import co.alvovio.ankasecure.openapi.client.override.ReencryptStreamerRequest;
import co.alvovio.ankasecure.openapi.client.override.ResignStreamerRequest;
import co.alvovio.ankasecure.openapi.client.override.SignStreamerRequest;
import co.alvovio.ankasecure.openapi.client.override.VerifySignatureUtilityStreamerRequest;
import co.alvovio.ankasecure.openapi.client.override.VerifyStreamerRequest;
import co.alvovio.ankasecure.sdk.client.ApiClientFactory;
import co.alvovio.ankasecure.sdk.internal.util.WarningParser;
import co.alvovio.ankasecure.sdk.meta.HeaderMetaParser;
import co.alvovio.ankasecure.sdk.model.VerifySignatureResult;
import co.alvovio.ankasecure.sdk.transport.PqcSessionManager;
import co.alvovio.ankasecure.sdk.transport.PqcTransportConfig;
import co.alvovio.ankasecure.sdk.transport.PqcTransportInterceptor;
import co.alvovio.ankasecure.sdk.util.CryptoRandomProvider;
import co.alvovio.secure.client.api.AlgorithmCatalogApi;
import co.alvovio.secure.client.api.InteroperabilityApi;
import co.alvovio.secure.client.api.KeyCreationApi;
import co.alvovio.secure.client.api.KeyLifecycleApi;
import co.alvovio.secure.client.api.KeyMetadataApi;
import co.alvovio.secure.client.api.KeyQueryApi;
import co.alvovio.secure.client.api.MigrationApi;
import co.alvovio.secure.client.api.SecureApi;
import co.alvovio.secure.client.api.SecureStreamingApi;
import co.alvovio.secure.client.api.TokenManagementApi;
import co.alvovio.secure.client.invoker.ApiCallback;
import co.alvovio.secure.client.invoker.ApiClient;
import co.alvovio.secure.client.invoker.ApiException;
import co.alvovio.secure.client.invoker.JSON;
import co.alvovio.secure.client.invoker.auth.HttpBearerAuth;
import co.alvovio.secure.client.model.CryptoUtilityApi;
import co.alvovio.secure.client.model.DecryptJweRequest;
import co.alvovio.secure.client.model.DecryptResponse;
import co.alvovio.secure.client.model.DecryptVerifyRequest;
import co.alvovio.secure.client.model.DecryptVerifyResponse;
import co.alvovio.secure.client.model.EncryptJweResponse;
import co.alvovio.secure.client.model.EncryptRequest;
import co.alvovio.secure.client.model.EncryptStreamRequest;
import co.alvovio.secure.client.model.KeyExportResponse;
import co.alvovio.secure.client.model.KeyImportRequest;
import co.alvovio.secure.client.model.KeyRequest;
import co.alvovio.secure.client.model.KeySummaryResponse;
import co.alvovio.secure.client.model.KeystoreImportRequest;
import co.alvovio.secure.client.model.KeystoreImportResponse;
import co.alvovio.secure.client.model.ListKeysResponse;
import co.alvovio.secure.client.model.Pkcs7AnalysisRequest;
import co.alvovio.secure.client.model.Pkcs7AnalysisResponse;
import co.alvovio.secure.client.model.Pkcs7AnalysisStreamRequest;
import co.alvovio.secure.client.model.Pkcs7ConversionRequest;
import co.alvovio.secure.client.model.Pkcs7ConversionResponse;
import co.alvovio.secure.client.model.Pkcs7ConversionStreamRequest;
import co.alvovio.secure.client.model.ReencryptJweRequest;
import co.alvovio.secure.client.model.ReencryptJweResponse;
import co.alvovio.secure.client.model.ResignDetachedJwsStreamRequest;
import co.alvovio.secure.client.model.ResignJwsRequest;
import co.alvovio.secure.client.model.ResignJwsResponse;
import co.alvovio.secure.client.model.RotationRequest;
import co.alvovio.secure.client.model.SignEncryptRequest;
import co.alvovio.secure.client.model.SignEncryptResponse;
import co.alvovio.secure.client.model.SignJwsResponse;
import co.alvovio.secure.client.model.SignRequest;
import co.alvovio.secure.client.model.SignStreamRequest;
import co.alvovio.secure.client.model.SignatureUtilityApi;
import co.alvovio.secure.client.model.SupportedAlgorithm;
import co.alvovio.secure.client.model.TokenResponse;
import co.alvovio.secure.client.model.VerifyDetachedJwsStreamRequest;
import co.alvovio.secure.client.model.VerifyJwsRequest;
import co.alvovio.secure.client.model.VerifySignatureResponse;
import co.alvovio.secure.client.pqc.api.PqcHandshakeApi;
import co.alvovio.secure.client.pqc.model.PqcHandshakeRequest;
import co.alvovio.secure.client.pqc.model.PqcHandshakeResponse;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import okhttp3.Call;
import okhttp3.Credentials;
import okhttp3.Headers;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.logging.HttpLoggingInterceptor;

import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * High-level client wrapping the generated ANKASecure Application REST API.
 *
 * <p>Main responsibilities:
 * <ul>
 *   <li>Read <code>cliProperties</code> to build an OkHttp-based <code>ApiClient</code>.</li>
 *   <li>Expose methods like <code>authenticateApplication(...)</code>, <code>encrypt(...)</code>, etc.</li>
 *   <li>Optionally provide forced streaming variants using <code>OkHttpClient.newCall(...)</code>.</li>
 * </ul>
 */
public final class AnkaSecureOpenApiClient {

    private static final Logger userLogger = LoggerFactory.getLogger("co.alvovio.cli.user");
    private static final Logger devLogger  = LoggerFactory.getLogger("co.alvovio.cli.dev");

    // Validation constants
    private static final int MAX_EMAIL_LENGTH = 256;
    private static final int MAX_PASSWORD_LENGTH = 256;
    private static final int MAX_CLIENT_ID_LENGTH = 256;
    private static final int MAX_CLIENT_SECRET_LENGTH = 512;
    private static final int MAX_TENANT_ID_LENGTH = 128;
    private static final int MIN_PASSWORD_LENGTH = 1;
    private static final Pattern EMAIL_PATTERN = Pattern.compile("^[a-zA-Z0-9._%+-]+@[a-zA-Z0-9.-]+\\.[a-zA-Z]{2,}$");
    private static final Pattern TENANT_ID_PATTERN = Pattern.compile("^[a-zA-Z0-9_-]+$");

    private final ResourceBundle messages;
    private final Properties cliProperties;
    private final ApiClient apiClient;
    private final co.alvovio.secure.client.pqc.invoker.ApiClient pqcApiClient; // PQC handshake client
    private final boolean suppressInsecureWarning;

    // ApiClients for different endpoints
    private final TokenManagementApi tokenManagementApi;
    private final AlgorithmCatalogApi algorithmCatalogApi;
    private final KeyQueryApi keyQueryApi;
    private final KeyMetadataApi keyMetadataApi;
    private final KeyCreationApi keyCreationApi;
    private final KeyLifecycleApi keyLifecycleApi;
    private final SecureApi secureApi;
    private final SecureStreamingApi streamingApi;
    private final MigrationApi migrationApi;
    private final InteroperabilityApi interoperabilityApi;
    private final PqcHandshakeApi pqcHandshakeApi;

    // PQC (Post-Quantum Cryptography) transport support
    private PqcSessionManager pqcSessionManager;
    
    // UI and performance flags
    private boolean progressBarEnabled;
    private boolean timingMetricsEnabled;

    public Properties getCliProperties() {
        return cliProperties;
    }

    /**
     * Constructor: builds an internal <code>ApiClient</code> override the default base path,
     * read optional proxy config, insecureSkipTlsVerify, connection timeouts, plus streaming progress bar
     * & timing metrics flags.
     *
     * @param messages      resource bundle for user-facing messages
     * @param cliProperties loaded from cli.properties
     */
    public AnkaSecureOpenApiClient(ResourceBundle messages, Properties cliProperties) {
        this(messages, cliProperties, false);
    }
    
    /**
     * Constructor with suppressInsecureWarning flag.
     *
     * @param messages                     resource bundle for user-facing messages
     * @param cliProperties                loaded from cli.properties
     * @param suppressInsecureWarning      whether to suppress the insecure TLS warning
     */
    public AnkaSecureOpenApiClient(ResourceBundle messages, Properties cliProperties, boolean suppressInsecureWarning) {
        this.messages = messages;
        this.cliProperties = cliProperties;
        this.suppressInsecureWarning = suppressInsecureWarning;

        this.apiClient = new ApiClient();
        this.apiClient.setUserAgent("ANKASecure CLI 3.0.0");
        
        // Initialize PQC API client
        this.pqcApiClient = new co.alvovio.secure.client.pqc.invoker.ApiClient();
        this.pqcApiClient.setUserAgent("ANKASecure CLI 3.0.0");

        applyServerVariables();
        configureHttpClient();

        // Initialize ApiClients for different endpoints
        this.tokenManagementApi = new TokenManagementApi(this.apiClient);
        this.algorithmCatalogApi = new AlgorithmCatalogApi(this.apiClient);
        this.keyQueryApi = new KeyQueryApi(this.apiClient);
        this.keyMetadataApi = new KeyMetadataApi(this.apiClient);
        this.keyCreationApi = new KeyCreationApi(this.apiClient);
        this.keyLifecycleApi = new KeyLifecycleApi(this.apiClient);
        this.secureApi = new SecureApi(this.apiClient);
        
        // Streaming operations share the ApiClient configured by configureHttpClient()
        this.streamingApi = new SecureStreamingApi(this.apiClient);
        
        this.migrationApi = new MigrationApi(this.apiClient);
        this.interoperabilityApi = new InteroperabilityApi(this.apiClient);
        this.pqcHandshakeApi = new PqcHandshakeApi(this.pqcApiClient);
    }

    /**
     * Alternate constructor allowing a manually injected bearer token.
     *
     * @param messages         resource bundle for user-facing messages
     * @param cliProperties    loaded from cli.properties
     * @param manualAccessToken the user/client token
     */
    public AnkaSecureOpenApiClient(ResourceBundle messages, Properties cliProperties,
                                   String manualAccessToken) {
        this(messages, cliProperties, manualAccessToken, false);
    }
    
    /**
     * Alternate constructor allowing a manually injected bearer token with suppressInsecureWarning flag
     *
     * @param messages                     resource bundle for user-facing messages
     * @param cliProperties                loaded from cli.properties
     * @param manualAccessToken            the user/client token
     * @param suppressInsecureWarning      whether to suppress the insecure TLS warning
     */
    public AnkaSecureOpenApiClient(ResourceBundle messages, Properties cliProperties,
                                   String manualAccessToken, boolean suppressInsecureWarning) {
        this.messages = messages;
        this.cliProperties = cliProperties;
        this.suppressInsecureWarning = suppressInsecureWarning;

        this.apiClient = new ApiClient();
        this.apiClient.setUserAgent("ANKASecure CLI 3.0.0");
        
        // Initialize PQC API client
        this.pqcApiClient = new co.alvovio.secure.client.pqc.invoker.ApiClient();
        this.pqcApiClient.setUserAgent("ANKASecure CLI 3.0.0");

        applyServerVariables();
        configureHttpClient();
        applyBearerToken(manualAccessToken);

        // Initialize ApiClients for different endpoints
        this.tokenManagementApi = new TokenManagementApi(this.apiClient);
        this.algorithmCatalogApi = new AlgorithmCatalogApi(this.apiClient);
        this.keyQueryApi = new KeyQueryApi(this.apiClient);
        this.keyMetadataApi = new KeyMetadataApi(this.apiClient);
        this.keyCreationApi = new KeyCreationApi(this.apiClient);
        this.keyLifecycleApi = new KeyLifecycleApi(this.apiClient);
        this.secureApi = new SecureApi(this.apiClient);
        
        // Streaming operations share the ApiClient configured by configureHttpClient()
        this.streamingApi = new SecureStreamingApi(this.apiClient);
        this.migrationApi = new MigrationApi(this.apiClient);
        this.interoperabilityApi = new InteroperabilityApi(this.apiClient);
        this.pqcHandshakeApi = new PqcHandshakeApi(this.pqcApiClient);

        devLogger.info("AnkaSecureOpenApiClient initialized with manually injected token.");
    }

    // ------------------------------------------------------------------------
    //  CONFIG: Apply server scheme/host/port => generated ApiClient
    // ------------------------------------------------------------------------
    private void applyServerVariables() {
        String scheme = cliProperties.getProperty("openapi.scheme");
        String host   = cliProperties.getProperty("openapi.host");
        String port   = cliProperties.getProperty("openapi.port");

        if (isNullOrBlank(scheme) || isNullOrBlank(host) || isNullOrBlank(port)) {
            devLogger.info("No valid scheme/host/port found or incomplete. Using defaults from codegen.");
            return;
        }

        apiClient.setServerIndex(0);

        Map<String, String> serverVars = new HashMap<>();
        serverVars.put("scheme", scheme);
        serverVars.put("host",   host);
        serverVars.put("port",   port);
        apiClient.setServerVariables(serverVars);

        // Override the base path
        apiClient.setBasePath(host);
        
        // Apply the same server configuration to PQC client
        pqcApiClient.setServerIndex(0);
        pqcApiClient.setServerVariables(new HashMap<>(serverVars));
        pqcApiClient.setBasePath(host);

        userLogger.debug("Server variables => scheme={}, host={}, port={}", scheme, host, port);
        devLogger.info("Server variables => scheme={}, host={}, port={}", scheme, host, port);
    }

    // ------------------------------------------------------------------------
    //  CONFIG: Build the internal OkHttpClient with streaming/timing flags
    // ------------------------------------------------------------------------
    private void configureHttpClient() {
        int connectTimeoutMs = parseIntOrDefault(
                cliProperties.getProperty("openapi.connectTimeoutMs"), 10_000);
        int readTimeoutMs = parseIntOrDefault(
                cliProperties.getProperty("openapi.readTimeoutMs"), 30_000);
        int writeTimeoutMs = parseIntOrDefault(
                cliProperties.getProperty("openapi.writeTimeoutMs"), 30_000);
        boolean debugging = Boolean.parseBoolean(
                cliProperties.getProperty("openapi.debugging", "false"));
        boolean insecureSkipTlsVerify = Boolean.parseBoolean(
                cliProperties.getProperty("openapi.insecureSkipTlsVerify", "false"));

        // Progress bar toggle for streaming calls
        this.progressBarEnabled = Boolean.parseBoolean(
                cliProperties.getProperty("openapi.enableProgressBar", "false"));

        // Timing-metrics toggle
        this.timingMetricsEnabled = Boolean.parseBoolean(
                cliProperties.getProperty("openapi.enableTimingMetrics", "false"));

        // Proxy settings, if any
        String proxyHost = cliProperties.getProperty("openapi.proxyHost");
        String proxyPort = cliProperties.getProperty("openapi.proxyPort");
        String proxyUser = cliProperties.getProperty("openapi.proxyUser");
        String proxyPass = cliProperties.getProperty("openapi.proxyPassword");

        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .connectTimeout(connectTimeoutMs, TimeUnit.MILLISECONDS)
                .readTimeout(readTimeoutMs, TimeUnit.MILLISECONDS)
                .writeTimeout(writeTimeoutMs, TimeUnit.MILLISECONDS);

        // Apply proxy if configured
        if (!isNullOrBlank(proxyHost) && !isNullOrBlank(proxyPort)) {
            try {
                int p = Integer.parseInt(proxyPort);
                builder.proxy(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyHost, p)));

                // If user & pass provided => proxy authenticator
                if (!isNullOrBlank(proxyUser) && !isNullOrBlank(proxyPass)) {
                    builder.proxyAuthenticator((route, resp) ->
                            resp.request()
                                    .newBuilder()
                                    .header("Proxy-Authorization", Credentials.basic(proxyUser, proxyPass))
                                    .build()
                    );
                }
                userLogger.debug("Configured proxy ⇒ host={}, port={}, user={}", proxyHost, proxyPort, proxyUser);
            } catch (NumberFormatException ex) {
                userLogger.warn("Invalid proxy port: '{}'", proxyPort);
                devLogger.trace("Invalid proxy port: '{}'", proxyPort, ex);
            }
        }

        // If insecureSkipTlsVerify => trust everything
        if (insecureSkipTlsVerify) {
            try {
                final TrustManager[] trustAll = { new TrustAllX509() };
                SSLContext sc = SSLContext.getInstance("TLS");
                sc.init(null, trustAll, CryptoRandomProvider.get());
                builder
                    .sslSocketFactory(sc.getSocketFactory(), (X509TrustManager) trustAll[0])
                    .hostnameVerifier((hostname, session) -> true);
                if (!suppressInsecureWarning) {
                    userLogger.warn("********************************************************");
                    userLogger.warn("* insecureSkipTlsVerify=true  ->  Trusting ALL certificates!");
                    userLogger.warn("********************************************************");
                }
            } catch (Exception e) {
                devLogger.trace("Error enabling insecure TLS: {}", e.getMessage(), e);
            }
        }

        // Optionally add a progress interceptor
        if (progressBarEnabled) {
            // Add as NETWORK interceptor so it wraps the request after Content-Length is set
            builder.addNetworkInterceptor(new ProgressInterceptor());
            devLogger.debug("Enabled progress bar for streaming uploads.");
        }

        // Fix malformed multipart Content-Type headers (e.g., "multipart/mixed;boundary=" -> "multipart/mixed; boundary=")
        builder.addNetworkInterceptor(new ContentTypeFixInterceptor());

        // Add PQC transport interceptor if enabled
        PqcTransportConfig pqcConfig = new PqcTransportConfig(cliProperties);
        if (pqcConfig.isEnabled()) {
            String kemAlgo = cliProperties.getProperty("pqc.kem.algorithm", "ML-KEM-768");
            this.pqcSessionManager = new PqcSessionManager(this, pqcConfig, kemAlgo);
            builder.addInterceptor(new PqcTransportInterceptor(pqcConfig, this.pqcSessionManager));
            devLogger.info("PQC transport interceptor enabled with KEM='{}'", kemAlgo);
        }

        // Optional HTTP logging if debugging is enabled (SECURITY: never log BODY)
        if (debugging) {
            HttpLoggingInterceptor httpLog = new HttpLoggingInterceptor(
                    msg -> devLogger.debug("[HTTP] {}", msg)
            ).setLevel(HttpLoggingInterceptor.Level.HEADERS);
            // The headers carry the bearer token and proxy credentials, so their values are masked.
            httpLog.redactHeader("Authorization");
            httpLog.redactHeader("Proxy-Authorization");
            builder.addInterceptor(httpLog);
            devLogger.warn("HTTP debugging enabled - logging HEADERS only (not BODY to protect credentials)");
        }

        OkHttpClient newClient = builder.build();
        // The generated clients' own debugging is left off: it would add a second logger at BODY level.
        apiClient.setHttpClient(newClient);
        
        // Also configure the PQC API client with the same settings
        pqcApiClient.setHttpClient(newClient);
        
        // Resolve the base path from scheme/host/port, falling back to defaults
        String scheme = cliProperties.getProperty("openapi.scheme", "https");
        String host = cliProperties.getProperty("openapi.host", "demo.service.example");
        String port = cliProperties.getProperty("openapi.port", "443");
        String resolvedBase = scheme + "://" + host + ":" + port;
        apiClient.setBasePath(resolvedBase);
        pqcApiClient.setBasePath(resolvedBase);

        devLogger.debug("OkHttpClient ⇒ connect={}ms, read={}ms, write={}ms, debug={}, basePath={}",
                connectTimeoutMs, readTimeoutMs, writeTimeoutMs, debugging, resolvedBase);
    }

    /**
     * Builds a per-call client derived from the configured one, optionally adding
     * wire logging and the upload progress interceptor where the configured one lacks it.
     */
    private OkHttpClient createTemporaryStreamingClient() {
        OkHttpClient.Builder builder = apiClient.getHttpClient().newBuilder();
        boolean wireLoggingEnabled = Boolean.parseBoolean(
                cliProperties.getProperty("openapi.wireLogging", "false"));
        if (wireLoggingEnabled) {
            builder.addInterceptor(newWireLogger());
        }
        if (progressBarEnabled && builder.networkInterceptors().stream().noneMatch(ProgressInterceptor.class::isInstance)) {
            builder.addNetworkInterceptor(new ProgressInterceptor());
        }
        return builder.build();
    }

    /** DEV-ONLY trust-all X509 (deliberately insecure). */
    private static final class TrustAllX509 implements X509TrustManager {
        @Override public void checkClientTrusted(X509Certificate[] chain, String authType) { }
        @Override public void checkServerTrusted(X509Certificate[] chain, String authType) { }
        @Override public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
    }

    /**
     * Fixes malformed outgoing Content-Type headers, specifically
     * "multipart/mixed;boundary=..." missing the space after the semicolon.
     */
    private static final class ContentTypeFixInterceptor implements Interceptor {
        @Override public Response intercept(Chain chain) throws IOException {
            Request req = chain.request();
            String ct = req.header("Content-Type");
            if (ct != null && ct.startsWith("multipart/mixed;boundary=")) {
                // insert one space after the semicolon
                req = req.newBuilder()
                         .header("Content-Type", ct.replaceFirst(";boundary=", "; boundary="))
                         .build();
            }
            return chain.proceed(req);
        }
    }

    private boolean isNullOrBlank(String str) {
        return (str == null || str.isBlank());
    }

    private int parseIntOrDefault(String val, int def) {
        if (val == null || val.isBlank()) return def;
        try {
            return Integer.parseInt(val.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    // ------------------------------------------------------------------------
    //  AUTHENTICATION
    // ------------------------------------------------------------------------
    /**
     * authenticateApplication clientId/clientSecret (grant_type=client_credentials).
     *
     * @return the access token string, also applied to <code>apiClient</code>
     */
    public String authenticateApplication(String clientId, String clientSecret) throws ApiException {
        // Input validation
        validateClientId(clientId);
        validateClientSecret(clientSecret);
        devLogger.debug("authenticateApplication() => clientId={}", clientId);
        // Convert String to UUID for client_id parameter
        UUID clientIdUuid = UUID.fromString(clientId);
        // call tokenManagementApi.token(...) with grant_type="client_credentials"
        TokenResponse resp = tokenManagementApi.token(
                "client_credentials",
                null,  // username
                null,  // password  
                null,  // tenant_id
                clientIdUuid,
                clientSecret,
                null,
                null,
                null,
                null,
                null,
                null,
                null
        );
        String accessToken = resp.getAccessToken();
        applyBearerToken(accessToken);
        devLogger.debug("Application authentication successful, token applied");
        return accessToken;
    }

    /**
     * authenticateUser email/password (grant_type=password).
     *
     * @return the access token string, also applied to <code>apiClient</code>
     */
    public String authenticateUser(String username, String password, String tenantId) throws ApiException {
        // Input validation
        validateEmail(username);
        validatePassword(password);
        validateTenantId(tenantId);
        devLogger.debug("authenticateUser() => username={}", username);
        // Convert String to UUID for tenant_id parameter
        UUID tenantIdUuid = UUID.fromString(tenantId);
        // call tokenManagementApi.token(...) with grant_type="password"
        TokenResponse resp = tokenManagementApi.token(
                "password",    // grant_type
                username,      // username
                password,      // password
                tenantIdUuid,  // tenant_id as UUID
                null,          // client_id
                null,          // client_secret
                null,
                null,
                null,
                null,
                null,
                null,
                null
        );
        String accessToken = resp.getAccessToken();
        applyBearerToken(accessToken);
        devLogger.debug("User authentication successful, token applied");
        return accessToken;
    }

    /**
     * Sets "Authorization: Bearer token" on <code>this.apiClient</code>,
     * so subsequent calls include the header.
     */
    private void applyBearerToken(String token) {
        Object authObj = apiClient.getAuthentication("bearerAuth");
        if (authObj instanceof HttpBearerAuth) {
            ((HttpBearerAuth) authObj).setBearerToken(token);
        } else {
            apiClient.addDefaultHeader("Authorization", "Bearer " + token);
        }
        devLogger.debug("Bearer token applied to ApiClient");
    }

    // ------------------------------------------------------------------------
    //  NON-STREAM ENDPOINTS
    // ------------------------------------------------------------------------

    // ==================== KEY GENERATION ====================
    public KeySummaryResponse generateKey(KeyRequest request) throws ApiException {
        devLogger.debug("generateKey() => kid={}, kty={}, alg={}", request.getKid(), request.getKty(), request.getAlg());
        return keyCreationApi.generateKey(request);
    }

    // ==================== KEY IMPORT ====================
    public KeyExportResponse importKey(KeyImportRequest request) throws ApiException {
        devLogger.debug("importKey() => kid={}, kty={}, alg={}", request.getKid(), request.getKty(), request.getAlg());
        return migrationApi.importKey(request);
    }

    /**
     * Import a keystore.
     *
     * @param request The keystore import request
     * @return The keystore import response
     * @throws ApiException on API error
     */
    public KeystoreImportResponse importKeystore(KeystoreImportRequest request) throws ApiException {
        devLogger.debug("importKeystore() => kid={}, strategy={}, validationMode={}", 
                request.getKid(), request.getKidStrategy(), request.getValidationMode());
        return migrationApi.importKeystore(request);
    }

    // ==================== KEY QUERY ====================
    public ListKeysResponse listKeys() throws ApiException {
        return listKeys(null, null, null, null);
    }

    public ListKeysResponse listKeys(String origin, Boolean restricted, String kty, String status) throws ApiException {
        devLogger.debug("listKeys(origin={}, restricted={}, kty={}, status={}) => calling GET /api/key-management/keys", 
                        origin, restricted, kty, status);
        return keyQueryApi.listAllKeys(origin, restricted, kty, status);
    }

    public KeySummaryResponse getKeyMetadata(String kid) throws ApiException {
        devLogger.debug("getKeyMetadata() => kid={}", kid);
        return keyQueryApi.getKeyMetadata(kid);
    }

    /**
     * Export key for migration.
     *
     * @param kid The key identifier
     * @return The exported key
     * @throws ApiException on API error
     */
    public KeyExportResponse exportKey(String kid) throws ApiException {
        devLogger.debug("exportKey() => kid={}", kid);
        return migrationApi.exportKey(kid);
    }

    /**
     * Analyze PKCS#7 envelope structure before conversion.
     *
     * @param request The analysis request
     * @return The analysis response
     * @throws ApiException on API error
     */
    public Pkcs7AnalysisResponse analyzePkcs7(Pkcs7AnalysisRequest request) throws ApiException {
        devLogger.debug("analyzePkcs7() => decryptKid={}", request.getDecryptionKid());
        return migrationApi.analyzePkcs7(request);
    }

    /**
     * Analyze PKCS#7 envelope from file.
     *
     * @param file     The file to analyze
     * @param metadata The analysis metadata
     * @return The analysis response
     * @throws ApiException on API error
     */
    public Pkcs7AnalysisResponse analyzePkcs7Stream(File file, Pkcs7AnalysisStreamRequest metadata) throws ApiException {
        devLogger.debug("analyzePkcs7Stream() => file={}, decryptKid={}", file.getName(), metadata.getDecryptionKid());
        return migrationApi.analyzePkcs7Stream(file, metadata);
    }

    /**
     * Convert a PKCS#7 message to JOSE.
     *
     * @param request The conversion request
     * @return The conversion response
     * @throws ApiException on API error
     */
    public Pkcs7ConversionResponse convertPkcs7ToJose(Pkcs7ConversionRequest request) throws ApiException {
        devLogger.debug("convertPkcs7ToJose() => decryptKid={}, targetFormat={}", 
                request.getDecryptionKid(), request.getTargetFormat());
        return migrationApi.convertPkcs7ToJose(request);
    }

    /**
     * Convert PKCS#7 to JOSE from file (streaming).
     *
     * @param metadata The conversion metadata
     * @param file     The file to convert
     * @param callback API callback
     * @return The API call
     * @throws ApiException on API error
     */
    public Call convertPkcs7ToJoseStreamCall(Pkcs7ConversionStreamRequest metadata,
                                            File file,
                                            ApiCallback callback) throws ApiException {
        devLogger.debug("convertPkcs7ToJoseStreamCall() => file={}, targetFormat={}", 
                file.getName(), metadata.getTargetFormat());
        return migrationApi.convertPkcs7ToJoseStreamCall(metadata, file, callback);
    }

    /**
     * Analyze a PKCS#7 file, streaming the upload through a temporary client.
     *
     * @param file     The file to analyze
     * @param metadata The analysis metadata
     * @return The analysis response
     * @throws ApiException on API error
     */
    public Pkcs7AnalysisResponse analyzePkcs7StreamWithStreaming(File file, Pkcs7AnalysisStreamRequest metadata) 
            throws ApiException, IOException {
        devLogger.debug("analyzePkcs7StreamWithStreaming() => file={}, size={} MB", 
                      file.getName(), file.length() / (1024.0 * 1024.0));

        OkHttpClient tempClient = createTemporaryStreamingClient();
        AnalyzePkcs7StreamerRequest builder = new AnalyzePkcs7StreamerRequest(migrationApi.getApiClient());
        okhttp3.Call call = builder.build(file, metadata);

        try (okhttp3.Response response = tempClient.newCall(call.request()).execute()) {
            if (!response.isSuccessful()) {
                String bodyStr = response.body() != null ? response.body().string() : null;
                throw new ApiException("HTTP " + response.code() + " in analyzePkcs7StreamWithStreaming: " + response.message(),
                        response.code(), response.headers().toMultimap(), bodyStr);
            }
            // Parse the JSON response
            String jsonBody = response.body().string();
            return JSON.getGson().fromJson(jsonBody, Pkcs7AnalysisResponse.class);
        }
    }

    /**
     * Convert PKCS#7 to JOSE, streaming the result to the output file.
     *
     * @param metadata     The conversion metadata
     * @param inputFile    The PKCS#7 input file
     * @param outputPath   The output file path
     * @throws ApiException on API error
     * @throws IOException on I/O error
     */
    public void convertPkcs7ToJoseStreamWithStreaming(Pkcs7ConversionStreamRequest metadata, File inputFile, Path outputPath) 
            throws ApiException, IOException {
        devLogger.debug("convertPkcs7ToJoseStreamWithStreaming() => file={}, size={} MB, targetFormat={}", 
                      inputFile.getName(), inputFile.length() / (1024.0 * 1024.0), metadata.getTargetFormat());

        OkHttpClient tempClient = createTemporaryStreamingClient();
        ConvertPkcs7StreamerRequest builder = new ConvertPkcs7StreamerRequest(migrationApi.getApiClient());
        okhttp3.Call call = builder.build(metadata, inputFile);

        executeStreamingCall(call, outputPath, "convertPkcs7ToJoseStream", tempClient);
    }

    // ==================== KEY DELETION ====================
    public void deleteKey(String kid) throws ApiException {
        devLogger.debug("deleteKey() => kid={}", kid);
        keyLifecycleApi.removeKey(kid);
    }

    // ==================== ALGORITHM CATALOG ====================
    public List<SupportedAlgorithm> getSupportedAlgorithms() throws ApiException {
        devLogger.debug("getSupportedAlgorithms() => calling /api/key-management/supported-algorithms (no filters)");
        // Call with null for all optional parameters
        return algorithmCatalogApi.getSupportedAlgorithms(null, null, null, null, null, null, null, null);
    }
    
    /**
     * Get supported algorithms using optional filters.
     * 
     * @param category category filter or null
     * @param status status filter or null
     * @param minSecurityLevel minimum security level or null
     * @param maxSecurityLevel maximum security level or null
     * @param keyOps set of key operations or null
     * @param standards set of standards or null
     * @param kty set of key types or null
     * @param alg set of algorithms or null
     * @return List of supported algorithms
     * @throws ApiException on API error
     */
    public List<SupportedAlgorithm> getSupportedAlgorithms(
            String category, 
            String status,
            Integer minSecurityLevel,
            Integer maxSecurityLevel,
            java.util.Set<String> keyOps,
            java.util.Set<String> standards,
            java.util.Set<String> kty,
            java.util.Set<String> alg) throws ApiException {
        devLogger.debug("getSupportedAlgorithms() => calling with filters: category={}, status={}, minLevel={}, maxLevel={}, keyOps={}, standards={}, kty={}, alg={}", 
                       category, status, minSecurityLevel, maxSecurityLevel, keyOps, standards, kty, alg);
        return algorithmCatalogApi.getSupportedAlgorithms(category, status, minSecurityLevel, maxSecurityLevel, keyOps, standards, kty, alg);
    }

    // ==================== KEY STATE TRANSITIONS ====================
    /**
     * Revokes a key by KID.
     *
     * @param kid The key identifier whose status to set to 'Revoked'.
     * @throws ApiException If the operation fails.
     */
    public void revokeKey(String kid) throws ApiException {
        devLogger.debug("revokeKey() => kid={}", kid);
        keyLifecycleApi.revokeKey(kid);
    }

    /**
     * Archives a key by KID.
     *
     * @param kid The key identifier whose status to set to 'Archived'.
     * @throws ApiException If the operation fails.
     */
    public void archiveKey(String kid) throws ApiException {
        devLogger.debug("archiveKey() => kid={}", kid);
        keyLifecycleApi.archiveKey(kid);
    }

    public KeySummaryResponse createRotation(String kid, RotationRequest rotationRequest) throws ApiException {
        devLogger.debug("createRotation() ⇒ kid={}", kid);
        return keyLifecycleApi.createRotation(kid, rotationRequest);
    }

    // ==================== KEY PATCH (METADATA) ====================
    public void patchKey(String kid, Object mergePatchDocument) throws ApiException {
        devLogger.debug("patchKey() ⇒ kid={}, patchFields={}", kid, mergePatchDocument);
        keyMetadataApi.patchKey(kid, mergePatchDocument);
    }

    // ==================== ENCRYPT/DECRYPT/SIGN/VERIFY (NORMAL PATHS) ====================
    public EncryptJweResponse encrypt(EncryptRequest req) throws ApiException {
        devLogger.debug("encrypt() => kid={}", req.getKid());
        return secureApi.encrypt1(req);
    }

    public DecryptResponse decrypt(DecryptJweRequest req) throws ApiException {
        devLogger.debug("decrypt() -> kid(header)={}", req.getJweToken());
        return secureApi.decrypt(req);
    }

    public SignJwsResponse signData(SignRequest req) throws ApiException {
        devLogger.debug("signData() => kid={}", req.getKid());
        return secureApi.sign(req);
    }

    public VerifySignatureResponse verifyJws(VerifyJwsRequest req) throws ApiException {
        devLogger.debug("verifyJws()");
        return secureApi.verifySignature(req);
    }

    public ReencryptJweResponse reencryptData(ReencryptJweRequest req) throws ApiException {
        devLogger.debug("reencryptData() -> newKid={}", req.getNewKid());
        return secureApi.reencrypt(req);
    }

    public ResignJwsResponse resignData(ResignJwsRequest req) throws ApiException {
        devLogger.debug("resignData() => newKid={}", req.getNewKid());
        return secureApi.resign(req);
    }

    public SignEncryptResponse signThenEncrypt(SignEncryptRequest req) throws ApiException {
        devLogger.debug("signThenEncrypt() => signKid={}, encryptKid={}", req.getSignKid(), req.getEncryptKid());
        return secureApi.signThenEncrypt(req);
    }

    public DecryptVerifyResponse decryptThenVerify(DecryptVerifyRequest req) throws ApiException {
        devLogger.debug("decryptThenVerify()");
        return secureApi.decryptThenVerify(req);
    }

    // ------------------------------------------------------------------------
    //  STREAMING ENDPOINTS (OkHttp-based STREAM)
    // ------------------------------------------------------------------------

    /**
     * Encrypts file content => writes JWE ciphertext to <code>output</code>.
     *
     * @param meta       EncryptStreamRequest metadata
     * @param input      the input file path on disk
     * @param output     the output file path (JWE ciphertext)
     * @return SingleKeyMeta data parsed from response headers
     */
    public SingleKeyMeta encryptFileStream(EncryptStreamRequest meta,
                                           Path input,
                                           Path output) throws ApiException, IOException {
        OkHttpClient tempClient = createTemporaryStreamingClient();
        EncryptStreamerRequest builder = new EncryptStreamerRequest(streamingApi.getApiClient());
        okhttp3.Call call = builder.build(meta, input.toFile());
        Headers h = executeStreamingCall(call, output, "encryptFileStream", tempClient);
        return buildSingleMeta(h);
    }

    /**
     * Decrypts JWE ciphertext => writes plaintext to <code>output</code>.
     */
    public SingleKeyMeta decryptFileStream(String headerJson, Path envelope, Path output) throws ApiException, IOException {
        OkHttpClient tempClient = createTemporaryStreamingClient();
        DecryptStreamerRequest builder = new DecryptStreamerRequest(streamingApi.getApiClient());
        okhttp3.Call call = builder.build(headerJson, envelope.toFile());
        Headers h = executeStreamingCall(call, output, "decryptFileStream", tempClient);
        return buildSingleMeta(h);
    }

    /**
     * Re-encrypt JWE ciphertext ⇒ new JWE, streaming to a file.
     */
    public DualKeyMeta reencryptFileStream(String newKid,
                                           String sourceKidOverride,
                                           String headerJson,
                                           Path   envelope,
                                           Path   output) throws ApiException, IOException {
        OkHttpClient tempClient = createTemporaryStreamingClient();
        ReencryptStreamerRequest builder = new ReencryptStreamerRequest(streamingApi.getApiClient());
        okhttp3.Call call = builder.build(newKid, sourceKidOverride, headerJson, envelope.toFile());
        Headers h = executeStreamingCall(call, output, "reencryptFileStream", tempClient);
        return buildDualMeta(h);
    }

    /**
     * Signs file content, streaming the response to <code>output</code>.
     */
    public SingleKeyMeta signFileStream(SignStreamRequest meta,
                                        Path input,
                                        Path output) throws ApiException, IOException {
        OkHttpClient tempClient = createTemporaryStreamingClient();
        SignStreamerRequest builder = new SignStreamerRequest(streamingApi.getApiClient());
        okhttp3.Call call = builder.build(meta, input.toFile());
        Headers h = executeStreamingCall(call, output, "signFileStream", tempClient);
        return buildSingleMeta(h);
    }

    /**
     * Verifies a detached JWS for the given file => returns result from server.
     */
    public VerifySignatureResult verifyFileStream(VerifyDetachedJwsStreamRequest meta,
                                                  Path input) throws ApiException, IOException {
        OkHttpClient tempClient = createTemporaryStreamingClient();
        VerifyStreamerRequest builder = new VerifyStreamerRequest(streamingApi.getApiClient());
        okhttp3.Call call = builder.build(meta, input.toFile());

        try (okhttp3.Response resp = tempClient.newCall(call.request()).execute()) {
            return parseVerifyResponse(resp, "verifyFileStream");
        }
    }

    /**
     * Re-signs file content, streaming the response to <code>output</code>.
     */
    public DualKeyMeta resignFileStream(ResignDetachedJwsStreamRequest meta,
                                             Path input,
                                             Path output) throws ApiException, IOException {
        OkHttpClient tempClient = createTemporaryStreamingClient();
        ResignStreamerRequest builder = new ResignStreamerRequest(streamingApi.getApiClient());
        okhttp3.Call call = builder.build(meta, input.toFile());
        Headers h = executeStreamingCall(call, output, "resignFileStream", tempClient);
        return buildDualMeta(h);
    }

    public SingleKeyMeta encryptUtilityStream(CryptoUtilityApi meta, Path inputPath, Path outputPath)
            throws ApiException, IOException {
        OkHttpClient tempClient = createTemporaryStreamingClient();
        EncryptUtilityStreamerRequest builder = new EncryptUtilityStreamerRequest(interoperabilityApi.getApiClient());
        okhttp3.Call call = builder.build(meta, inputPath.toFile());

        Headers headers = executeStreamingCall(call, outputPath, "encryptFilePublicKeyStream", tempClient);
        return buildSingleMeta(headers);
    }

    public VerifySignatureResult verifySignatureUtilityStream(SignatureUtilityApi meta, Path inputPath)
            throws ApiException, IOException {
        OkHttpClient tempClient = createTemporaryStreamingClient();
        VerifySignatureUtilityStreamerRequest builder = new VerifySignatureUtilityStreamerRequest(interoperabilityApi.getApiClient());
        okhttp3.Call call = builder.build(meta, inputPath.toFile());

        try (okhttp3.Response resp = tempClient.newCall(call.request()).execute()) {
            return parseVerifyResponse(resp, "verifySignaturePublicKeyStream");
        }
    }

    /**
     * Initialize a PQC handshake with the server for quantum-resistant key exchange.
     *
     * @param clientPublicKeyBase64 Base64-encoded client public key
     * @param algorithm            KEM algorithm (e.g., "ML-KEM-768")
     * @return PqcHandshakeResponse from the server
     * @throws ApiException on API error
     */
    public PqcHandshakeResponse performHandshake(String clientPublicKeyBase64, String algorithm) 
            throws ApiException {
        PqcHandshakeRequest req = new PqcHandshakeRequest();
        req.setClientPublicKeyBase64(clientPublicKeyBase64);
        req.setAlgorithm(algorithm);
        
        devLogger.debug("initializePqcHandshake() => pubKey length={}", clientPublicKeyBase64.length());
        
        try {
            PqcHandshakeResponse resp = pqcHandshakeApi.initializeHandshake(req);
            devLogger.debug("initializePqcHandshake() => sessionId={}", resp.getSessionId());
            return resp;
        } catch (co.alvovio.secure.client.pqc.invoker.ApiException pqcEx) {
            // Convert PQC ApiException to main ApiException
            throw new ApiException(pqcEx.getMessage(), pqcEx, pqcEx.getCode(), 
                                 pqcEx.getResponseHeaders(), pqcEx.getResponseBody());
        }
    }

    /**
     * Enable streaming mode for handling large files with extended I/O timeouts.
     * Uses a 30-second connect timeout and 5-minute read/write timeouts.
     * 
     * @return this client instance for method chaining
     */
    public AnkaSecureOpenApiClient enableStreamingMode() {
        return enableStreamingMode(30, 5, 5); // 30s connect, 5min read/write
    }

    /**
     * Enable streaming mode with custom timeout configuration.
     *
     * @param connectTimeoutSeconds Connection timeout in seconds
     * @param readTimeoutMinutes    Read timeout in minutes
     * @param writeTimeoutMinutes   Write timeout in minutes
     * @return this client instance for method chaining
     */
    public AnkaSecureOpenApiClient enableStreamingMode(int connectTimeoutSeconds, int readTimeoutMinutes, int writeTimeoutMinutes) {
        ApiClientFactory.configureForStreaming(apiClient);
        
        // Override with custom timeouts if they differ from the defaults
        if (connectTimeoutSeconds != 30 || readTimeoutMinutes != 5 || writeTimeoutMinutes != 5) {
            OkHttpClient.Builder builder = apiClient.getHttpClient().newBuilder()
                    .connectTimeout(connectTimeoutSeconds, TimeUnit.SECONDS)
                    .readTimeout(readTimeoutMinutes, TimeUnit.MINUTES)
                    .writeTimeout(writeTimeoutMinutes, TimeUnit.MINUTES);

            apiClient.setHttpClient(builder.build());
        }
        
        devLogger.info("Streaming mode enabled: connect={}s, read={}min, write={}min", 
                       connectTimeoutSeconds, readTimeoutMinutes, writeTimeoutMinutes);
        return this;
    }

    /**
     * Check if streaming mode is currently enabled based on timeout settings.
     * 
     * @return true if streaming-optimized timeouts are configured
     */
    public boolean isStreamingModeEnabled() {
        // Consider streaming mode enabled if read timeout is > 60 seconds
        return apiClient.getHttpClient().readTimeoutMillis() > 60000;
    }

    private Headers executeStreamingCall(Call call, Path target, String label, OkHttpClient client)
            throws ApiException, IOException {
        devLogger.debug("{} ⇒ streaming to '{}'", label, target);
        try (Response response = client.newCall(call.request()).execute()) {
            if (!response.isSuccessful()) {
                String bodyStr = (response.body() != null ? response.body().string() : null);
                throw new ApiException("HTTP " + response.code() + " in " + label + ": " + response.message(),
                        response.code(), response.headers().toMultimap(), bodyStr);
            }
            try (InputStream in = response.body().byteStream();
                 OutputStream out = Files.newOutputStream(target,
                         StandardOpenOption.CREATE,
                         StandardOpenOption.TRUNCATE_EXISTING,
                         StandardOpenOption.WRITE)) {
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) != -1) {
                    out.write(buf, 0, n);
                }
            }
            return response.headers();
        } catch (IOException ioe) {
            throw new ApiException("I/O error in " + label + ": " + ioe.getMessage());
        }
    }

    // Helper: parse response headers => SingleKeyMeta via HeaderMetaParser
    private SingleKeyMeta buildSingleMeta(Headers headers) {
        return HeaderMetaParser.toSingleMeta(headers);
    }

    // Helper: parse response headers => DualKeyMeta via HeaderMetaParser
    private DualKeyMeta buildDualMeta(Headers headers) {
        return HeaderMetaParser.toDualMeta(headers);
    }

    /** Build VerifySignatureResult for verify streaming. */
    private VerifySignatureResult parseVerifyResponse(okhttp3.Response resp, String label)
            throws ApiException, IOException {
        if (!resp.isSuccessful()) {
            String body = (resp.body() != null ? resp.body().string() : null);
            throw new ApiException("HTTP " + resp.code() + " in " + label + ": " + resp.message(),
                    resp.code(), resp.headers().toMultimap(), body);
        }

        //  use try-with-resources so the body is always closed/released
        try (ResponseBody body = resp.body()) {
            if (null == body) {
                throw new ApiException("Null response body in " + label);
            }

            String json = body.string();
            VerifySignatureResponse response = JSON.getGson()
                    .fromJson(json, VerifySignatureResponse.class);

            VerifySignatureResult result = new VerifySignatureResult();
            result.setValid(Boolean.TRUE.equals(response.getValid()));
            result.setKeyRequested(response.getKeyRequested());
            result.setActualKeyUsed(response.getActualKeyUsed());
            result.setAlgorithmUsed(response.getAlgorithmUsed());
            result.setWarnings(response.getWarnings() != null ? 
                response.getWarnings().stream()
                    .map(WarningParser::parse)
                    .collect(java.util.stream.Collectors.toList()) : null);
            return result;
        }
    }

    /**
     * Performs streaming API call and writes response to output file.
     */
    private void performStreamingCallAndWriteToFile(okhttp3.Call call, String outputFile, String label)
            throws ApiException, IOException {
        devLogger.debug("{} => streaming data to outputFile='{}'", label, outputFile);
        
        okhttp3.Response response = null;
        try {
            response = streamingApi.getApiClient().getHttpClient().newCall(call.request()).execute();
            
            if (!response.isSuccessful()) {
                String responseBody = (response.body() != null) ? response.body().string() : null;
                throw new ApiException("HTTP " + response.code() + " in " + label + ": " + response.message(), 
                                     response.code(), response.headers().toMultimap(), responseBody);
            }
            
            //  use try-with-resources so both stream and response body are closed/released
            try (ResponseBody body = response.body();
                 InputStream inStream = (body != null) ? body.byteStream() : null;
                 FileOutputStream outStream = new FileOutputStream(outputFile)) {
                if (null == inStream) {
                    throw new ApiException("Null response body in " + label);
                }
                
                byte[] buffer = new byte[8192];
                int bytesRead;
                while ((bytesRead = inStream.read(buffer)) != -1) {
                    outStream.write(buffer, 0, bytesRead);
                }
            }
            
        } catch (IOException e) {
            throw new ApiException("I/O error in " + label + ": " + e.getMessage());
        } finally {
            if (response != null && response.body() != null) {
                response.body().close();
            }
        }
    }

    /**
     * Interceptor that logs upload progress (percentage and bytes).
     */
    private final class ProgressInterceptor implements Interceptor {
        @Override
        public Response intercept(Chain chain) throws IOException {
            Request original = chain.request();
            RequestBody body = original.body();
            if (null == body) {
                return chain.proceed(original);
            }

            // Wrap the existing body so that writeTo(...) will log progress
            RequestBody wrapped = new ProgressRequestBody(body);
            Request requestWithProgress = original.newBuilder()
                    .method(original.method(), wrapped)
                    .build();

            return chain.proceed(requestWithProgress);
        }
    }

    /**
     * A delegating RequestBody that counts bytes written and logs percentage progress.
     */
    private static final class ProgressRequestBody extends RequestBody {
        private static final int UPDATE_INTERVAL_MS = 500;

        private final RequestBody delegate;
        private long lastUpdate = 0L;
        private long bytesWritten = 0L;

        ProgressRequestBody(RequestBody delegate) {
            this.delegate = delegate;
        }

        @Override
        public MediaType contentType() {
            return delegate.contentType();
        }

        @Override
        public long contentLength() throws IOException {
            return delegate.contentLength();
        }

        @Override
        public void writeTo(BufferedSink sink) throws IOException {
            long total = contentLength();

            ForwardingSink countingSink = new ForwardingSink(sink) {
                @Override
                public void write(Buffer source, long byteCount) throws IOException {
                    super.write(source, byteCount);
                    ProgressRequestBody.this.bytesWritten += byteCount;
                    maybeLogProgress(total);
                }
            };

            BufferedSink buffered = Okio.buffer(countingSink);
            delegate.writeTo(buffered);
            buffered.flush();

            finalLogProgress(total);
        }

        private void maybeLogProgress(long total) {
            long now = System.currentTimeMillis();
            if (now - lastUpdate < UPDATE_INTERVAL_MS) {
                return;
            }
            lastUpdate = now;
            if (total > 0) {
                int pct = (int) ((bytesWritten * 100) / total);
                userLogger.info("\rUploading... {}% ({}/{} bytes)", pct, bytesWritten, total);
            } else {
                userLogger.info("\rUploading... {} bytes sent (total unknown)", bytesWritten);
            }
        }

        private void finalLogProgress(long total) {
            if (total > 0) {
                userLogger.info("\rUpload complete. 100% ({}/{} bytes)\n", bytesWritten, total);
            } else {
                userLogger.info("\rUpload complete. {} bytes sent (total unknown)\n", bytesWritten);
            }
        }
    }

    /** Returns an OkHttp wire-level log (headers only with credential headers masked, not bodies). */
    private HttpLoggingInterceptor newWireLogger() {
        HttpLoggingInterceptor wireLog = new HttpLoggingInterceptor(
                msg -> devLogger.debug("[wire] {}", msg)
        ).setLevel(HttpLoggingInterceptor.Level.HEADERS);
        wireLog.redactHeader("Authorization");
        wireLog.redactHeader("Proxy-Authorization");
        return wireLog;
    }
    
    // ------------------------------------------------------------------------
    //  VALIDATION METHODS
    // ------------------------------------------------------------------------
    
    /**
     * Validate email format and length for security
     */
    private void validateEmail(String email) throws ApiException {
        if (email == null || email.trim().isEmpty()) {
            throw new ApiException("Email cannot be null or empty");
        }
        if (email.length() > MAX_EMAIL_LENGTH) {
            throw new ApiException("Email exceeds maximum length of " + MAX_EMAIL_LENGTH);
        }
        if (!EMAIL_PATTERN.matcher(email).matches()) {
            throw new ApiException("Invalid email format");
        }
    }
    
    /**
     * Validate password length
     */
    private void validatePassword(String password) throws ApiException {
        if (password == null) {
            throw new ApiException("Password cannot be null");
        }
        if (password.length() < MIN_PASSWORD_LENGTH) {
            throw new ApiException("Password cannot be empty");
        }
        if (password.length() > MAX_PASSWORD_LENGTH) {
            throw new ApiException("Password exceeds maximum length of " + MAX_PASSWORD_LENGTH);
        }
    }
    
    /**
     * Validate client ID presence and length
     */
    private void validateClientId(String clientId) throws ApiException {
        if (clientId == null || clientId.trim().isEmpty()) {
            throw new ApiException("Client ID cannot be null or empty");
        }
        if (clientId.length() > MAX_CLIENT_ID_LENGTH) {
            throw new ApiException("Client ID exceeds maximum length of " + MAX_CLIENT_ID_LENGTH);
        }
        try {
            UUID.fromString(clientId);
        } catch (IllegalArgumentException e) {
            throw new ApiException("Client ID must be a UUID");
        }
    }
    
    /**
     * Validate client secret presence and length
     */
    private void validateClientSecret(String clientSecret) throws ApiException {
        if (clientSecret == null || clientSecret.trim().isEmpty()) {
            throw new ApiException("Client secret cannot be null or empty");
        }
        if (clientSecret.length() > MAX_CLIENT_SECRET_LENGTH) {
            throw new ApiException("Client secret exceeds maximum length of " + MAX_CLIENT_SECRET_LENGTH);
        }
    }
    
    /**
     * Validate tenant ID format and length
     */
    private void validateTenantId(String tenantId) throws ApiException {
        if (tenantId == null || tenantId.trim().isEmpty()) {
            throw new ApiException("Tenant ID cannot be null or empty");
        }
        if (tenantId.length() > MAX_TENANT_ID_LENGTH) {
            throw new ApiException("Tenant ID exceeds maximum length of " + MAX_TENANT_ID_LENGTH);
        }
        if (!TENANT_ID_PATTERN.matcher(tenantId).matches()) {
            throw new ApiException("Tenant ID contains invalid characters. Only alphanumeric, underscore, and hyphen are allowed");
        }
        try {
            UUID.fromString(tenantId);
        } catch (IllegalArgumentException e) {
            throw new ApiException("Tenant ID must be a UUID");
        }
    }
    
    /**
     * Check if timing metrics are enabled.
     */
    public boolean isTimingMetricsEnabled() {
        return timingMetricsEnabled;
    }
}
