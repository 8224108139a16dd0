package co.alvovio.ankasecure.sdk.model;

/**
 * Contains the AES key and session metadata after a successful PQC handshake.
 *
 * <p>Immutable data class for holding handshake results</p>
 */
public final class PqcHandshakeResult {

    /** AES key obtained from the handshake */
    private final byte[] aesKey;

    /** Session identifier returned by server */
    private final String sessionId;

    /**
     * Stores the given array as is, and getAesKey returns that same array.
     */
    public PqcHandshakeResult(byte[] aesKey, String sessionId) {
        this.aesKey = aesKey;
        this.sessionId = sessionId;
    }

    /**
     * Get the AES encryption key
     *
     * <p><b>Example:</b></p>
     * <pre>
     * byte[] key = result.getAesKey();
     * // Use key for encryption...
     * </pre>
     */
    public byte[] getAesKey() {
        return aesKey;
    }

    /**
     * Get the session identifier
     *
     * <p><b>Example:</b></p>
     * <pre>
     * System.out.println("Session ID: " + result.getSessionId());
     * </pre>
     */
    public String getSessionId() {
        return sessionId;
    }

    @Override
    public String toString() {
        // The key bytes are kept out of the string, and only the session ID is shown.
        return "PqcHandshakeResult(sessionId=" + sessionId + ", aesKey=***hidden***)";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof PqcHandshakeResult)) return false;
        PqcHandshakeResult other = (PqcHandshakeResult) o;
        // Identity is the session ID alone, so two results with the same session but different
        // keys are equal.
        return sessionId.equals(other.sessionId);
    }

    @Override
    public int hashCode() {
        return sessionId.hashCode();
    }
}
