/*
 * Holds a fixed set of optional criteria for listing algorithms, assembled through the nested
 * Builder. The Builder gathers values in mutable fields and insertion-ordered sets. build passes
 * the Builder to the private constructor, which copies each non-empty set into an unmodifiable set
 * and stores null for each empty one. So null means "not filtered" for every criterion, and
 * hasFilters simply checks for any non-null criterion.
 */
package co.alvovio.ankasecure.sdk.model;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Filter criteria for listing algorithms.
 *
 * <p>Use the builder to specify any combination of filters. All filters are optional.
 *
 * <p><strong>Example:</strong>
 * <pre>{@code
 * AlgorithmFilter filter = AlgorithmFilter.builder()
 *         .withCategory(AlgorithmInfo.Category.POST_QUANTUM)
 *         .withSecurityLevel(5)
 *         .withKeyOps("sign", "verify")
 *         .withStandards("FIPS 204")
 *         .build();
 * }</pre>
 *
 * @see AlgorithmInfo
 */
public final class AlgorithmFilter {

    private final AlgorithmInfo.Category category;
    private final AlgorithmInfo.Status status;
    /**
     * These are the bounds on the security level; null means no bound on that side.
     */
    private final Integer minSecurityLevel;
    private final Integer maxSecurityLevel;
    /**
     * This is null when no value was given, otherwise an unmodifiable copy, so it is never an
     * empty set.
     */
    private final Set<String> keyOps;
    private final Set<String> standards;
    private final Set<String> kty;
    private final Set<String> alg;

    private AlgorithmFilter(Builder builder) {
        this.category = builder.category;
        this.status = builder.status;
        this.minSecurityLevel = builder.minSecurityLevel;
        this.maxSecurityLevel = builder.maxSecurityLevel;
        // Set.copyOf takes a snapshot, so later builder calls don't change an already built
        // filter. It also throws NullPointerException on a null element passed to withKeyOps and
        // the like. Its iteration order is not guaranteed to match insertion order.
        this.keyOps = builder.keyOps.isEmpty() ? null : Set.copyOf(builder.keyOps);
        this.standards = builder.standards.isEmpty() ? null : Set.copyOf(builder.standards);
        this.kty = builder.kty.isEmpty() ? null : Set.copyOf(builder.kty);
        this.alg = builder.alg.isEmpty() ? null : Set.copyOf(builder.alg);
    }

    public static Builder builder() {
        return new Builder();
    }

    public AlgorithmInfo.Category getCategory() {
        return category;
    }

    public AlgorithmInfo.Status getStatus() {
        return status;
    }

    public Integer getMinSecurityLevel() {
        return minSecurityLevel;
    }

    public Integer getMaxSecurityLevel() {
        return maxSecurityLevel;
    }

    public Set<String> getKeyOps() {
        return keyOps;
    }

    public Set<String> getStandards() {
        return standards;
    }

    public Set<String> getKty() {
        return kty;
    }

    public Set<String> getAlg() {
        return alg;
    }

    /**
     * Returns true if at least one criterion is set; a filter made by builder().build() with no
     * other calls returns false.
     */
    public boolean hasFilters() {
        return category != null
                || status != null
                || minSecurityLevel != null
                || maxSecurityLevel != null
                || keyOps != null
                || standards != null
                || kty != null
                || alg != null;
    }

    /**
     * Unset criteria print as null.
     */
    @Override
    public String toString() {
        return "AlgorithmFilter{"
                + "category=" + category
                + ", status=" + status
                + ", minSecurityLevel=" + minSecurityLevel
                + ", maxSecurityLevel=" + maxSecurityLevel
                + ", keyOps=" + keyOps
                + ", standards=" + standards
                + ", kty=" + kty
                + ", alg=" + alg
                + '}';
    }

    /**
     * Builder for {@link AlgorithmFilter}.
     */
    public static final class Builder {
        /**
         * These stay null until set; calling the setter again overwrites the earlier value.
         */
        private AlgorithmInfo.Category category;
        private AlgorithmInfo.Status status;
        private Integer minSecurityLevel;
        private Integer maxSecurityLevel;
        /**
         * LinkedHashSet drops duplicates, so withKeyOps("sign", "sign") stores one entry. Repeated
         * calls add to the earlier values rather than replacing them.
         */
        private final Set<String> keyOps = new LinkedHashSet<>();
        private final Set<String> standards = new LinkedHashSet<>();
        private final Set<String> kty = new LinkedHashSet<>();
        private final Set<String> alg = new LinkedHashSet<>();

        private Builder() {
        }

        public Builder withCategory(AlgorithmInfo.Category category) {
            this.category = category;
            return this;
        }

        public Builder withStatus(AlgorithmInfo.Status status) {
            this.status = status;
            return this;
        }

        /**
         * This overwrites any earlier minimum, including one set by withSecurityLevel.
         */
        public Builder withMinSecurityLevel(int level) {
            this.minSecurityLevel = level;
            return this;
        }

        public Builder withMaxSecurityLevel(int level) {
            this.maxSecurityLevel = level;
            return this;
        }

        /**
         * Sets both bounds to one value for an exact match: withSecurityLevel(5) gives a minimum
         * of 5 and a maximum of 5. A later withMinSecurityLevel or withMaxSecurityLevel call
         * changes only its own bound.
         */
        public Builder withSecurityLevel(int level) {
            this.minSecurityLevel = level;
            this.maxSecurityLevel = level;
            return this;
        }

        /**
         * Calling with no arguments adds nothing and leaves the criterion unset.
         */
        public Builder withKeyOps(String... ops) {
            Collections.addAll(this.keyOps, ops);
            return this;
        }

        public Builder withStandards(String... standards) {
            Collections.addAll(this.standards, standards);
            return this;
        }

        public Builder withKty(String... ktyValues) {
            Collections.addAll(this.kty, ktyValues);
            return this;
        }

        public Builder withAlg(String... algValues) {
            Collections.addAll(this.alg, algValues);
            return this;
        }

        /**
         * Each call makes a new filter from the current builder state, so one builder can produce
         * several filters as it is extended.
         */
        public AlgorithmFilter build() {
            return new AlgorithmFilter(this);
        }
    }
}
