/*
 * Keeps one cached transport session and replaces it through a KEM handshake when none exists or
 * the cached one is older than the configured TTL. getSession runs entirely under a ReentrantLock,
 * so concurrent callers wait for a single handshake and then share its result. invalidateSession
 * clears the cache under the same lock, so the next getSession call performs a fresh handshake. A
 * handshake makes a client keypair, sends the Base64 public key, and decapsulates the server's
 * ciphertext with the private key to get the AES key bytes.
 */
package co.alvovio.ankasecure.sdk.transport;

import co.alvovio.ankasecure.openapi.client.AnkaSecureOpenApiClient;
import co.alvovio.ankasecure.sdk.util.PqcClientCryptoUtil;
import co.alvovio.secure.client.invoker.ApiException;
import co.alvovio.secure.client.pqc.model.PqcHandshakeResponse;

import java.time.Instant;
import java.util.Base64;
import java.util.concurrent.locks.ReentrantLock;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * Thread-safe manager for PQC transport sessions.
 * Handles handshake orchestration if no valid session exists.
 */
public final class PqcSessionManager {

    private final AnkaSecureOpenApiClient client;
    private final PqcTransportConfig config;
    private final String kemAlgorithm;
    private final ReentrantLock lock = new ReentrantLock();
    /**
     * Read and written only while lock is held; null means the next getSession call must
     * handshake.
     */
    private PqcTransportSession currentSession;

    public PqcSessionManager(AnkaSecureOpenApiClient client,
                             PqcTransportConfig config,
                             String kemAlgorithm) {
        this.client = client;
        this.config = config;
        this.kemAlgorithm = kemAlgorithm;
    }

    public PqcTransportSession getSession() throws ApiException {
        lock.lock();
        try {
            if (currentSession != null) {
                // Example: with a TTL of 600 s, a session created at t is reused at t+599 s, but
                // at t+600 s isBefore is false and a new handshake runs.
                Instant expiry = currentSession.getCreatedAt().plus(config.getSessionTtl());
                if (Instant.now().isBefore(expiry)) {
                    return currentSession;
                }
            }

            // Generate new client-side KEM keypair
            PqcClientCryptoUtil.GeneratedKeyPair pair = PqcClientCryptoUtil.generateKeyPair(kemAlgorithm);
            // Only the public half of the pair is sent in the handshake; the private key is used
            // locally for decapsulation.
            String pubKeyB64 = pair.publicKeyBase64();
            // Perform handshake using client with specified KEM
            PqcHandshakeResponse resp = client.performHandshake(pubKeyB64, kemAlgorithm);
            // Decapsulate AES key and register
            byte[] ciphertext = Base64.getDecoder().decode(resp.getCiphertextBase64());
            byte[] aesKeyBytes = PqcClientCryptoUtil.decapsulateKem(
                    pair.privateKey(), kemAlgorithm, ciphertext);
            // The decapsulated bytes are wrapped as they are, so their length decides the AES key
            // size.
            SecretKey aesKey = new SecretKeySpec(aesKeyBytes, "AES");

            // createdAt is taken after the handshake finishes. If any earlier step throws,
            // currentSession keeps its old value and the next call retries.
            currentSession = new PqcTransportSession(
                    resp.getSessionId(),
                    aesKey,
                    Instant.now()
            );
            return currentSession;
        } finally {
            // Releasing in finally stops a failed handshake from leaving the lock held and
            // blocking every later caller.
            lock.unlock();
        }
    }

    /**
     * No server call is made; the cached session is just dropped.
     */
    public void invalidateSession() {
        lock.lock();
        try {
            this.currentSession = null;
        } finally {
            lock.unlock();
        }
    }
}
