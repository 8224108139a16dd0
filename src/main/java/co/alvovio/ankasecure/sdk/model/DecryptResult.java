package co.alvovio.ankasecure.sdk.model;

/**
 * Result of an in-memory decryption: the plaintext plus the key and algorithm details.
 *
 * <pre>
 * DecryptResult result = sdk.decrypt(jweToken);
 * byte[] plain = result.getDecryptedData();
 * System.out.println("Key used: " + result.getMeta().getActualKeyUsed());
 * </pre>
 */
public final class DecryptResult {

    /**
     * Immutable once built. The byte array is held as given, not copied.
     */
    private final byte[] decryptedData;
    private final DecryptResultMetadata meta;

    private DecryptResult(Builder builder) {
        this.decryptedData = builder.decryptedData;
        this.meta = builder.meta;
    }

    /** The decrypted plaintext bytes. */
    public byte[] getDecryptedData() {
        return decryptedData;
    }

    /** Key requested, key used, algorithm and warnings of the decryption. */
    public DecryptResultMetadata getMeta() {
        return meta;
    }

    /**
     * Create a builder for DecryptResult
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Builder for DecryptResult
     */
    public static final class Builder {
        private byte[] decryptedData;
        private DecryptResultMetadata meta;

        private Builder() {}

        public Builder decryptedData(byte[] decryptedData) {
            this.decryptedData = decryptedData;
            return this;
        }

        public Builder meta(DecryptResultMetadata meta) {
            this.meta = meta;
            return this;
        }

        public DecryptResult build() {
            return new DecryptResult(this);
        }
    }
}
