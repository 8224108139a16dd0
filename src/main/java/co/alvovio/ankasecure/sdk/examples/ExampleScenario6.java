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
 * <h2>Scenario 6 - ML-DSA-87 Compact-JWS Signing / Verification</h2>
 *
 * <h3>Purpose</h3>
 * <ul>
 *   <li>Demonstrate the <em>signFileCompact</em> and <em>verifySignatureCompact</em>
 *       helper APIs (non-streaming) with an ML-DSA-87 key.</li>
 *   <li>Showcase an end-to-end, quantum-resistant signature cycle:
 *       key generation → export metadata → sign → verify.</li>
 * </ul>
 *
 * <h3>Steps</h3>
 * <ol>
 *   <li>Create sample document (plaintext artifact to sign).</li>
 *   <li>Generate an <strong>ML-DSA-87</strong> key-pair on the server.</li>
 *   <li>Export the key metadata to JSON.</li>
 *   <li>Sign the document to compact JWS.</li>
 *   <li>Verify the JWS and print the verification metadata.</li>
 * </ol>
 *
 * <h3>Design notes</h3>
 * <ul>
 *   <li>All filesystem paths are resolved under the examples temporary directory.</li>
 *   <li>No manual HTTP calls are performed – only the dedicated SDK helpers.</li>
 * </ul>
 *
 * <h3>Running the scenario</h3>
 * <pre>{@code
 * mvn exec:java -Dexec.mainClass=co.alvovio.ankasecure.sdk.examples.ExampleScenario6
 * }</pre>
 */
public final class ExampleScenario6 {

    private ExampleScenario6() {
    }

    public static void main(String[] args) {
        System.out.println("===== SCENARIO 6 START =====");
        System.out.println("Purpose :\n"
                + "  * ML-DSA-87 compact-JWS sign / verify helpers\n"
                + "  * Non-streaming - token handled as text\n"
                + "Steps   :\n"
                + "  1) Generate ML-DSA-87 key\n"
                + "  2) Export public metadata\n"
                + "  3) Sign payload (compact JWS)\n"
                + "  4) Verify signature\n"
                + "  5) Validate integrity\n"
                + "--------------------------------------------------------------");

        try {
            // Ensure the result folder exists
            ExampleUtil.ensureTempDir(ExampleUtil.TEMP_DIR);

            // Authenticate
            Properties props = ExampleUtil.loadProperties();
            // Authentication must succeed before any key or signing call. Any exception up to the
            // end of runScenario goes to fatal below.
            AuthenticatedSdk sdk = ExampleUtil.authenticate(props);

            // Run scenario
            runScenario(sdk);
        } catch (Exception ex) {
            ExampleUtil.fatal("Scenario 6 failed", ex);
        }

        System.out.println("===== SCENARIO 6 END =====");
    }

    /* ---------------------------------------------------------------------
       Scenario core
     --------------------------------------------------------------------- */
    private static void runScenario(AuthenticatedSdk sdk) throws Exception {

        // 1. Write sample plaintext artifact
        Path doc = ExampleUtil.TEMP_DIR.resolve("scenario6_doc.txt");
        FileIO.writeUtf8(doc, "Scenario-6 - ML-DSA-87 compact-JWS sign / verify demo.");
        System.out.println("[1] Document ready          -> " + doc.toAbsolutePath());

        // 2. Generate ML-DSA-87 key-pair (server-side)
        String kid = "sc6_mlds87_" + System.currentTimeMillis();
        // kty names the key family and alg the parameter set. Steps 3 and 4 reach this key only by
        // kid, so it must exist first.
        sdk.generateKey(new KeyRequest()
                .kid(kid)
                .kty("ML-DSA")
                .alg("ML-DSA-87")
                .exportable(true));       // allow metadata export for verifier
        System.out.println("[2] Key generated            -> kid = " + kid);

        // 3. Export key metadata
        Path metaFile = ExampleUtil.TEMP_DIR.resolve("scenario6_key.json");
        // The exported JSON is written out for reference only. Verification in step 5 does not
        // read this file.
        FileIO.writeUtf8(metaFile, ExampleUtil.toJson(sdk.exportKey(kid)));
        System.out.println("[3] Metadata exported        -> " + metaFile.toAbsolutePath());

        // 4. Sign document → compact JWS
        Path jwsFile = ExampleUtil.TEMP_DIR.resolve("scenario6.jws");
        // Signing requires the key generated in step 2. The JWS is written to its own file, which
        // is the only input given to verification.
        SignResult signMeta = sdk.signFileCompact(kid, doc, jwsFile);
        System.out.println("[4] JWS written              -> " + jwsFile.toAbsolutePath());
        ExampleUtil.printSignMeta(signMeta);

        // 5. Verify signature
        VerifySignatureResult verMeta = sdk.verifySignatureCompact(jwsFile);
        System.out.println(MessageFormat.format("[5] Signature valid?        : {0}",
                verMeta.isValid()));
        ExampleUtil.printVerifyMeta(verMeta);

        // 6. Outcome summary
        System.out.println(verMeta.isValid()
                ? "[6] SUCCESS - signature verified."
                : "[6] FAILURE - signature invalid.");
    }
}
