/*
 * An immutable pair of a classical algorithm name and a post-quantum algorithm name. Both names
 * are required, and equality is by value on both.
 */
package co.alvovio.ankasecure.sdk.model;

import java.util.Objects;

public final class AlgorithmPair {
    private final String classicalAlgorithm;
    private final String pqcAlgorithm;

    public AlgorithmPair(String classicalAlgorithm, String pqcAlgorithm) {
        // Nulls are rejected here, which lets equals call equals on the fields without null
        // checks.
        this.classicalAlgorithm = Objects.requireNonNull(classicalAlgorithm, "classicalAlgorithm cannot be null");
        this.pqcAlgorithm = Objects.requireNonNull(pqcAlgorithm, "pqcAlgorithm cannot be null");
    }

    public String getClassicalAlgorithm() {
        return classicalAlgorithm;
    }

    public String getPqcAlgorithm() {
        return pqcAlgorithm;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof AlgorithmPair that)) return false;
        return classicalAlgorithm.equals(that.classicalAlgorithm) && pqcAlgorithm.equals(that.pqcAlgorithm);
    }

    @Override
    public int hashCode() {
        return Objects.hash(classicalAlgorithm, pqcAlgorithm);
    }

    @Override
    public String toString() {
        // The names are joined by " + ", so "X" and "Y" give "X + Y".
        return classicalAlgorithm + " + " + pqcAlgorithm;
    }
}
