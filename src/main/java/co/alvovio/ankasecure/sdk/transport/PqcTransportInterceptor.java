/*
 * Wraps OkHttp request bodies in session encryption and unwraps the responses. Requests pass
 * through unchanged when the transport is disabled, when the path is the handshake endpoint or a
 * stream or interoperability path, or when there is no body. Any other request gets a session from
 * the shared PqcSessionManager, which may handshake, and its raw body is encrypted with the
 * session AES key and sent as application/octet-stream with the transport and session headers. The
 * whole response body is then decrypted and returned as JSON, with the transport headers and
 * Content-Length removed because the plaintext length differs from the ciphertext. Failures in
 * session setup, encryption or decryption reach the caller as IOException.
 */
package co.alvovio.ankasecure.sdk.transport;

import co.alvovio.ankasecure.sdk.util.PqcClientCryptoUtil;
import co.alvovio.secure.client.invoker.ApiException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.Buffer;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Interceptor for PQC transport: encrypts request bodies with the session key
 * and decrypts the responses, logging details to the dev logger.
 */
public final class PqcTransportInterceptor implements Interceptor {

    private static final MediaType MEDIA_BINARY = MediaType.get("application/octet-stream");
    private static final MediaType MEDIA_JSON   = MediaType.get("application/json; charset=utf-8");
    /**
     * Obtained under a fixed logger name rather than this class, so its output follows that
     * logger's configuration.
     */
    private static final Logger    devLogger     = LoggerFactory.getLogger("co.alvovio.cli.dev");

    public static final String HEADER_TRANSPORT = "X-PQC-Transport";
    public static final String HEADER_SESSION   = "X-PQC-Session";
    public static final String HEADER_KEM       = "X-PQC-KEM";

    private final PqcTransportConfig config;
    private final PqcSessionManager  sessionManager;

    public PqcTransportInterceptor(PqcTransportConfig config,
                                   PqcSessionManager sessionManager) {
        this.config = config;
        this.sessionManager = sessionManager;
    }

    @NotNull
    @Override
    public Response intercept(Chain chain) throws IOException {
        Request original = chain.request();
        // encodedPath leaves out the query string, and the handshake check is an exact match, so
        // "/api/pqc-handshake/init/" with a trailing slash would be encrypted.
        String path = original.url().encodedPath();

        // Skip handshake, stream endpoints, or if no body
        if (!config.isEnabled()
                || path.equals(config.getHandshakeEndpoint())
                || path.startsWith("/api/v3/crypto/stream/")
                || path.startsWith("/api/v3/interoperability/")
                || original.body() == null) {
            return chain.proceed(original);
        }

        devLogger.info(">>> PQC Transport Interceptor invoked for URL: {}", original.url());
        // The identity hash lets the logs show whether interceptors share one manager instance.
        devLogger.debug("Interceptor’s sessionManager = {}", System.identityHashCode(sessionManager));

        // get or create session
        PqcTransportSession session;
        try {
            session = sessionManager.getSession();
        } catch (ApiException e) {
            // Interceptor.intercept may only throw IOException, so the handshake's ApiException is
            // wrapped.
            throw new IOException("Failed to establish PQC transport session", e);
        }

        // read the raw request body
        Buffer buf = new Buffer();
        // The whole body is copied into memory before encryption.
        original.body().writeTo(buf);
        byte[] plain = buf.readByteArray();

        // encrypt the payload with the session key
        byte[] encrypted;
        try {
            // getEncoded supplies the raw key bytes; the ciphertext layout is set by
            // encryptDataRaw and must match what the server decrypts.
            encrypted = PqcClientCryptoUtil.encryptDataRaw(
                    session.getAesKey().getEncoded(), plain);
        } catch (Exception e) {
            throw new IOException("Failed to encrypt request payload", e);
        }

        devLogger.debug(">>> Encrypted payload rawString:\n{}",
                new String(encrypted, StandardCharsets.ISO_8859_1));
        devLogger.debug(">>> Encrypted payload Base64:\n{}",
                Base64.getEncoder().encodeToString(encrypted));

        // build the new request with the encrypted body and transport headers
        Request encryptedReq = original.newBuilder()
                .header(HEADER_TRANSPORT, "true")
                .header(HEADER_SESSION,   session.getSessionId())
                .method(original.method(), 
                        RequestBody.create(encrypted, MEDIA_BINARY))
                .build();

        // send the encrypted request to the server
        Response resp = chain.proceed(encryptedReq);
        // A missing body becomes an empty array that is still passed to decryption, and every
        // response is decrypted whatever its status code. bytes() reads the body fully and closes
        // it.
        byte[] cipherResp = resp.body() != null ? resp.body().bytes() : new byte[0];

        // decrypt the response with the session key
        byte[] decrypted;
        try {
            decrypted = PqcClientCryptoUtil.decryptDataRaw(
                    session.getAesKey().getEncoded(), cipherResp);
        } catch (Exception e) {
            throw new IOException("Failed to decrypt response payload", e);
        }

        // build the final JSON response
        return resp.newBuilder()
                .removeHeader(HEADER_TRANSPORT)
                .removeHeader(HEADER_SESSION)
                .header("Content-Type", MEDIA_JSON.toString())
                .removeHeader("Content-Length")
                .body(ResponseBody.create(decrypted, MEDIA_JSON))
                .build();
    }
}
