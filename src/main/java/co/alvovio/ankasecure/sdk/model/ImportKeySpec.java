package co.alvovio.ankasecure.sdk.model;

import java.time.ZonedDateTime;
import java.util.List;

/**
 * Key to import: public key material (or, for composite keys, its components) plus the
 * metadata to give it.
 *
 * <p>Built with the setters, or read with Gson from a key export JSON file: the field names
 * match the export's, and export-only fields (status, usageCount, ...) are ignored. Unset fields
 * stay null and are left out of the import request.</p>
 */
public final class ImportKeySpec {

    private String kid;
    private String kty;
    private String alg;
    private String type;                  // KEM | KEY_WRAP | KEY_AGREEMENT | DIRECT | SIGNATURE
    private String publicKey;             // Base64 X.509 SubjectPublicKeyInfo
    private String kdf;
    private String verificationPolicy;    // ALL_REQUIRED | ANY_SUFFICIENT

    private List<String> keyOps;
    private Boolean exportable;

    private Integer maxUsageLimit;
    private Integer softUsageLimit;

    private List<KeyComponentImportSpec> components; // composite keys only

    private ZonedDateTime expiresAt;
    private ZonedDateTime softLimitExpiration;

    public ImportKeySpec() {
    }

    public String getKid() {
        return kid;
    }

    public void setKid(String kid) {
        this.kid = kid;
    }

    public String getKty() {
        return kty;
    }

    public void setKty(String kty) {
        this.kty = kty;
    }

    public String getAlg() {
        return alg;
    }

    public void setAlg(String alg) {
        this.alg = alg;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getPublicKey() {
        return publicKey;
    }

    public void setPublicKey(String publicKey) {
        this.publicKey = publicKey;
    }

    public String getKdf() {
        return kdf;
    }

    public void setKdf(String kdf) {
        this.kdf = kdf;
    }

    public String getVerificationPolicy() {
        return verificationPolicy;
    }

    public void setVerificationPolicy(String verificationPolicy) {
        this.verificationPolicy = verificationPolicy;
    }

    public List<String> getKeyOps() {
        return keyOps;
    }

    public void setKeyOps(List<String> keyOps) {
        this.keyOps = keyOps;
    }

    public Boolean getExportable() {
        return exportable;
    }

    public void setExportable(Boolean exportable) {
        this.exportable = exportable;
    }

    public Integer getMaxUsageLimit() {
        return maxUsageLimit;
    }

    public void setMaxUsageLimit(Integer maxUsageLimit) {
        this.maxUsageLimit = maxUsageLimit;
    }

    public Integer getSoftUsageLimit() {
        return softUsageLimit;
    }

    public void setSoftUsageLimit(Integer softUsageLimit) {
        this.softUsageLimit = softUsageLimit;
    }

    public List<KeyComponentImportSpec> getComponents() {
        return components;
    }

    public void setComponents(List<KeyComponentImportSpec> components) {
        this.components = components;
    }

    public ZonedDateTime getExpiresAt() {
        return expiresAt;
    }

    public void setExpiresAt(ZonedDateTime expiresAt) {
        this.expiresAt = expiresAt;
    }

    public ZonedDateTime getSoftLimitExpiration() {
        return softLimitExpiration;
    }

    public void setSoftLimitExpiration(ZonedDateTime softLimitExpiration) {
        this.softLimitExpiration = softLimitExpiration;
    }
}
