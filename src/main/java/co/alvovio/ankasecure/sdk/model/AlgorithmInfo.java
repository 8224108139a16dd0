/*
 * A mutable bean holding one algorithm's metadata: key type, algorithm name, key operations,
 * lifecycle status with optional sunset date and advisory, security level, standards and category.
 * The two list fields are never null: the setters turn null into an empty list and copy the given
 * list, and the getters return unmodifiable copies. So callers cannot change the stored lists from
 * outside. equals and hashCode cover all nine fields.
 */
package co.alvovio.ankasecure.sdk.model;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * Metadata describing a single algorithm.
 * <p>
 * It contains descriptive information about an
 * algorithm such as its key type, operations, security level, and lifecycle
 * status.
 * </p>
 */
public final class AlgorithmInfo {

    /**
     * Status of the algorithm.
     */
    public enum Status { RECOMMENDED, LEGACY, EXPERIMENTAL }

    /** Cryptographic category of the algorithm. */
    public enum Category { CLASSICAL, POST_QUANTUM, HYBRID }

    private String kty;
    private String alg;
    /**
     * Starts as an empty list rather than null, so getKeyOps works before any setter is called.
     */
    private List<String> keyOps = Collections.emptyList();
    private Status status;
    private LocalDate sunsetDate;
    private String advisory;
    /**
     * Boxed, so an unknown level can stay null.
     */
    private Integer securityLevel;
    private List<String> standards = Collections.emptyList();
    private Category category;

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

    public List<String> getKeyOps() {
        // List.copyOf returns an unmodifiable copy and throws NullPointerException if the stored
        // list holds a null element.
        return List.copyOf(keyOps);
    }

    public void setKeyOps(List<String> keyOps) {
        // Copies into a new ArrayList, so later changes to the caller's list are not seen here.
        this.keyOps = keyOps == null ? Collections.emptyList() : new ArrayList<>(keyOps);
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public LocalDate getSunsetDate() {
        return sunsetDate;
    }

    public void setSunsetDate(LocalDate sunsetDate) {
        this.sunsetDate = sunsetDate;
    }

    public String getAdvisory() {
        return advisory;
    }

    public void setAdvisory(String advisory) {
        this.advisory = advisory;
    }

    public Integer getSecurityLevel() {
        return securityLevel;
    }

    public void setSecurityLevel(Integer securityLevel) {
        this.securityLevel = securityLevel;
    }

    public List<String> getStandards() {
        return List.copyOf(standards);
    }

    public void setStandards(List<String> standards) {
        // Same null-to-empty and copy rule as setKeyOps.
        this.standards = standards == null ? Collections.emptyList() : new ArrayList<>(standards);
    }

    public Category getCategory() {
        return category;
    }

    public void setCategory(Category category) {
        this.category = category;
    }

    @Override
    public String toString() {
        return "AlgorithmInfo{"
                + "kty='" + kty + '\''
                + ", alg='" + alg + '\''
                + ", keyOps=" + keyOps
                + ", status=" + status
                + ", sunsetDate=" + sunsetDate
                + ", advisory='" + advisory + '\''
                + ", securityLevel=" + securityLevel
                + ", standards=" + standards
                + ", category=" + category
                + '}';
    }

    /**
     * Enums are compared with ==. Lists are compared element by element in order, so the same
     * operations in a different order are unequal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof AlgorithmInfo that)) return false;
        return Objects.equals(kty, that.kty)
                && Objects.equals(alg, that.alg)
                && Objects.equals(keyOps, that.keyOps)
                && status == that.status
                && Objects.equals(sunsetDate, that.sunsetDate)
                && Objects.equals(advisory, that.advisory)
                && Objects.equals(securityLevel, that.securityLevel)
                && Objects.equals(standards, that.standards)
                && category == that.category;
    }

    /**
     * Uses the same fields as equals. Changing any field after the object is used as a hash key
     * changes its hash.
     */
    @Override
    public int hashCode() {
        return Objects.hash(kty, alg, keyOps, status, sunsetDate,
                advisory, securityLevel, standards, category);
    }
}
