package co.alvovio.ankasecure.sdk.model;

/**
 * NIST Security Levels for Post-Quantum Cryptography
 *
 * <p>Higher levels provide greater security.</p>
 *
 * <p><b>Example: Select security level</b></p>
 * <pre>
 * // For production use (recommended)
 * NistSecurityLevel level = NistSecurityLevel.LEVEL_3;
 * </pre>
 *
 * <p><b>Example: Compare security levels</b></p>
 * <pre>
 * if (level.getLevel() >= NistSecurityLevel.LEVEL_3.getLevel()) {
 *     System.out.println("Meets production security requirements");
 * }
 * </pre>
 */
public enum NistSecurityLevel {

    /**
     * NIST Level 1 - AES-128 equivalent
     *
     * <p><b>Recommendation:</b> ❌ NOT recommended for production use</p>
     */
    LEVEL_1(1, 128, "AES-128 equivalent (NOT recommended for production)"),

    /**
     * NIST Level 3 - AES-192 equivalent
     *
     * <p><b>Recommendation:</b> ✅ RECOMMENDED for production use</p>
     */
    LEVEL_3(3, 192, "AES-192 equivalent (RECOMMENDED for production)"),

    /**
     * NIST Level 5 - AES-256 equivalent
     *
     * <p><b>Use case:</b> High security, government/defense</p>
     */
    LEVEL_5(5, 256, "AES-256 equivalent (High security, government/defense)");

    /**
     * Constants are declared in ascending level, so ordinal order matches level order.
     * meetsMinimum still compares the level numbers, not ordinals.
     */
    private final int level;
    private final int bitSecurity;
    private final String description;

    NistSecurityLevel(int level, int bitSecurity, String description) {
        this.level = level;
        this.bitSecurity = bitSecurity;
        this.description = description;
    }

    /**
     * Get the NIST level number (1, 3, or 5)
     *
     * <p><b>Example:</b></p>
     * <pre>
     * if (level.getLevel() == 3) {
     *     System.out.println("Using recommended production level");
     * }
     * </pre>
     */
    public int getLevel() {
        return level;
    }

    /**
     * Get the bit security equivalent (128, 192, or 256)
     *
     * <p><b>Example:</b></p>
     * <pre>
     * int bits = level.getBitSecurity();
     * System.out.println("Equivalent to " + bits + "-bit AES");
     * </pre>
     */
    public int getBitSecurity() {
        return bitSecurity;
    }

    /**
     * Get detailed description of this security level
     *
     * <p><b>Example:</b></p>
     * <pre>
     * System.out.println("Security Level: " + level.getDescription());
     * </pre>
     */
    public String getDescription() {
        return description;
    }

    /**
     * Get NistSecurityLevel from numeric level (1, 3, or 5)
     *
     * <p><b>Example:</b></p>
     * <pre>
     * NistSecurityLevel level = NistSecurityLevel.fromLevel(3);
     * </pre>
     *
     * @param level NIST level (1, 3, or 5)
     * @return corresponding NistSecurityLevel
     * @throws IllegalArgumentException if level is not 1, 3, or 5
     */
    public static NistSecurityLevel fromLevel(int level) {
        // Only 1, 3 and 5 match. Any other number, such as 0, 2 or 4, falls through to the
        // exception.
        for (NistSecurityLevel sl : values()) {
            if (sl.level == level) {
                return sl;
            }
        }
        throw new IllegalArgumentException("Unknown NIST security level: " + level + " (valid values: 1, 3, 5)");
    }

    /**
     * Check if this level meets the minimum security requirement
     *
     * <p><b>Example:</b></p>
     * <pre>
     * NistSecurityLevel current = NistSecurityLevel.LEVEL_3;
     * NistSecurityLevel minimum = NistSecurityLevel.LEVEL_3;
     *
     * if (current.meetsMinimum(minimum)) {
     *     System.out.println("Meets security requirements");
     * }
     * </pre>
     */
    public boolean meetsMinimum(NistSecurityLevel minimumLevel) {
        // Null is rejected with IllegalArgumentException rather than the NullPointerException the
        // field read below would throw.
        if (minimumLevel == null) {
            throw new IllegalArgumentException("minimumLevel cannot be null");
        }
        // Inclusive comparison: LEVEL_3.meetsMinimum(LEVEL_3) and LEVEL_5.meetsMinimum(LEVEL_3)
        // are true, and LEVEL_1.meetsMinimum(LEVEL_3) is false.
        return this.level >= minimumLevel.level;
    }

    @Override
    public String toString() {
        // Short form, for example LEVEL_3 prints "Level 3 (192-bit)". getDescription holds the
        // longer text, and name() is unaffected.
        return "Level " + level + " (" + bitSecurity + "-bit)";
    }
}
