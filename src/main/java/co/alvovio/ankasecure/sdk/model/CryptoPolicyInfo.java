/*
 * An immutable record of a key-rotation policy, usually read from JSON. For the current key and
 * for its successor, it holds the requested key, the key actually used, the algorithm, an
 * expiry-warning day count and a usage-warning value. It also holds a migration flag. Jackson
 * builds it through the annotated constructor, and code builds it through the nested Builder,
 * whose build calls that same constructor. That constructor turns every null string into "", so no
 * string getter returns null.
 */
package co.alvovio.ankasecure.sdk.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

/**
 * This only affects writing JSON. Since no string field is ever null, every field is written in
 * practice.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public final class CryptoPolicyInfo {

    /* ---------- immutable state ---------- */

    @JsonProperty("current_key_requested") private final String  currentKeyRequested;
    @JsonProperty("current_key_used")      private final String  currentKeyUsed;
    @JsonProperty("current_key_algorithm")   private final String  currentKeyAlgorithm;
    /**
     * HeaderMetaParser passes this to WarningParser.fromDays. This class does no range check, so
     * any int is kept, including negatives. Under Jackson's default settings a missing value
     * arrives as 0.
     */
    @JsonProperty("current_key_exp_warn_days")
    private final int     currentKeyExpWarnDays;
    /**
     * HeaderMetaParser passes this to WarningParser.fromUsage, and it defaults to 0 in the same
     * way.
     */
    @JsonProperty("current_key_usage_warn")
    private final int     currentKeyUsageWarn;

    /**
     * The successor-key fields mirror the current-key ones; HeaderMetaParser reads them only for
     * DualKeyMeta.
     */
    @JsonProperty("new_key_requested")     private final String  newKeyRequested;
    @JsonProperty("new_key_used")          private final String  newKeyUsed;
    @JsonProperty("new_key_algorithm")   private final String  newKeyAlgorithm;
    @JsonProperty("new_key_exp_warn_days")
    private final int     newKeyExpWarnDays;
    @JsonProperty("new_key_usage_warn")
    private final int     newKeyUsageWarn;

    /**
     * This becomes DualKeyMeta's migration flag and is false when absent from the JSON.
     */
    @JsonProperty("migration_mode")        private final boolean migrationMode;

    /* ---------- constructor used by Jackson ---------- */

    @JsonCreator(mode = JsonCreator.Mode.PROPERTIES)
    public CryptoPolicyInfo(
            @JsonProperty("current_key_requested")  String  currentKeyRequested,
            @JsonProperty("current_key_used")       String  currentKeyUsed,
            @JsonProperty("current_key_algorithm")  String  currentKeyAlgorithm,
            @JsonProperty("current_key_exp_warn_days") int currentKeyExpWarnDays,
            @JsonProperty("current_key_usage_warn")    int currentKeyUsageWarn,
            @JsonProperty("new_key_requested")      String  newKeyRequested,
            @JsonProperty("new_key_used")           String  newKeyUsed,
            @JsonProperty("new_key_algorithm")       String  newKeyAlgorithm,
            @JsonProperty("new_key_exp_warn_days")  int     newKeyExpWarnDays,
            @JsonProperty("new_key_usage_warn")     int     newKeyUsageWarn,
            @JsonProperty("migration_mode")         boolean migrationMode) {

        // nonNull maps null to "". For example, JSON without current_key_used yields "" from
        // currentKeyUsed().
        this.currentKeyRequested   = nonNull(currentKeyRequested);
        this.currentKeyUsed        = nonNull(currentKeyUsed);
        this.currentKeyAlgorithm   = nonNull(currentKeyAlgorithm);
        // Numbers are stored exactly as given.
        this.currentKeyExpWarnDays = currentKeyExpWarnDays;
        this.currentKeyUsageWarn   = currentKeyUsageWarn;

        this.newKeyRequested       = nonNull(newKeyRequested);
        this.newKeyUsed            = nonNull(newKeyUsed);
        this.newKeyAlgorithm       = nonNull(newKeyAlgorithm);
        this.newKeyExpWarnDays     = newKeyExpWarnDays;
        this.newKeyUsageWarn       = newKeyUsageWarn;

        this.migrationMode         = migrationMode;
    }

    /* ---------- getters (no boolean “is” ambiguity) ---------- */

    public String  currentKeyRequested()   { return currentKeyRequested;   }
    public String  currentKeyUsed()        { return currentKeyUsed;        }
    public String  currentKeyAlgorithm()     { return currentKeyAlgorithm;     }
    public int     currentKeyExpWarnDays() { return currentKeyExpWarnDays; }
    public int     currentKeyUsageWarn()   { return currentKeyUsageWarn;   }

    public String  newKeyRequested()       { return newKeyRequested;       }
    public String  newKeyUsed()            { return newKeyUsed;            }
    public String  newKeyAlgorithm()         { return newKeyAlgorithm;         }
    public int     newKeyExpWarnDays()     { return newKeyExpWarnDays;     }
    public int     newKeyUsageWarn()       { return newKeyUsageWarn;       }

    public boolean migrationMode()         { return migrationMode; }

    /* ---------- equals / hashCode ---------- */

    @Override public int hashCode() {
        // Hashes the same eleven fields that equals compares, boxing the primitives.
        return Objects.hash(
                currentKeyRequested, currentKeyUsed, currentKeyAlgorithm, currentKeyExpWarnDays, currentKeyUsageWarn,
                newKeyRequested, newKeyUsed, newKeyAlgorithm,     newKeyExpWarnDays, newKeyUsageWarn,
                migrationMode);
    }

    @Override public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof CryptoPolicyInfo)) return false;
        CryptoPolicyInfo that = (CryptoPolicyInfo) o;
        // Primitives are compared first with ==, then strings with Objects.equals.
        return migrationMode        == that.migrationMode        &&
                currentKeyExpWarnDays == that.currentKeyExpWarnDays &&
                currentKeyUsageWarn   == that.currentKeyUsageWarn   &&
                newKeyExpWarnDays     == that.newKeyExpWarnDays     &&
                newKeyUsageWarn       == that.newKeyUsageWarn       &&
                Objects.equals(currentKeyRequested, that.currentKeyRequested) &&
                Objects.equals(currentKeyUsed,      that.currentKeyUsed)      &&
                Objects.equals(currentKeyAlgorithm,   that.currentKeyAlgorithm)   &&
                Objects.equals(newKeyRequested,     that.newKeyRequested)     &&
                Objects.equals(newKeyUsed,          that.newKeyUsed)          &&
                Objects.equals(newKeyAlgorithm,       that.newKeyAlgorithm);
    }

    /* ---------- simple helpers ---------- */

    @Override public String toString() {
        // Shows only the current requested key and the successor's used key, so "a" and "b" print
        // as CryptoPolicyInfo[a→b]. Instances that differ in other fields can therefore print
        // alike.
        return "CryptoPolicyInfo[" + currentKeyRequested + "→" + newKeyUsed + ']';
    }

    /* ---------- builder ---------- */

    public static final class Builder {
        /**
         * Strings start as "" to match the constructor, so build() with no setter calls gives the
         * all-empty policy that HeaderMetaParser uses as its fallback.
         */
        private String  currentKeyRequested = "";
        private String  currentKeyUsed      = "";
        private String  currentKeyAlgorithm   = "";
        /**
         * Ints start at 0 and migrationMode at false, by Java's field defaults.
         */
        private int     currentKeyExpWarnDays;
        private int     currentKeyUsageWarn;

        private String  newKeyRequested = "";
        private String  newKeyUsed      = "";
        private String  newKeyAlgorithm   = "";
        private int     newKeyExpWarnDays;
        private int     newKeyUsageWarn;
        private boolean migrationMode;

        /**
         * The setters also apply nonNull, so passing null resets a field to "" instead of failing.
         */
        public Builder currentKeyRequested(String v)  { currentKeyRequested = nonNull(v); return this; }
        public Builder currentKeyUsed     (String v)  { currentKeyUsed      = nonNull(v); return this; }
        public Builder currentKeyAlgorithm  (String v)  { currentKeyAlgorithm   = nonNull(v); return this; }
        public Builder currentKeyExpWarnDays(int v)   { currentKeyExpWarnDays = v;          return this; }
        public Builder currentKeyUsageWarn  (int v)   { currentKeyUsageWarn   = v;          return this; }

        public Builder newKeyRequested(String v)      { newKeyRequested = nonNull(v); return this; }
        public Builder newKeyUsed     (String v)      { newKeyUsed      = nonNull(v); return this; }
        public Builder newKeyAlgorithm  (String v)      { newKeyAlgorithm   = nonNull(v); return this; }
        public Builder newKeyExpWarnDays(int v)       { newKeyExpWarnDays = v;          return this; }
        public Builder newKeyUsageWarn  (int v)       { newKeyUsageWarn   = v;          return this; }

        public Builder migrationMode(boolean v)       { migrationMode = v; return this; }

        /**
         * Each call builds from the current builder state and leaves the builder reusable.
         */
        public CryptoPolicyInfo build() {
            return new CryptoPolicyInfo(
                    currentKeyRequested, currentKeyUsed, currentKeyAlgorithm, currentKeyExpWarnDays, currentKeyUsageWarn,
                    newKeyRequested, newKeyUsed, newKeyAlgorithm, newKeyExpWarnDays, newKeyUsageWarn,
                    migrationMode);
        }
    }

    /* ---------- util ---------- */

    private static String nonNull(String v) { return (v == null) ? "" : v; }
}
