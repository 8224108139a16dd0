/*
 * Mutable bean holding one exported key: a public no-arg constructor plus a getter and setter per
 * field. There is no validation, defaulting or copying, so each value is stored and returned
 * exactly as set, with lists and dates by reference. Its ZonedDateTime fields are among the types
 * JsonUtils writes as ISO_OFFSET_DATE_TIME strings. JsonUtils also leaves null fields out, so an
 * unset field disappears from written JSON instead of appearing as null.
 */
package co.alvovio.ankasecure.sdk.model;

import java.time.ZonedDateTime;
import java.util.List;

/**
 * Exported key: public key material plus the key's metadata.
 *
 * <p>Field names match the JSON names of a key export, so an export file can be read back into
 * this type with Gson (given a ZonedDateTime adapter). Every field may be null.</p>
 */
public final class ExportedKeySpec {

    /**
     * Field names double as JSON names, so renaming a field changes the JSON this type reads and
     * writes.
     */
    private String kid;
    private String kty;
    private String alg;
    private String publicKey;             // Base64 X.509 SubjectPublicKeyInfo; null for symmetric keys
    private String kdf;

    private List<String> keyOps;
    /**
     * Wrapper types are used here and for the Integer counters, so a value missing from the input
     * stays null rather than becoming false or zero.
     */
    private Boolean exportable;

    private String type;                  // key management method, e.g. KEM, SIGNATURE
    private String verificationPolicy;    // ALL_REQUIRED | ANY_SUFFICIENT
    private String origin;                // GENERATED | IMPORTED
    private Boolean restricted;
    private String status;

    /**
     * Held by reference like keyOps, so changes made to the list after setting show through
     * getComponents.
     */
    private List<KeyComponent> components; // composite keys only

    /**
     * The dates keep their zone offset; written through JsonUtils they come out as ISO offset
     * strings, and nulls are omitted.
     */
    private ZonedDateTime createdAt;
    private ZonedDateTime expiresAt;
    private ZonedDateTime softLimitExpiration;
    private ZonedDateTime lastUsedAt;

    private Integer usageCount;
    private Integer softUsageLimit;
    private Integer maxUsageLimit;

    private String nextKid;
    private String previousKid;

    /**
     * Gson can build an instance through this constructor before filling the fields from JSON.
     */
    public ExportedKeySpec() {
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

    public List<String> getKeyOps() {
        return keyOps;
    }

    /**
     * Stores the caller's list itself, so later edits by the caller change this object's keyOps
     * too.
     */
    public void setKeyOps(List<String> keyOps) {
        this.keyOps = keyOps;
    }

    /**
     * May return null; unboxing the result into a boolean would then throw NullPointerException.
     */
    public Boolean getExportable() {
        return exportable;
    }

    public void setExportable(Boolean exportable) {
        this.exportable = exportable;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getVerificationPolicy() {
        return verificationPolicy;
    }

    public void setVerificationPolicy(String verificationPolicy) {
        this.verificationPolicy = verificationPolicy;
    }

    public String getOrigin() {
        return origin;
    }

    public void setOrigin(String origin) {
        this.origin = origin;
    }

    /**
     * May return null like getExportable, so check before unboxing.
     */
    public Boolean getRestricted() {
        return restricted;
    }

    public void setRestricted(Boolean restricted) {
        this.restricted = restricted;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public List<KeyComponent> getComponents() {
        return components;
    }

    public void setComponents(List<KeyComponent> components) {
        this.components = components;
    }

    public ZonedDateTime getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(ZonedDateTime createdAt) {
        this.createdAt = createdAt;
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

    public ZonedDateTime getLastUsedAt() {
        return lastUsedAt;
    }

    public void setLastUsedAt(ZonedDateTime lastUsedAt) {
        this.lastUsedAt = lastUsedAt;
    }

    /**
     * Null when the count was absent, so unboxing into an int without a check can throw
     * NullPointerException.
     */
    public Integer getUsageCount() {
        return usageCount;
    }

    public void setUsageCount(Integer usageCount) {
        this.usageCount = usageCount;
    }

    public Integer getSoftUsageLimit() {
        return softUsageLimit;
    }

    public void setSoftUsageLimit(Integer softUsageLimit) {
        this.softUsageLimit = softUsageLimit;
    }

    public Integer getMaxUsageLimit() {
        return maxUsageLimit;
    }

    public void setMaxUsageLimit(Integer maxUsageLimit) {
        this.maxUsageLimit = maxUsageLimit;
    }

    public String getNextKid() {
        return nextKid;
    }

    public void setNextKid(String nextKid) {
        this.nextKid = nextKid;
    }

    public String getPreviousKid() {
        return previousKid;
    }

    public void setPreviousKid(String previousKid) {
        this.previousKid = previousKid;
    }
}
