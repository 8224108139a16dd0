package co.alvovio.ankasecure.sdk.model;

import co.alvovio.ankasecure.sdk.model.warning.CryptoWarning;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * JWE encryption result of encryption operations
 *
 * <p><b>Example 1: Success</b></p>
 * <pre>
 * EncryptResult result = client.encrypt(plaintext);
 * if (result.getWarnings() == null) {
 *     System.out.println("✅ Success: " + result.getJweToken());
 * }
 * </pre>
 *
 * <p><b>Example 2: Fallback Warning</b></p>
 * <pre>
 * EncryptResult result = client.encrypt(plaintext);
 * if (result.getWarnings() != null) {
 *     for (CryptoWarning w : result.getWarnings()) {
 *         if ("kid_fallback".equals(w.getType())) {
 *             System.out.println("⚠️ Expected: " + result.getKeyRequested());
 *             System.out.println("⚠️ Used: " + result.getActualKeyUsed());
 *             System.out.println("Message: " + w.getMessage());
 *         }
 *     }
 * }
 * // But result.jweToken is still valid!
 * return result.getJweToken();
 * </pre>
 */
public final class EncryptResult {
    /**
     * Immutable once built. All fields are final, and warnings is either null or an unmodifiable
     * copy.
     */
    private final String jweToken;
    private final String keyRequested;
    private final String actualKeyUsed;
    private final String algorithmUsed;
    private final List<CryptoWarning> warnings;

    private EncryptResult(Builder builder) {
        // jweToken is the only required field. build() throws NullPointerException with the
        // message "jweToken" when it was never set. The key IDs and the algorithm may stay null.
        this.jweToken = Objects.requireNonNull(builder.jweToken, "jweToken");
        this.keyRequested = builder.keyRequested;
        this.actualKeyUsed = builder.actualKeyUsed;
        this.algorithmUsed = builder.algorithmUsed;
        // A null or empty warning list is stored as null, never as an empty list, so callers must
        // test getWarnings() for null before iterating. The copy cuts the tie to the builder's
        // list, so later addWarning calls on the same builder do not change this result.
        this.warnings = builder.warnings != null && !builder.warnings.isEmpty()
                ? Collections.unmodifiableList(new ArrayList<>(builder.warnings))
                : null;
    }

    /**
     * The JWE compact serialization token
     *
     * <p>Always valid and ready to use, even if warnings exist.</p>
     *
     * <p><b>Example:</b></p>
     * <pre>
     * EncryptResult result = client.encrypt(plaintext);
     * // This is ALWAYS valid (unless exception thrown)
     * String token = result.getJweToken();
     * storage.save(token);
     * </pre>
     */
    public String getJweToken() {
        return jweToken;
    }

    /**
     * The key ID that was requested
     *
     * <p>This is the key the server was expected to use (typically the primary/active key).</p>
     *
     * <p>If different from {@link #getActualKeyUsed()}, a fallback occurred.</p>
     *
     * <p><b>Example:</b></p>
     * <pre>
     * if (result.getKeyRequested() != null &&
     *     !result.getKeyRequested().equals(result.getActualKeyUsed())) {
     *     System.out.println("⚠️ Key fallback occurred");
     * }
     * </pre>
     */
    public String getKeyRequested() {
        return keyRequested;
    }

    /**
     * The actual key ID that was used
     *
     * <p>This may be different from {@link #getKeyRequested()} if a fallback occurred.</p>
     *
     * <p>Critical for audit trails and rotation tracking.</p>
     *
     * <p><b>Example:</b></p>
     * <pre>
     * System.out.println("Token encrypted with key: " + result.getActualKeyUsed());
     * </pre>
     */
    public String getActualKeyUsed() {
        return actualKeyUsed;
    }

    /**
     * The JWE algorithm that was used
     *
     * <p>Example: "RSA-OAEP-256", "RSA-OAEP-HYBRID-CMV-256"</p>
     *
     * <p><b>Example:</b></p>
     * <pre>
     * System.out.println("Used algorithm: " + result.getAlgorithmUsed());
     * </pre>
     */
    public String getAlgorithmUsed() {
        return algorithmUsed;
    }

    /**
     * Any warnings that occurred
     *
     * <p>Null if no warnings. Otherwise contains key fallback information.</p>
     *
     * <p><b>Critical:</b> The JWE token is still valid even if warnings exist.</p>
     *
     * <p><b>Example: Handle warnings without breaking flow</b></p>
     * <pre>
     * EncryptResult result = client.encrypt(plaintext);
     *
     * if (result.getWarnings() != null) {
     *     for (CryptoWarning w : result.getWarnings()) {
     *         // Log but don't throw
     *         logger.warn("Encryption warning: {}", w.getMessage());
     *
     *         if ("kid_fallback".equals(w.getType())) {
     *             // Keys are misaligned - monitor rotation
     *             metrics.increment("key_mismatch");
     *             alertOnCall("Key rotation may be stuck");
     *         }
     *     }
     * }
     *
     * // Always use the token - it's valid
     * return result.getJweToken();
     * </pre>
     */
    public List<CryptoWarning> getWarnings() {
        // Null when there were no warnings. A non-null list is unmodifiable and holds at least one
        // entry.
        return warnings;
    }

    /**
     * Create a builder for EncryptResult
     *
     * <p><b>Example:</b></p>
     * <pre>
     * EncryptResult result = EncryptResult.builder()
     *     .jweToken(token)
     *     .keyRequested("dek-current")
     *     .actualKeyUsed("dek-current")
     *     .algorithmUsed("RSA-OAEP-256")
     *     .build();
     * </pre>
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Builder for EncryptResult
     */
    public static final class Builder {
        private String jweToken;
        private String keyRequested;
        private String actualKeyUsed;
        private String algorithmUsed;
        private List<CryptoWarning> warnings;

        private Builder() {}

        public Builder jweToken(String jweToken) {
            this.jweToken = jweToken;
            return this;
        }

        public Builder keyRequested(String keyRequested) {
            this.keyRequested = keyRequested;
            return this;
        }

        public Builder actualKeyUsed(String actualKeyUsed) {
            this.actualKeyUsed = actualKeyUsed;
            return this;
        }

        public Builder algorithmUsed(String algorithmUsed) {
            this.algorithmUsed = algorithmUsed;
            return this;
        }

        public Builder warnings(List<CryptoWarning> warnings) {
            // Stores the caller's list itself. A following addWarning appends to that same list,
            // and it throws if that list cannot be modified.
            this.warnings = warnings;
            return this;
        }

        public Builder addWarning(CryptoWarning warning) {
            // Creates the list only on first use, so a builder given no warnings keeps null.
            if (this.warnings == null) {
                this.warnings = new ArrayList<>();
            }
            this.warnings.add(warning);
            return this;
        }

        public EncryptResult build() {
            // Each call makes a new result with its own copy of the warnings, so one builder can
            // produce several independent results.
            return new EncryptResult(this);
        }
    }
}
