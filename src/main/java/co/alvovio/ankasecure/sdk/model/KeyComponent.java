package co.alvovio.ankasecure.sdk.model;

/**
 * One component of a composite (hybrid) key, as returned by a key export.
 */
public final class KeyComponent {

    /**
     * Field names match the JSON names of an export, so Gson reads and writes them unchanged.
     */
    private final String role;        // e.g. "classical", "pqc"
    private final String algorithm;   // e.g. "X25519", "ML-KEM-768"
    private final String family;      // CLASSICAL | POST_QUANTUM
    private final String publicKey;   // Base64 X.509 SubjectPublicKeyInfo

    public KeyComponent(String role, String algorithm, String family, String publicKey) {
        this.role = role;
        this.algorithm = algorithm;
        this.family = family;
        this.publicKey = publicKey;
    }

    public String getRole() {
        return role;
    }

    public String getAlgorithm() {
        return algorithm;
    }

    public String getFamily() {
        return family;
    }

    public String getPublicKey() {
        return publicKey;
    }
}
