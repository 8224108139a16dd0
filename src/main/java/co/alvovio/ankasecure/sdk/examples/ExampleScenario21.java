/*
 * Encrypts a short text under an RSA-2048 key into a compact JWE, asks the service to re-encrypt
 * that token under an ML-KEM-1024 key, and compares the decoded protected headers of the two
 * tokens. The key ids are static fields fixed at class load, and both keys must exist before
 * encrypt and reencrypt refer to them. protectedHeader decodes only the first dot-separated
 * segment and reports failures as marker strings instead of throwing.
 */
package co.alvovio.ankasecure.sdk.examples;

import co.alvovio.ankasecure.sdk.AuthenticatedSdk;
import co.alvovio.ankasecure.sdk.exception.AnkaSecureSdkException;
import co.alvovio.ankasecure.sdk.model.EncryptResult;
import co.alvovio.ankasecure.sdk.model.ReencryptResult;
import co.alvovio.secure.client.model.KeyRequest;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Objects;
import java.util.Properties;

/**
 * Scenario 21 – Compact-token re-encryption (key rotation)
 * <ol>
 *   <li>Generate RSA-2048 (decrypt/encrypt) and ML-KEM-1024 (encrypt/decrypt) keys.</li>
 *   <li>Encrypt small plaintext with RSA → JWE #1.</li>
 *   <li>Re-encrypt JWE to ML-KEM → JWE #2.</li>
 *   <li>Print metadata and a tiny verification report (headers differ).</li>
 * </ol>
 */
public final class ExampleScenario21 {

    /* unique key IDs for this run */
    private static final String SRC_KID = "sc21_RSA2048_"   + System.currentTimeMillis();
    /**
     * Each id has its own prefix, so the two keys differ even if both clock reads return the same
     * millisecond.
     */
    private static final String DST_KID = "sc21_MLKEM1024_" + System.currentTimeMillis();

    private ExampleScenario21() { /* no instances */ }

    /* ── main ─────────────────────────────────────────────────────────────── */
    public static void main(String[] args) {
        System.out.println("===== SCENARIO 21 START =====");
        System.out.println("""
                Purpose :
                  * Rotate a Compact JWE from RSA-2048 to ML-KEM-1024.
                Steps   :
                  1) Generate RSA-2048 key (decrypt).
                  2) Generate ML-KEM-1024 key (encrypt).
                  3) Encrypt plaintext ➜ Compact JWE (RSA).
                  4) Re-encrypt JWE ➜ Compact JWE (ML-KEM).
                  5) Compare headers & print metadata.
                --------------------------------------------------------------""");
        try {
            Properties       props = ExampleUtil.loadProperties();
            AuthenticatedSdk sdk   = ExampleUtil.authenticate(props);
            runScenario(sdk);
        } catch (Exception ex) {
            ExampleUtil.fatal("Scenario 21 failed", ex);
        }
        System.out.println("===== SCENARIO 21 END =====");
    }

    /* ───────── scenario body ─────────────────────────────────────────────── */
    private static void runScenario(AuthenticatedSdk sdk) throws AnkaSecureSdkException {

        /* 1 ── generate keys */
        sdk.generateKey(new KeyRequest()
                .kid(SRC_KID)
                .kty("RSA")
                .alg("RSA-2048")
                .keyOps(List.of("encrypt", "decrypt")));
        System.out.println("[1] RSA-2048 key generated  -> kid = " + SRC_KID);

        sdk.generateKey(new KeyRequest()
                .kid(DST_KID)
                .kty("ML-KEM")
                .alg("ML-KEM-1024")
                .keyOps(List.of("encrypt", "decrypt")));
        System.out.println("[2] ML-KEM-1024 key generated -> kid = " + DST_KID);

        /* 2 ── encrypt with RSA */
        byte[] plaintext = "Compact-token rotation demo"
                .getBytes(StandardCharsets.UTF_8);

        EncryptResult  encRes = sdk.encrypt(SRC_KID, plaintext);
        String         oldJwe = encRes.getJweToken();
        System.out.println("[3] Original JWE header    = " + protectedHeader(oldJwe));

        /* 3 ── re-encrypt to ML-KEM */
        ReencryptResult renRes = sdk.reencrypt(DST_KID, oldJwe);
        // reencrypt is given the destination kid and the old token only; no source kid is passed.
        String           newJwe = renRes.getJweToken();
        System.out.println("[4] Rotated  JWE header    = " + protectedHeader(newJwe));
        ExampleUtil.printReencryptMeta(renRes);

        /* 4 ── simple assurance */
        boolean changed = !Objects.equals(protectedHeader(oldJwe), protectedHeader(newJwe));
        // changed compares the decoded header strings; if both tokens yielded "(invalid)" or both
        // "(decode error)", they count as equal and FAILURE is printed.
        System.out.println(changed
                ? "[✔] SUCCESS – header changed as expected."
                : "[✘] FAILURE – header did not change!");
    }

    /* ───────── util: decode JWE header (Base64URL up to ‘.’) ─────────────── */
    private static String protectedHeader(String compactJwe) {
        // The protected header is the text before the first dot of a compact token.
        int dot = compactJwe.indexOf('.');
        // indexOf returns -1 when there is no dot and 0 when the token starts with one, so a token
        // with no dot or with an empty first segment gives "(invalid)".
        if (dot <= 0) return "(invalid)";
        try {
            // The URL-safe decoder accepts the unpadded Base64URL form used in compact tokens;
            // characters outside that alphabet raise IllegalArgumentException, which becomes
            // "(decode error)".
            byte[] decoded = Base64.getUrlDecoder().decode(
                    compactJwe.substring(0, dot));
            return new String(decoded, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException ex) {
            return "(decode error)";
        }
    }
}
