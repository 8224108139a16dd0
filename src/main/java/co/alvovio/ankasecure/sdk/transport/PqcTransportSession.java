package co.alvovio.ankasecure.sdk.transport;

import java.time.Instant;

import javax.crypto.SecretKey;

/**
 * Represents an active PQC transport session.
 * Holds the session ID, AES symmetric key, and creation timestamp.
 */
public final class PqcTransportSession {

    private final String sessionId;
    private final SecretKey aesKey;
    /**
     * Taken from the client clock when the handshake completes, and the base for TTL expiry.
     */
    private final Instant createdAt;

    /**
     * Package-private, so sessions are only created inside this package. All fields are final, so
     * a session never changes after creation.
     */
    PqcTransportSession(String sessionId, SecretKey aesKey, Instant createdAt) {
        this.sessionId = sessionId;
        this.aesKey = aesKey;
        this.createdAt = createdAt;
    }

    public String getSessionId() {
        return sessionId;
    }

    public SecretKey getAesKey() {
        return aesKey;
    }

    public Instant getCreatedAt() {
        return createdAt;
    }
}
