/*
 * Holds the attributes of one managed key as a fixed snapshot: the constructor takes all seventeen
 * values at once and the getters only return them, as there are no setters. Nothing is validated,
 * so any field, kid included, may be null, and the Boolean and Integer fields give null rather
 * than a default when a value is absent. The three helpers at the end classify the key from its
 * kty string alone.
 */
package co.alvovio.ankasecure.sdk.model;

import java.time.ZonedDateTime;
import java.util.List;

/**
 * Metadata describing a single managed key.
 */
public final class KeyMetadata {

    private final String kid;
    private final String kty;
    private final String alg;
    private final String kdf;

    private final List<String> keyOps;
    /**
     * Boxed types keep an absent value as null; unboxing one into a boolean or int, as in if
     * (getExportable()), throws NullPointerException.
     */
    private final Boolean exportable;

    private final KeyOrigin origin;
    private final Boolean restricted;
    private final String status;

    private final ZonedDateTime createdAt;
    private final ZonedDateTime expiresAt;
    private final ZonedDateTime softLimitExpiration;

    private final Integer usageCount;

    private final Integer softUsageLimit;
    private final Integer maxUsageLimit;

    private final String nextKid;
    private final String previousKid;

    public KeyMetadata(
            String kid,
            String kty,
            String alg,
            String kdf,
            List<String> keyOps,
            Boolean exportable,
            KeyOrigin origin,
            Boolean restricted,
            String status,
            ZonedDateTime createdAt,
            ZonedDateTime expiresAt,
            ZonedDateTime softLimitExpiration,
            Integer usageCount,
            Integer softUsageLimit,
            Integer maxUsageLimit,
            String nextKid,
            String previousKid) {
        this.kid = kid;
        this.kty = kty;
        this.alg = alg;
        this.kdf = kdf;
        // List.copyOf gives an unmodifiable copy, so later edits to the caller's list do not show
        // here and getKeyOps can hand it out directly; it throws NullPointerException if any
        // element is null, while a null list stays null rather than becoming empty.
        this.keyOps = keyOps != null ? List.copyOf(keyOps) : null;
        this.exportable = exportable;
        this.origin = origin;
        this.restricted = restricted;
        this.status = status;
        this.createdAt = createdAt;
        this.expiresAt = expiresAt;
        this.softLimitExpiration = softLimitExpiration;
        this.usageCount = usageCount;
        this.softUsageLimit = softUsageLimit;
        this.maxUsageLimit = maxUsageLimit;
        this.nextKid = nextKid;
        this.previousKid = previousKid;
    }

    public String getKid() {
        return kid;
    }

    public String getKty() {
        return kty;
    }

    public String getAlg() {
        return alg;
    }

    public String getKdf() {
        return kdf;
    }

    public List<String> getKeyOps() {
        return keyOps;
    }

    public Boolean getExportable() {
        return exportable;
    }

    public KeyOrigin getOrigin() {
        return origin;
    }

    public Boolean getRestricted() {
        return restricted;
    }

    public String getStatus() {
        return status;
    }

    public ZonedDateTime getCreatedAt() {
        return createdAt;
    }

    public ZonedDateTime getExpiresAt() {
        return expiresAt;
    }

    public ZonedDateTime getSoftLimitExpiration() {
        return softLimitExpiration;
    }

    public Integer getUsageCount() {
        return usageCount;
    }

    public Integer getSoftUsageLimit() {
        return softUsageLimit;
    }

    public Integer getMaxUsageLimit() {
        return maxUsageLimit;
    }

    public String getNextKid() {
        return nextKid;
    }

    public String getPreviousKid() {
        return previousKid;
    }

    // --------- PQC HELPERS ---------

    public boolean isComposite() {
        // This is a prefix test, so "COMPOSITE_KEM_COMBINE", "COMPOSITE_SIGNATURE" and any other
        // "COMPOSITE_" value all count as composite; a null kty gives false.
        return kty != null && kty.startsWith("COMPOSITE_");
    }

    public boolean isCompositeKem() {
        // The constant comes first, so a null kty gives false; a composite kty other than the two
        // exact strings tested here is composite yet neither KEM nor signature.
        return "COMPOSITE_KEM_COMBINE".equals(kty);
    }

    public boolean isCompositeSignature() {
        return "COMPOSITE_SIGNATURE".equals(kty);
    }
}
