/*
 * Runs an encrypt/decrypt round trip and a sign/verify round trip entirely on byte arrays and
 * token strings, with no files: an HQC-128 key handles encryption and an SLH-DSA-SHA2-128S key
 * handles signing. The two key ids are static fields fixed at class load, so runScenario's
 * generate steps must run before the encrypt and sign calls that name those ids. decrypt and
 * verifySignature receive only the token, not a kid. The final check compares the decrypted text
 * with the original; the verification result is printed but is not part of that check.
 */
package co.alvovio.ankasecure.sdk.examples;

import co.alvovio.ankasecure.sdk.AuthenticatedSdk;
import co.alvovio.ankasecure.sdk.exception.AnkaSecureSdkException;
import co.alvovio.ankasecure.sdk.model.DecryptResult;
import co.alvovio.ankasecure.sdk.model.EncryptResult;
import co.alvovio.ankasecure.sdk.model.SignResult;
import co.alvovio.ankasecure.sdk.model.VerifySignatureResult;
import co.alvovio.secure.client.model.KeyRequest;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Objects;
import java.util.Properties;

/**
 * Scenario 20 – Compact-token PQC round-trip
 * <ol>
 *   <li>Generate HQC-128 encryption key + SLH-DSA signing key.</li>
 *   <li>Encrypt short plaintext, decrypt it.</li>
 *   <li>Sign plaintext, verify signature.</li>
 * </ol>
 */
public final class ExampleScenario20 {

    /* ── static keys (unique per run) */
    private static final String ENC_KID  = "sc20_HQC128_"    + System.currentTimeMillis();
    /**
     * SIGN_KID and ENC_KID read the clock separately but carry different prefixes, so they never
     * collide with each other.
     */
    private static final String SIGN_KID = "sc20_SLHDSA128S_" + System.currentTimeMillis();

    private ExampleScenario20() { /* no instantiation */ }

    /* ── main ─────────────────────────────────────────────────────────────── */
    public static void main(String[] args) {
        System.out.println("===== SCENARIO 20 START =====");
        System.out.println("""
                Purpose :
                  * 100 % in-memory encrypt ➜ decrypt and sign ➜ verify.
                Steps   :
                  1) Generate HQC-128 key (encrypt/decrypt).
                  2) Generate SLH-DSA-SHA2-128S key (sign/verify).
                  3) Encrypt plaintext -> Compact JWE.
                  4) Decrypt Compact JWE.
                  5) Sign plaintext -> Compact JWS.
                  6) Verify Compact JWS signature.
                --------------------------------------------------------------""");
        try {
            // Unlike the file-based scenarios, no temp directory is prepared, since nothing here
            // touches the file system.
            Properties     props = ExampleUtil.loadProperties();
            AuthenticatedSdk sdk   = ExampleUtil.authenticate(props);
            runScenario(sdk);
        } catch (Exception ex) {
            ExampleUtil.fatal("Scenario 20 failed", ex);
        }
        System.out.println("===== SCENARIO 20 END =====");
    }

    /* ── scenario body ────────────────────────────────────────────────────── */
    private static void runScenario(AuthenticatedSdk sdk) throws AnkaSecureSdkException {

        /* 0 ── plaintext */
        byte[] plaintext = "Hello PQC world – Scenario 20"
                           .getBytes(StandardCharsets.UTF_8);
        // The count is in UTF-8 bytes, not characters: the en dash encodes to three bytes, so the
        // 29-character text gives 31.
        System.out.println("[0] Plaintext prepared      (" + plaintext.length + " bytes)");

        /* 1 ── HQC-128 key for encrypt/decrypt */
        sdk.generateKey(new KeyRequest()
                .kid(ENC_KID)
                .kty("HQC")
                .alg("HQC-128")
                .keyOps(List.of("encrypt", "decrypt")));
        System.out.println("[1] HQC-128 key generated   -> kid = " + ENC_KID);

        /* 2 ── SLH-DSA-SHA2-128S key for sign/verify */
        sdk.generateKey(new KeyRequest()
                .kid(SIGN_KID)
                .kty("SLH-DSA")
                .alg("SLH-DSA-SHA2-128S")
                .keyOps(List.of("sign", "verify")));
        System.out.println("[2] SLH-DSA-128S key generated -> kid = " + SIGN_KID);

        /* 3 ── encrypt */
        EncryptResult  encRes = sdk.encrypt(ENC_KID, plaintext);
        // The compact JWE token is kept as a string and passed unchanged to decrypt in step 4.
        String         jwe    = encRes.getJweToken();
        System.out.println("[3] JWE created             (length = " + jwe.length() + ")");
        ExampleUtil.printEncryptMeta(encRes);

        /* 4 ── decrypt */
        DecryptResult  decRes   = sdk.decrypt(jwe);
        // The recovered bytes are decoded as UTF-8 for display and reused in step 7 for the
        // round-trip comparison.
        byte[]         recovered = decRes.getDecryptedData();
        System.out.println("[4] Decrypted text          : " +
                new String(recovered, StandardCharsets.UTF_8));
        ExampleUtil.printDecryptMeta(decRes);

        /* 5 ── sign */
        SignResult     sigRes = sdk.sign(SIGN_KID, plaintext);
        String         jws    = sigRes.getJwsToken();
        System.out.println("[5] JWS created             (length = " + jws.length() + ")");
        ExampleUtil.printSignMeta(sigRes);

        /* 6 ── verify */
        VerifySignatureResult verRes = sdk.verifySignature(jws);
        // isValid is only printed; a false result does not change the SUCCESS or FAILURE line
        // below.
        System.out.println("[6] Signature valid?        -> " + verRes.isValid());
        ExampleUtil.printVerifyMeta(verRes);

        /* 7 ── success message */
        boolean match = Objects.equals(
                new String(plaintext, StandardCharsets.UTF_8),
                new String(recovered, StandardCharsets.UTF_8));
        // Both sides are decoded from UTF-8 before Objects.equals, so the check compares text
        // rather than array identity.
        System.out.println(match
                ? "SUCCESS - round-trip data matches."
                : "FAILURE - data mismatch!");
    }
}
