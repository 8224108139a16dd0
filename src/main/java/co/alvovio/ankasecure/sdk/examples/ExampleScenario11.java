/*
 * Runs a signing demo against an authenticated SDK. It writes a short text document to the temp
 * directory and generates an exportable ML-DSA-87 key. It signs the document into a compact JWS
 * file, saves the key's exported metadata as JSON, then verifies the JWS. The verify call receives
 * only the JWS file, not the original document or the kid. main must create the temp directory,
 * load properties and authenticate before runScenario runs, because each step after that writes
 * into the temp directory through the same sdk instance.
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
 * Scenario 11 – Compact‑JWS helpers with ML‑DSA‑87.
 *
 * <ol>
 *   <li>Generate ML‑DSA‑87 key.</li>
 *   <li>Sign payload → {@code .jws}.</li>
 *   <li>Export public metadata.</li>
 *   <li>Verify JWS and confirm validity.</li>
 * </ol>
 */
public final class ExampleScenario11 {

    /**
     * Private constructor, so the class cannot be instantiated and is used only through its static
     * main.
     */
    private ExampleScenario11() {
    }

    public static void main(String[] args) {
        System.out.println("===== SCENARIO 11 START =====");
        System.out.println("""
                Purpose :
                  * Demonstrate Compact-JWS helpers with an ML-DSA-87 key
                Steps   :
                  1) Generate ML-DSA-87 key
                  2) Sign payload (compact JWS)
                  3) Export public metadata
                  4) Verify JWS and validate integrity
                --------------------------------------------------------------""");

        // The temp directory is created first because every path in runScenario resolves against
        // it, and authentication needs the loaded properties.
        try {
            ExampleUtil.ensureTempDir(ExampleUtil.TEMP_DIR);
            Properties props = ExampleUtil.loadProperties();
            AuthenticatedSdk sdk = ExampleUtil.authenticate(props);
            runScenario(sdk);
        } catch (Exception ex) {
            // Any exception from setup or from a scenario step ends up here, so a failure in step
            // 2 stops the later steps from running.
            ExampleUtil.fatal("Scenario 11 failed", ex);
        }

        System.out.println("===== SCENARIO 11 END =====");
    }

    private static void runScenario(AuthenticatedSdk sdk) throws Exception {
        /* 0) Prepare test document -------------------------------------- */
        Path docFile   = ExampleUtil.TEMP_DIR.resolve("scenario11_doc.txt");
        // The JWS output and metadata files share the temp directory, so a rerun writes over the
        // previous run's files.
        Path jwsFile   = ExampleUtil.TEMP_DIR.resolve("scenario11.jws");
        Path metaJson  = ExampleUtil.TEMP_DIR.resolve("scenario11_keydata.json");

        FileIO.writeUtf8(docFile, "Scenario-11 - ML-DSA-87 non-streaming sign / verify demo.");
        System.out.println("[1] Document ready          -> " + docFile.toAbsolutePath());

        /* 1) Generate ML-DSA-87 key ------------------------------------ */
        String kid = "sc11_dsa87_" + System.currentTimeMillis();
        // The kid gets the current millisecond count as a suffix, so runs in different
        // milliseconds create distinct keys. The key is marked exportable, and step 3 exports it.
        sdk.generateKey(new KeyRequest()
                .kid(kid)
                .kty("ML-DSA")
                .alg("ML-DSA-87")
                .exportable(true));
        System.out.println("[2] Key generated           -> kid = " + kid);

        /* 2) Sign (compact JWS) ---------------------------------------- */
        SignResult signMeta = sdk.signFile(kid, docFile, jwsFile);
        System.out.println("[3] JWS written             -> " + jwsFile.toAbsolutePath());
        // The SignResult from signFile is printed as returned. Its contents are not checked before
        // verification.
        ExampleUtil.printSignMeta(signMeta);

        /* 3) Export metadata ------------------------------------------- */
        FileIO.writeUtf8(metaJson, ExampleUtil.toJson(sdk.exportKey(kid)));
        // The metadata JSON is written only for inspection. Verification below does not read it.
        System.out.println("[4] Metadata exported       -> " + metaJson.toAbsolutePath());

        /* 4) Verify JWS ------------------------------------------------ */
        VerifySignatureResult verMeta = sdk.verifySignatureCompact(jwsFile);
        // MessageFormat renders the boolean as true or false in place of {0}.
        System.out.println(MessageFormat.format(
                "[5] Signature valid?        -> {0}",
                verMeta.isValid()));
        ExampleUtil.printVerifyMeta(verMeta);

        // The final verdict depends only on isValid(). An invalid signature prints FAILURE without
        // throwing, so main still reaches the END banner.
        System.out.println(verMeta.isValid()
                ? "[6] SUCCESS - JWS verified."
                : "[6] FAILURE - verification failed.");
    }
}
