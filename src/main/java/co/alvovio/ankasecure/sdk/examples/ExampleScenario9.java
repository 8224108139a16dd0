package co.alvovio.ankasecure.sdk.examples;

import co.alvovio.ankasecure.sdk.AuthenticatedSdk;
import co.alvovio.ankasecure.sdk.exception.AnkaSecureSdkException;
import co.alvovio.ankasecure.sdk.model.ResignResult;
import co.alvovio.ankasecure.sdk.model.SignResult;
import co.alvovio.ankasecure.sdk.model.VerifySignatureResult;
import co.alvovio.ankasecure.sdk.util.FileIO;
import co.alvovio.secure.client.model.KeyRequest;

import java.nio.file.Path;
import java.util.Properties;

/**
 * Scenario 9 - Bulk data *re-signing*.
 *
 * <pre>
 * 1. Sign a payload with RSA-2048.
 * 2. Verify that the RSA-signed JWS is valid.
 * 3. Generate an ML-DSA-65 key on the remote server.
 * 4. **Re-sign** the RSA-signed JWS using the new ML-DSA-65 key.
 * 5. Verify the new ML-DSA JWS is valid.
 * </pre>
 *
 * <p>This demonstrates the non-streaming helpers
 * {@code signFileCompact(..)}, {@code verifySignatureCompact(..)},
 * {@code generateKey(..)}, and {@code resignFileCompact(..)}.
 */
public final class ExampleScenario9 {

    /**
     * All three files sit under the relative TEMP_DIR, so they resolve against the working
     * directory and are overwritten on every run.
     */
    private static final Path DATA_FILE = ExampleUtil.TEMP_DIR.resolve("scenario9_data.txt");
    private static final Path OLD_JWS   = ExampleUtil.TEMP_DIR.resolve("scenario9_rsa.jws");
    private static final Path NEW_JWS   = ExampleUtil.TEMP_DIR.resolve("scenario9_mldsa.jws");

    private ExampleScenario9() {
        // Prevent instantiation
    }

    /* ---------------------------------------------------------------------
     * MAIN
     * ------------------------------------------------------------------ */
    public static void main(String[] args) {
        System.out.println("===== SCENARIO 9 START =====");
        System.out.println("""
                Purpose :
                  * Re-sign a Compact JWS from RSA-2048 to ML-DSA-65 (non-streaming helpers)
                  * Demonstrates signFile -> verifySignature -> resignFile -> verifySignature
                Steps   :
                  1) Generate RSA-2048 key
                  2) Sign payload (compact JWS)
                  3) Verify RSA-based JWS
                  4) Generate ML-DSA-65 key
                  5) Re-sign payload on server
                  6) Verify ML-DSA JWS
                --------------------------------------------------------------""");

        try {
            // This must run before the payload file is written, because writing into a missing
            // directory fails.
            ExampleUtil.ensureTempDir(ExampleUtil.TEMP_DIR);

            Properties props = ExampleUtil.loadProperties();
            AuthenticatedSdk sdk = ExampleUtil.authenticate(props);

            runScenario(sdk);

        } catch (Exception ex) {
            // fatal exits the JVM with status 1, so the END banner below prints only when the
            // scenario completes.
            ExampleUtil.fatal("Scenario 9 failed", ex);
        }

        System.out.println("===== SCENARIO 9 END =====");
    }

    /* ---------------------------------------------------------------------
     * SCENARIO LOGIC
     * ------------------------------------------------------------------ */
    private static void runScenario(AuthenticatedSdk sdk) throws Exception {
        /*
         * 0) Write a sample payload file.
         */
        FileIO.writeUtf8(DATA_FILE, "Scenario-9 - bulk re-sign RSA-2048 -> ML-DSA-65.");
        System.out.println("[1] Data file               -> " + DATA_FILE.toAbsolutePath());

        /*
         * 1) Generate RSA-2048 signing key.
         */
        var rsaKid = "sc9_rsa2048_" + System.currentTimeMillis();
        // The millisecond suffix gives each run a fresh kid, so repeated runs do not collide with
        // keys already on the server.
        generateKey(sdk, rsaKid, "RSA", "RSA-2048");

        /*
         * 2) Sign the payload with RSA-2048 (compact JWS).
         */
        SignResult rsaSign = sdk.signFileCompact(rsaKid, DATA_FILE, OLD_JWS);
        System.out.println("[2] RSA-2048 JWS created    -> " + OLD_JWS.toAbsolutePath());
        // OLD_JWS now exists on disk. The verify step and the re-sign step both read it, so
        // signing must come first.
        ExampleUtil.printSignMeta("RSA-2048 SIGN", rsaSign);

        /*
         * 3) Verify RSA-signed JWS.
         */
        VerifySignatureResult rsaVerify = sdk.verifySignatureCompact(OLD_JWS);
        ExampleUtil.printVerifyMeta("RSA-2048 VERIFY", rsaVerify);

        /*
         * 4) Generate ML-DSA-65 key.
         */
        var dsaKid = "sc9_mldsa65_" + System.currentTimeMillis();
        // The new key must exist before the re-sign call, which names it as the target key. The
        // old signature in OLD_JWS is checked against the RSA key.
        generateKey(sdk, dsaKid, "ML-DSA", "ML-DSA-65");

        /*
         * 5) Re-sign the RSA JWS with the ML-DSA-65 key.
         */
        ResignResult reMeta = sdk.resignFileCompact(dsaKid, OLD_JWS, NEW_JWS);
        System.out.println("[4] ML-DSA-65 JWS created   -> " + NEW_JWS.toAbsolutePath());
        ExampleUtil.printResignMeta(reMeta);

        /*
         * 6) Verify ML-DSA JWS.
         */
        VerifySignatureResult dsaVerify = sdk.verifySignatureCompact(NEW_JWS);
        ExampleUtil.printVerifyMeta("ML-DSA-65 VERIFY", dsaVerify);

        // An invalid signature is only reported here. Nothing is thrown, so main still reaches the
        // END banner.
        System.out.println(dsaVerify.isValid()
                ? "[6] SUCCESS - new JWS is valid."
                : "[6] FAILURE - new JWS is INVALID.");
    }

    private static void generateKey(AuthenticatedSdk sdk, String kid, String kty, String alg)
            throws AnkaSecureSdkException {
        sdk.generateKey(new KeyRequest().kid(kid).kty(kty).alg(alg));
        System.out.printf("    * Key generated -> kid=%s, alg=%s%n", kid, alg);
    }
}
