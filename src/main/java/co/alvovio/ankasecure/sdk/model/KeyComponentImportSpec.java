package co.alvovio.ankasecure.sdk.model;

/**
 * One component of a composite (hybrid) key to import; the input counterpart of
 * {@link KeyComponent}.
 */
public final class KeyComponentImportSpec {

    /**
     * Same field names as {@link KeyComponent}, so the components of an export JSON file can be
     * read straight into this type.
     */
    private String role;        // e.g. "classical", "pqc"
    private String algorithm;   // e.g. "X25519", "ML-KEM-768"
    private String family;      // CLASSICAL | POST_QUANTUM, optional
    private String publicKey;   // Base64 X.509 SubjectPublicKeyInfo

    public KeyComponentImportSpec() {
    }

    public KeyComponentImportSpec(String role, String algorithm, String family, String publicKey) {
        this.role = role;
        this.algorithm = algorithm;
        this.family = family;
        this.publicKey = publicKey;
    }

    public String getRole() {
        return role;
    }

    public void setRole(String role) {
        this.role = role;
    }

    public String getAlgorithm() {
        return algorithm;
    }

    public void setAlgorithm(String algorithm) {
        this.algorithm = algorithm;
    }

    public String getFamily() {
        return family;
    }

    public void setFamily(String family) {
        this.family = family;
    }

    public String getPublicKey() {
        return publicKey;
    }

    public void setPublicKey(String publicKey) {
        this.publicKey = publicKey;
    }
}
