package co.alvovio.ankasecure.sdk.model;

import co.alvovio.ankasecure.sdk.model.warning.CryptoWarning;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Decrypt-and-verify result (comprehensive)
 *
 * <p><b>Example 1: Complete Success</b></p>
 * <pre>
 * DecryptVerifyResult result = client.decryptVerify(encryptToken, signToken);
 *
 * if (!result.hasAnyWarnings()) {
 *     // Everything worked perfectly
 *     byte[] plaintext = result.getDecryptedData();
 *     System.out.println("Decrypted: " + new String(plaintext));
 * }
 * </pre>
 *
 * <p><b>Example 2: Decryption Success, Signing Used Fallback</b></p>
 * <pre>
 * DecryptVerifyResult result = client.decryptVerify(encryptToken, signToken);
 *
 * if (result.hasDecryptWarnings()) {
 *     // Decryption used a fallback key
 *     System.out.println("Decrypted successfully with: " +
 *         result.getActualDecryptKeyUsed());
 * }
 *
 * if (result.hasVerifyWarnings()) {
 *     // Verification used a fallback key
 *     for (CryptoWarning w : result.getVerifyWarnings()) {
 *         if ("kid_fallback".equals(w.getType())) {
 *             System.out.println("⚠️ Signed with fallback key");
 *         }
 *     }
 * }
 *
 * // Data is still valid and readable
 * byte[] plaintext = result.getDecryptedData();
 * </pre>
 *
 * <p><b>Example 3: Migration Scenario (Multiple Fallbacks)</b></p>
 * <pre>
 * // Old tokens: dek-old, sig-old (removed)
 * // Server: dek-current, dek-fallback, sig-current, sig-fallback
 *
 * DecryptVerifyResult result = client.decryptVerify(oldEncryptToken, oldSignToken);
 *
 * // Encrypted with dek-old (REMOVED) → fell back to dek-fallback
 * // Signed with sig-old (REMOVED) → fell back to sig-current
 *
 * System.out.println("Decrypt warnings: " + result.getDecryptWarnings().size());
 * System.out.println("Decrypted with: " + result.getActualDecryptKeyUsed());
 * System.out.println("Verify warnings: " + result.getVerifyWarnings().size());
 * System.out.println("Verified with: " + result.getSigningKey());
 *
 * // Data is PERFECTLY readable - just shows the migration path
 * byte[] plaintext = result.getDecryptedData();
 * </pre>
 *
 * <p><b>Example 4: Partial Failure - Recovery Possible</b></p>
 * <pre>
 * DecryptVerifyResult result = client.decryptVerify(encryptToken, signToken);
 *
 * if (!result.isSignatureValid() && result.getDecryptedData() != null) {
 *     // Decryption worked but signature verification failed
 *
 *     byte[] plaintext = result.getDecryptedData();
 *     System.out.println("Got plaintext: " + new String(plaintext));
 *     System.out.println("But signature verification failed");
 *
 *     // Decision point: trust plaintext anyway or reject?
 *     if (isTrustedSource(result)) {
 *         // Accept and log
 *         auditLog("Accepted despite signature issue");
 *         processData(plaintext);
 *     } else {
 *         // Reject
 *         throw new SecurityException("Cannot verify signature");
 *     }
 * }
 * </pre>
 *
 * <p><b>Example 5: Complete Failure - No Data Recovery</b></p>
 * <pre>
 * DecryptVerifyResult result = client.decryptVerify(badToken, signToken);
 *
 * if (result.getDecryptedData() == null) {
 *     // Decryption failed completely
 *     throw new DecryptionException("Could not decrypt", result);
 * }
 *
 * if (!result.isSignatureValid()) {
 *     // Decryption succeeded but signature failed - complete failure
 *     throw new VerificationException("Signature verification failed", result);
 * }
 *
 * // If we reach here, both succeeded (possibly with warnings)
 * return result.getDecryptedData();
 * </pre>
 */
public class DecryptVerifyResult {
    /** Decrypted data (null if decryption failed) */
    private byte[] decryptedData;

    /** Key requested for decryption */
    private String decryptKeyRequested;

    /** Actual key used for decryption */
    private String actualDecryptKeyUsed;

    /** Algorithm used for decryption */
    private String decryptAlgorithmUsed;

    /** Warnings from decryption */
    private List<CryptoWarning> decryptWarnings = new ArrayList<>();

    // === Signature Verification ===

    /** Whether signature was verified successfully */
    private boolean signatureValid = false;

    /** Key ID that successfully verified the signature */
    private String signingKey;

    /** Algorithm used for verification */
    private String signAlgorithmUsed;

    /** Signer metadata (if PQC signature) */
    private String signerInfo;

    /** Warnings from verification */
    private List<CryptoWarning> verifyWarnings = new ArrayList<>();

    /**
     * Mutable result with chained setters. The key, algorithm and data fields start null,
     * signatureValid starts false and both warning lists start empty, so a bare instance reads as
     * unverified, with no plaintext and no warnings.
     */
    public DecryptVerifyResult() {}

    // =========================================================================
    // Getters
    // =========================================================================

    /**
     * Get the decrypted plaintext
     * May be null if decryption failed
     */
    public byte[] getDecryptedData() {
        // Returns the stored array itself, not a copy, so writes by the caller change what this
        // result holds. Null means decryption produced no plaintext.
        return decryptedData;
    }

    /**
     * Keeps the caller's array without copying it. Null is accepted.
     */
    public DecryptVerifyResult setDecryptedData(byte[] decryptedData) {
        this.decryptedData = decryptedData;
        return this;
    }

    /**
     * Get the key ID that was requested for decryption
     *
     * <p><b>Example:</b></p>
     * <pre>
     * System.out.println("Decrypt key requested: " + result.getDecryptKeyRequested());
     * </pre>
     */
    public String getDecryptKeyRequested() {
        return decryptKeyRequested;
    }

    public DecryptVerifyResult setDecryptKeyRequested(String decryptKeyRequested) {
        this.decryptKeyRequested = decryptKeyRequested;
        return this;
    }

    /**
     * Get the actual decryption key used
     *
     * <p><b>Example:</b></p>
     * <pre>
     * // Old token with dek-old, but server has different keys
     * DecryptVerifyResult result = client.decryptVerify(oldToken, signToken);
     *
     * if ("dek-fallback".equals(result.getActualDecryptKeyUsed())) {
     *     System.out.println("⚠️ Decrypted using fallback key");
     *     System.out.println("Requested: " + result.getDecryptKeyRequested());
     * }
     * </pre>
     */
    public String getActualDecryptKeyUsed() {
        return actualDecryptKeyUsed;
    }

    public DecryptVerifyResult setActualDecryptKeyUsed(String actualDecryptKeyUsed) {
        this.actualDecryptKeyUsed = actualDecryptKeyUsed;
        return this;
    }

    /**
     * Get the algorithm used for decryption
     */
    public String getDecryptAlgorithmUsed() {
        return decryptAlgorithmUsed;
    }

    public DecryptVerifyResult setDecryptAlgorithmUsed(String decryptAlgorithmUsed) {
        this.decryptAlgorithmUsed = decryptAlgorithmUsed;
        return this;
    }

    /**
     * Get warnings from the decryption step
     *
     * <p><b>Example: Check for decryption warnings</b></p>
     * <pre>
     * if (!result.getDecryptWarnings().isEmpty()) {
     *     for (CryptoWarning w : result.getDecryptWarnings()) {
     *         System.out.println("Decrypt: " + w.getMessage());
     *     }
     * }
     * </pre>
     */
    public List<CryptoWarning> getDecryptWarnings() {
        // Returns a read-only view over the current list. A later setDecryptWarnings call swaps in
        // a new list, so a view taken earlier keeps showing the old one.
        return decryptWarnings != null ? Collections.unmodifiableList(decryptWarnings) : Collections.emptyList();
    }

    public DecryptVerifyResult setDecryptWarnings(List<CryptoWarning> decryptWarnings) {
        // Copies the input so later edits to the caller's list do not reach this result. Null
        // becomes an empty list, so hasDecryptWarnings then reads false.
        this.decryptWarnings = decryptWarnings != null ? new ArrayList<>(decryptWarnings) : new ArrayList<>();
        return this;
    }

    /**
     * Check if signature verification succeeded
     *
     * <p>If true, the signature was verified against the signing key.</p>
     * <p>If false, verification failed - data may have been altered or
     * signed with wrong key pair.</p>
     *
     * <p><b>Example:</b></p>
     * <pre>
     * if (!result.isSignatureValid()) {
     *     System.out.println("❌ Signature verification failed");
     *     // Do not trust this data!
     * }
     * </pre>
     */
    public boolean isSignatureValid() {
        // Stays false unless set, so a result filled without a verification step reads as
        // unverified.
        return signatureValid;
    }

    public DecryptVerifyResult setSignatureValid(boolean signatureValid) {
        this.signatureValid = signatureValid;
        return this;
    }

    /**
     * Get the key ID that successfully verified the signature
     *
     * <p><b>Example:</b></p>
     * <pre>
     * if (result.isSignatureValid()) {
     *     System.out.println("✅ Verified with key: " + result.getSigningKey());
     * }
     * </pre>
     */
    public String getSigningKey() {
        return signingKey;
    }

    public DecryptVerifyResult setSigningKey(String signingKey) {
        this.signingKey = signingKey;
        return this;
    }

    /**
     * Get the algorithm used for signature verification
     */
    public String getSignAlgorithmUsed() {
        return signAlgorithmUsed;
    }

    public DecryptVerifyResult setSignAlgorithmUsed(String signAlgorithmUsed) {
        this.signAlgorithmUsed = signAlgorithmUsed;
        return this;
    }

    /**
     * Get signer information (PQC signatures only)
     *
     * <p><b>Example:</b></p>
     * <pre>
     * if (result.getSignerInfo() != null) {
     *     System.out.println("PQC Signature info: " + result.getSignerInfo());
     * }
     * </pre>
     */
    public String getSignerInfo() {
        return signerInfo;
    }

    public DecryptVerifyResult setSignerInfo(String signerInfo) {
        this.signerInfo = signerInfo;
        return this;
    }

    /**
     * Get warnings from the signature verification step
     *
     * <p><b>Example:</b></p>
     * <pre>
     * if (!result.getVerifyWarnings().isEmpty()) {
     *     for (CryptoWarning w : result.getVerifyWarnings()) {
     *         if ("kid_fallback".equals(w.getType())) {
     *             System.out.println("⚠️ Signed with fallback key");
     *         }
     *     }
     * }
     * </pre>
     */
    public List<CryptoWarning> getVerifyWarnings() {
        // Read-only view over the current list, like getDecryptWarnings. It is replaced, not
        // changed, by setVerifyWarnings.
        return verifyWarnings != null ? Collections.unmodifiableList(verifyWarnings) : Collections.emptyList();
    }

    public DecryptVerifyResult setVerifyWarnings(List<CryptoWarning> verifyWarnings) {
        // Copies the input and turns null into an empty list, so the verify-side checks never see
        // the caller's list.
        this.verifyWarnings = verifyWarnings != null ? new ArrayList<>(verifyWarnings) : new ArrayList<>();
        return this;
    }

    // =========================================================================
    // Convenience Methods
    // =========================================================================

    /**
     * Check if any operation had warnings
     *
     * <p>Returns true if either decryption or verification had warnings.</p>
     *
     * <p><b>Example:</b></p>
     * <pre>
     * if (result.hasAnyWarnings()) {
     *     System.out.println("Operation succeeded but with warnings");
     *     logWarnings(result);
     * } else {
     *     System.out.println("Perfect success - no warnings");
     * }
     * </pre>
     */
    public boolean hasAnyWarnings() {
        // True when either list has at least one entry. For example, 0 decrypt warnings and 1
        // verify warning gives true.
        return hasDecryptWarnings() || hasVerifyWarnings();
    }

    /**
     * Check if decryption had warnings
     *
     * <p>Returns true if any key fallbacks were used during decryption.</p>
     *
     * <p><b>Example:</b></p>
     * <pre>
     * if (result.hasDecryptWarnings()) {
     *     System.out.println("Decryption used fallback keys");
     * }
     * </pre>
     */
    public boolean hasDecryptWarnings() {
        // Any warning counts, whatever its type, not only key fallbacks.
        return decryptWarnings != null && !decryptWarnings.isEmpty();
    }

    /**
     * Check if verification had warnings
     *
     * <p>Returns true if any key fallbacks were used during verification.</p>
     *
     * <p><b>Example:</b></p>
     * <pre>
     * if (result.hasVerifyWarnings()) {
     *     System.out.println("Verification used fallback keys");
     * }
     * </pre>
     */
    public boolean hasVerifyWarnings() {
        return verifyWarnings != null && !verifyWarnings.isEmpty();
    }

    /**
     * Check if complete success (signature verification without warnings)
     *
     * <p>Returns true only if:
     * <ul>
     *   <li>Signature verified successfully</li>
     *   <li>No warnings from either operation</li>
     * </ul>
     * </p>
     *
     * <p><b>Example:</b></p>
     * <pre>
     * if (result.isCompleteSuccess()) {
     *     System.out.println("✅ Perfect - decryption and verification successful");
     *     byte[] data = result.getDecryptedData();
     * } else if (result.getDecryptedData() != null) {
     *     System.out.println("⚠️ Partial - have decrypted data but verification had issues");
     * } else {
     *     System.err.println("❌ Complete failure");
     * }
     * </pre>
     */
    public boolean isCompleteSuccess() {
        // Depends only on signatureValid and the two warning lists. decryptedData is not checked,
        // so this can be true while getDecryptedData() returns null.
        return signatureValid && !hasAnyWarnings();
    }

    @Override
    public String toString() {
        // Prints only the plaintext length, never its bytes. For example, a 32-byte result shows
        // "decryptedData=32 bytes". Key IDs, algorithms and signerInfo print as stored.
        return "DecryptVerifyResult{"
                + "decryptedData="
                + (decryptedData != null ? decryptedData.length + " bytes" : "null")
                + ", decryptKeyRequested='"
                + decryptKeyRequested
                + '\''
                + ", actualDecryptKeyUsed='"
                + actualDecryptKeyUsed
                + '\''
                + ", decryptAlgorithmUsed='"
                + decryptAlgorithmUsed
                + '\''
                + ", decryptWarnings="
                + decryptWarnings
                + ", signatureValid="
                + signatureValid
                + ", signingKey='"
                + signingKey
                + '\''
                + ", signAlgorithmUsed='"
                + signAlgorithmUsed
                + '\''
                + ", signerInfo='"
                + signerInfo
                + '\''
                + ", verifyWarnings="
                + verifyWarnings
                + '}';
    }
}
