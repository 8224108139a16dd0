package co.alvovio.ankasecure.sdk.model;

import co.alvovio.ankasecure.sdk.model.warning.CryptoWarning;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Sign-then-encrypt result (comprehensive)
 *
 * <p><b>Example 1: Complete Success</b></p>
 * <pre>
 * SignEncryptResult result = client.signEncrypt(plaintext);
 *
 * if (!result.hasAnyWarnings()) {
 *     // Everything worked perfectly
 *     System.out.println("✅ Perfect!");
 *     return result.getJweToken();
 * }
 * </pre>
 *
 * <p><b>Example 2: Signing Fallback (Encryption OK)</b></p>
 * <pre>
 * SignEncryptResult result = client.signEncrypt(plaintext);
 *
 * if (result.hasSignWarnings()) {
 *     // Signing used fallback key
 *     System.out.println("⚠️ Signing warning");
 *     System.out.println("Signed with: " + result.getActualSignKeyUsed());
 * }
 *
 * if (!result.hasEncryptWarnings()) {
 *     // Encryption was perfect
 *     System.out.println("✅ Encryption perfect");
 * }
 *
 * // Token is still valid and ready to use
 * return result.getJweToken();
 * </pre>
 *
 * <p><b>Example 3: Migration Scenario (Both Fallbacks)</b></p>
 * <pre>
 * // Old keys removed, server using new keys
 * SignEncryptResult result = client.signEncrypt(sensitiveData);
 *
 * // Both signing and encryption had fallbacks
 * System.out.println("Used: " + result.getActualSignKeyUsed() + " " +
 *                    "(requested sig-old)");
 * System.out.println("Used: " + result.getActualEncryptKeyUsed() + " " +
 *                    "(requested dek-old)");
 *
 * // Both warnings captured
 * System.out.println("Signing warnings: " + result.getSignWarnings().size());
 * System.out.println("Encryption warnings: " + result.getEncryptWarnings().size());
 *
 * // Token is still VALID and WORKS
 * storage.save(result.getJweToken());
 * </pre>
 *
 * <p><b>Example 4: Accessing All Fields</b></p>
 * <pre>
 * SignEncryptResult result = client.signEncrypt(plaintext);
 *
 * // Keys used
 * System.out.println("Signed with actual key: " + result.getActualSignKeyUsed());
 * System.out.println("Signed algorithm: " + result.getSignAlgorithmUsed());
 * System.out.println("Encrypted with actual key: " + result.getActualEncryptKeyUsed());
 * System.out.println("Encrypted algorithm: " + result.getEncryptAlgorithmUsed());
 *
 * // Warnings from signing phase
 * for (CryptoWarning w : result.getSignWarnings()) {
 *     System.out.println("Sign: " + w.getMessage());
 * }
 *
 * // Warnings from encryption phase
 * for (CryptoWarning w : result.getEncryptWarnings()) {
 *     System.out.println("Encrypt: " + w.getMessage());
 * }
 *
 * return result.getJweToken();
 * </pre>
 */
public class SignEncryptResult {
    /** JWE token (ready for storage/transmission) */
    private String jweToken;

    // === Signing Phase ===

    /** Sign key requested */
    private String signKeyRequested;

    /** Sign key actually used */
    private String actualSignKeyUsed;

    /** Sign algorithm used */
    private String signAlgorithmUsed;

    /** Signing warnings (if any) */
    private List<CryptoWarning> signWarnings = new ArrayList<>();

    // === Encryption Phase ===

    /** Encrypt key requested */
    private String encryptKeyRequested;

    /** Encrypt key actually used */
    private String actualEncryptKeyUsed;

    /** Encrypt algorithm used */
    private String encryptAlgorithmUsed;

    /** Encryption warnings (if any) */
    private List<CryptoWarning> encryptWarnings = new ArrayList<>();

    /**
     * Mutable result with chained setters. The token, key and algorithm fields start null, and
     * both warning lists start empty. Unlike DecryptVerifyResult, there is no combined success
     * check here.
     */
    public SignEncryptResult() {}

    // =========================================================================
    // Getters
    // =========================================================================

    /**
     * Get the JWE token
     *
     * <p>This is the complete sign-and-encrypt result ready for storage or transmission.</p>
     *
     * <p><b>IMPORTANT:</b> This token is VALID even if warnings exist!</p>
     *
     * <p><b>Example:</b></p>
     * <pre>
     * SignEncryptResult result = client.signEncrypt(plaintext);
     *
     * // Token is valid regardless of warnings
     * String token = result.getJweToken();
     * storage.save(token); // ✅ Safe - always valid
     * </pre>
     */
    public String getJweToken() {
        // May be null until setJweToken runs. Nothing here requires a token, unlike
        // EncryptResult's builder.
        return jweToken;
    }

    /**
     * Accepts null and stores the value unchanged.
     */
    public SignEncryptResult setJweToken(String jweToken) {
        this.jweToken = jweToken;
        return this;
    }

    /**
     * Get the key ID that was requested for signing
     */
    public String getSignKeyRequested() {
        return signKeyRequested;
    }

    public SignEncryptResult setSignKeyRequested(String signKeyRequested) {
        this.signKeyRequested = signKeyRequested;
        return this;
    }

    /**
     * Get the actual signing key used
     *
     * <p><b>Example: Track which key was used for signing</b></p>
     * <pre>
     * if ("sig-fallback".equals(result.getActualSignKeyUsed())) {
     *     System.out.println("⚠️ Signed with fallback key");
     *     System.out.println("Requested: " + result.getSignKeyRequested());
     * }
     * </pre>
     */
    public String getActualSignKeyUsed() {
        return actualSignKeyUsed;
    }

    public SignEncryptResult setActualSignKeyUsed(String actualSignKeyUsed) {
        this.actualSignKeyUsed = actualSignKeyUsed;
        return this;
    }

    /**
     * Get the signing algorithm that was used
     */
    public String getSignAlgorithmUsed() {
        return signAlgorithmUsed;
    }

    public SignEncryptResult setSignAlgorithmUsed(String signAlgorithmUsed) {
        this.signAlgorithmUsed = signAlgorithmUsed;
        return this;
    }

    /**
     * Get warnings from the signing phase
     *
     * <p><b>Example: Check for signing warnings</b></p>
     * <pre>
     * if (!result.getSignWarnings().isEmpty()) {
     *     for (CryptoWarning w : result.getSignWarnings()) {
     *         System.out.println("Sign: " + w.getMessage());
     *     }
     * }
     * </pre>
     */
    public List<CryptoWarning> getSignWarnings() {
        // Returns a read-only view over the current list. A view taken before setSignWarnings
        // keeps wrapping the replaced list.
        return signWarnings != null ? Collections.unmodifiableList(signWarnings) : Collections.emptyList();
    }

    public SignEncryptResult setSignWarnings(List<CryptoWarning> signWarnings) {
        // Copies the input so later edits to the caller's list do not reach this result. Null
        // becomes an empty list, so hasSignWarnings then reads false.
        this.signWarnings = signWarnings != null ? new ArrayList<>(signWarnings) : new ArrayList<>();
        return this;
    }

    /**
     * Get the key ID that was requested for encryption
     */
    public String getEncryptKeyRequested() {
        return encryptKeyRequested;
    }

    public SignEncryptResult setEncryptKeyRequested(String encryptKeyRequested) {
        this.encryptKeyRequested = encryptKeyRequested;
        return this;
    }

    /**
     * Get the actual encryption key used
     *
     * <p><b>Example: Track which key was used for encryption</b></p>
     * <pre>
     * if ("dek-fallback".equals(result.getActualEncryptKeyUsed())) {
     *     System.out.println("⚠️ Encrypted with fallback key");
     *     System.out.println("Requested: " + result.getEncryptKeyRequested());
     * }
     * </pre>
     */
    public String getActualEncryptKeyUsed() {
        return actualEncryptKeyUsed;
    }

    public SignEncryptResult setActualEncryptKeyUsed(String actualEncryptKeyUsed) {
        this.actualEncryptKeyUsed = actualEncryptKeyUsed;
        return this;
    }

    /**
     * Get the encryption algorithm that was used
     *
     * <p>Examples: "RSA-OAEP-256", "RSA-OAEP-HYBRID-CMV-256", "RSA-OAEP-PQCWRAP"</p>
     */
    public String getEncryptAlgorithmUsed() {
        return encryptAlgorithmUsed;
    }

    public SignEncryptResult setEncryptAlgorithmUsed(String encryptAlgorithmUsed) {
        this.encryptAlgorithmUsed = encryptAlgorithmUsed;
        return this;
    }

    /**
     * Get warnings from the encryption phase
     *
     * <p><b>Example: Check for encryption warnings</b></p>
     * <pre>
     * if (!result.getEncryptWarnings().isEmpty()) {
     *     for (CryptoWarning w : result.getEncryptWarnings()) {
     *         System.out.println("Encrypt: " + w.getMessage());
     *     }
     * }
     * </pre>
     */
    public List<CryptoWarning> getEncryptWarnings() {
        // Returns a read-only view over the current list. A later setEncryptWarnings call swaps in
        // a new list rather than changing this one.
        return encryptWarnings != null ? Collections.unmodifiableList(encryptWarnings) : Collections.emptyList();
    }

    public SignEncryptResult setEncryptWarnings(List<CryptoWarning> encryptWarnings) {
        // Copies the input and turns null into an empty list, so hasEncryptWarnings never sees the
        // caller's list.
        this.encryptWarnings = encryptWarnings != null ? new ArrayList<>(encryptWarnings) : new ArrayList<>();
        return this;
    }

    // =========================================================================
    // Convenience Methods
    // =========================================================================

    /**
     * Check if any operation had warnings (signing or encryption)
     *
     * <p>TRUE if either signing or encryption had warnings/fallback keys.</p>
     *
     * <p><b>Example:</b></p>
     * <pre>
     * if (result.hasAnyWarnings()) {
     *     System.out.println("Token created but with key fallbacks");
     *     logWarnings(result);
     * } else {
     *     System.out.println("Perfect success");
     * }
     * </pre>
     */
    public boolean hasAnyWarnings() {
        // True if either phase has at least one warning. For example, 2 sign warnings and 0
        // encrypt warnings gives true.
        return hasSignWarnings() || hasEncryptWarnings();
    }

    /**
     * Check if signing had warnings
     *
     * <p><b>Example:</b></p>
     * <pre>
     * if (result.hasSignWarnings()) {
     *     System.out.println("Signing used fallback key");
     * }
     * </pre>
     */
    public boolean hasSignWarnings() {
        // Any warning counts, whatever its type.
        return signWarnings != null && !signWarnings.isEmpty();
    }

    /**
     * Check if encryption had warnings
     *
     * <p><b>Example:</b></p>
     * <pre>
     * if (result.hasEncryptWarnings()) {
     *     System.out.println("Encryption used fallback key");
     * }
     * </pre>
     */
    public boolean hasEncryptWarnings() {
        // Empty after setEncryptWarnings(null), since the setter stores an empty list in that
        // case.
        return encryptWarnings != null && !encryptWarnings.isEmpty();
    }

    @Override
    public String toString() {
        // The token is cut to its first 50 characters, and "..." is always appended, even when
        // nothing was cut. A 30-character token prints whole plus "...", and a 400-character token
        // prints 50 characters plus "...".
        return "SignEncryptResult{"
                + "jweToken='"
                + (jweToken != null ? jweToken.substring(0, Math.min(50, jweToken.length())) + "..." : "null")
                + '\''
                + ", signKeyRequested='"
                + signKeyRequested
                + '\''
                + ", actualSignKeyUsed='"
                + actualSignKeyUsed
                + '\''
                + ", signAlgorithmUsed='"
                + signAlgorithmUsed
                + '\''
                + ", signWarnings="
                + signWarnings
                + ", encryptKeyRequested='"
                + encryptKeyRequested
                + '\''
                + ", actualEncryptKeyUsed='"
                + actualEncryptKeyUsed
                + '\''
                + ", encryptAlgorithmUsed='"
                + encryptAlgorithmUsed
                + '\''
                + ", encryptWarnings="
                + encryptWarnings
                + '}';
    }
}
