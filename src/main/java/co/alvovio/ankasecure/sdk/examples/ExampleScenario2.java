/*
 * Signs a small text file in detached, streaming mode with a freshly generated RSA-2048 key, then
 * verifies the signature. runScenario writes the document, creates the key, signs the document
 * into a separate signature file and verifies by passing both files back, printing the SDK's
 * metadata after each call. main only sets up the temp directory and authentication, and routes
 * any exception to ExampleUtil.fatal.
 */
package co.alvovio.ankasecure.sdk.examples;

import co.alvovio.ankasecure.sdk.AuthenticatedSdk;
import co.alvovio.ankasecure.sdk.model.SignResult;
import co.alvovio.ankasecure.sdk.model.VerifySignatureResult;
import co.alvovio.ankasecure.sdk.util.FileIO;
import co.alvovio.secure.client.model.KeyRequest;

import java.nio.file.Path;
import java.text.MessageFormat;
import java.util.Properties;

/**
 * Scenario-2 – RSA-2048 streaming signature verification
 *
 * <p><strong>Purpose :</strong></p>
 * <ul>
 *   <li>RSA-2048 streaming signature life-cycle</li>
 *   <li>Demonstrates detached-JWS pipeline (sign -> verify)</li>
 * </ul>
 *
 * <p><strong>Steps :</strong></p>
 * <ol>
 *   <li>Generate RSA-2048 key</li>
 *   <li>Create sample payload</li>
 *   <li>Sign payload (detached JWS)</li>
 *   <li>Verify signature</li>
 *   <li>Report result</li>
 * </ol>
 */
public final class ExampleScenario2 {

    private ExampleScenario2() { }

    public static void main(String[] args) {
        System.out.println("===== SCENARIO 2 START =====");
        System.out.println("""
                Purpose :
                  * RSA-2048 streaming signature life-cycle
                  * Demonstrates detached-JWS pipeline (sign -> verify)
                Steps   :
                  1) Generate RSA-2048 key
                  2) Create sample payload
                  3) Sign payload (detached JWS)
                  4) Verify signature
                  5) Report result
                --------------------------------------------------------------""");
        try {
            // The temp directory is created first because every file in runScenario is resolved
            // under ExampleUtil.TEMP_DIR.
            ExampleUtil.ensureTempDir(ExampleUtil.TEMP_DIR);
            Properties props = ExampleUtil.loadProperties();
            AuthenticatedSdk sdk = ExampleUtil.authenticate(props);
            runScenario(sdk);
        } catch (Exception ex) {
            ExampleUtil.fatal("Scenario 2 failed", ex);
        }
        System.out.println("===== SCENARIO 2 END =====");
    }

    private static void runScenario(AuthenticatedSdk sdk) throws Exception {

        /* 1 – source document */
        Path doc = ExampleUtil.TEMP_DIR.resolve("scenario2_doc.txt");
        FileIO.writeUtf8(doc,
                "Scenario-2 - RSA-2048 detached-JWS streaming sign & verify.");
        System.out.println("[1] Document ready          -> " + doc.toAbsolutePath());

        /* 2 – RSA-2048 signing key */
        String kid = "sc2_rsa_" + System.currentTimeMillis();
        // The kid is suffixed with the current epoch milliseconds, so repeated runs request
        // distinct key ids.
        sdk.generateKey(new KeyRequest()
                .kid(kid)
                .kty("RSA")
                .alg("RSA-2048"));
        System.out.println("[2] RSA-2048 key created    -> kid = " + kid);

        /* 3 – sign (detached JWS) */
        Path sig = ExampleUtil.TEMP_DIR.resolve("scenario2.sig");
        // The signature is written to its own file, scenario2.sig, apart from the document it
        // covers.
        SignResult signMeta = sdk.signFileStream(kid, doc, sig);
        System.out.println("[3] File signed             -> " + sig.toAbsolutePath());
        ExampleUtil.printSignMeta(signMeta);

        /* 4 – verify signature */
        VerifySignatureResult verifyMeta = sdk.verifySignatureStream(doc, sig);
        // verifySignatureStream takes the original document and the detached signature together,
        // so both files must still be in place when it runs.
        System.out.println(MessageFormat.format(
                "[4] Signature valid         : {0}", verifyMeta.isValid()));
        // isValid drives both the step 4 line and the final SUCCESS or FAILURE message; an invalid
        // signature is reported, not thrown.
        ExampleUtil.printVerifyMeta(verifyMeta);

        /* 5 – outcome */
        System.out.println(verifyMeta.isValid()
                ? "SUCCESS - signature verified."
                : "FAILURE - signature verification failed.");
    }
}
