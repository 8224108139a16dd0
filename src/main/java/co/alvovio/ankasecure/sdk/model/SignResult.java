package co.alvovio.ankasecure.sdk.model;

import co.alvovio.ankasecure.sdk.model.warning.CryptoWarning;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * Result of signing operation with actual algorithm and key used.
 * 
 * <p>
 * Contains the JWS token along with details about the actual
 * algorithm and key that were used for signing, which may
 * differ from what was requested.
 */
public final class SignResult {

    /**
     * Only the token is mandatory; the key and algorithm fields stay null when the builder never
     * sets them.
     */
    private final String jwsToken;
    private final String keyRequested;
    private final String actualKeyUsed;
    private final String algorithmUsed;
    private final List<CryptoWarning> warnings;

    private SignResult(final Builder builder) {
        // Fails fast with a NullPointerException naming "jwsToken", so a result without a token
        // can never be built.
        this.jwsToken = Objects.requireNonNull(builder.jwsToken, "jwsToken");
        this.keyRequested = builder.keyRequested;
        this.actualKeyUsed = builder.actualKeyUsed;
        this.algorithmUsed = builder.algorithmUsed;
        // A null or empty warning list both become null, so callers must test for null rather than
        // isEmpty(). A non-empty list is copied and wrapped, so later changes to the builder or to
        // the caller's list do not reach this result.
        this.warnings = builder.warnings != null && !builder.warnings.isEmpty()
                ? Collections.unmodifiableList(new ArrayList<>(builder.warnings))
                : null;
    }

    /**
     * Gets the JWS token containing the signed data.
     * 
     * @return the JWS token
     */
    public String getJwsToken() {
        return jwsToken;
    }

    /**
     * Gets the key ID that was requested for signing.
     * 
     * @return the requested key ID
     */
    public String getKeyRequested() {
        return keyRequested;
    }

    /**
     * Gets the key ID that was actually used for signing.
     * 
     * @return the actual key used
     */
    public String getActualKeyUsed() {
        return actualKeyUsed;
    }

    /**
     * Gets the algorithm that was used for signing.
     * 
     * @return the algorithm used
     */
    public String getAlgorithmUsed() {
        return algorithmUsed;
    }

    /**
     * Gets any warnings generated during the signing operation.
     * 
     * @return the list of warnings, or null if no warnings
     */
    public List<CryptoWarning> getWarnings() {
        // Returns null, not an empty list, when no warnings were recorded; a returned list rejects
        // modification.
        return warnings;
    }

    /**
     * Creates a new builder for SignResult.
     * 
     * @return new builder instance
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Builder for SignResult.
     */
    public static final class Builder {
        private String jwsToken;
        private String keyRequested;
        private String actualKeyUsed;
        private String algorithmUsed;
        private List<CryptoWarning> warnings;

        private Builder() {
        }

        public Builder jwsToken(String jwsToken) {
            this.jwsToken = jwsToken;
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
            this.warnings = warnings;
            return this;
        }

        /**
         * Creates the backing list on first use; a list handed in earlier through warnings(...) is
         * appended to directly.
         */
        public Builder addWarning(CryptoWarning warning) {
            if (this.warnings == null) {
                this.warnings = new ArrayList<>();
            }
            this.warnings.add(warning);
            return this;
        }

        public SignResult build() {
            return new SignResult(this);
        }
    }
}
