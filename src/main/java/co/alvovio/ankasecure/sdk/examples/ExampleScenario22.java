/*
 * Shows detached-JWS signing and verification in streaming mode with an ML-DSA-65 key. runScenario
 * writes a small document and generates a key. It stream-signs the document into a separate
 * signature file, verifies the untouched document against that file, then overwrites the document
 * and verifies it again with the same signature. Success needs the original to verify and the
 * changed document to be rejected, either with valid=false or with an SDK exception.
 */
package co.alvovio.ankasecure.sdk.examples;

import co.alvovio.ankasecure.sdk.AuthenticatedSdk;
import co.alvovio.ankasecure.sdk.exception.AnkaSecureSdkException;
import co.alvovio.ankasecure.sdk.model.SignResult;
import co.alvovio.ankasecure.sdk.model.VerifySignatureResult;
import co.alvovio.ankasecure.sdk.util.FileIO;
import co.alvovio.secure.client.model.KeyRequest;

import java.nio.file.Path;
import java.text.MessageFormat;
import java.util.Properties;

/**
 * Scenario 22 – Detached-JWS stream verification with ML-DSA-65.
 *
 * <ol>
 *   <li>Generate an ML-DSA-65 signing key.</li>
 *   <li>Stream-sign a document into a detached JWS file.</li>
 *   <li>Stream-verify the untouched document (valid).</li>
 *   <li>Change the document and verify again (invalid).</li>
 * </ol>
 */
public final class ExampleScenario22 {

    private ExampleScenario22() { }

    public static void main(String[] args) {
        System.out.println("===== SCENARIO 22 START =====");
        System.out.println("""
                Purpose :
                  * Detached-JWS verification in streaming mode.
                  * Shows that a changed document no longer matches its signature.
                Steps   :
                  1) Create document
                  2) Generate ML-DSA-65 key
                  3) Stream-sign document (detached JWS)
                  4) Stream-verify original document
                  5) Change document and verify again
                --------------------------------------------------------------""");
        try {
            ExampleUtil.ensureTempDir(ExampleUtil.TEMP_DIR);
            Properties props = ExampleUtil.loadProperties();
            AuthenticatedSdk sdk = ExampleUtil.authenticate(props);
            runScenario(sdk);
        } catch (Exception ex) {
            ExampleUtil.fatal("Scenario 22 failed", ex);
        }
        System.out.println("===== SCENARIO 22 END =====");
    }

    /**
     * Steps depend on order: the signature file from step 3 is read by both verifications, and
     * step 5 overwrites the very document that step 4 verified.
     */
    private static void runScenario(AuthenticatedSdk sdk) throws Exception {

        /* 1 ── source document */
        Path doc = ExampleUtil.TEMP_DIR.resolve("scenario22_doc.txt");
        // The document and signature paths are fixed names in the temp directory, so each run
        // overwrites the previous run's files.
        FileIO.writeUtf8(doc, "Scenario-22 - contract v1: amount = 100 EUR.");
        System.out.println("[1] Document ready          -> " + doc.toAbsolutePath());

        /* 2 ── signing key */
        String kid = "sc22_mldsa65_" + System.currentTimeMillis();
        sdk.generateKey(new KeyRequest()
                .kid(kid)
                .kty("ML-DSA")
                .alg("ML-DSA-65"));
        System.out.println("[2] ML-DSA-65 key created   -> kid = " + kid);

        /* 3 ── detached signature */
        Path sig = ExampleUtil.TEMP_DIR.resolve("scenario22.sig");
        // The document is streamed in and only the detached JWS is written to sig; the document
        // file itself is left as is.
        SignResult signMeta = sdk.signFileStream(kid, doc, sig);
        System.out.println("[3] Detached JWS written    -> " + sig.toAbsolutePath());
        ExampleUtil.printSignMeta(signMeta);

        /* 4 ── verify the untouched document */
        VerifySignatureResult ok = sdk.verifySignatureStream(doc, sig);
        // Only the document and the signature file are passed to verification; no kid is given
        // here.
        System.out.println(MessageFormat.format(
                "[4] Original valid          : {0}", ok.isValid()));
        ExampleUtil.printVerifyMeta(ok);

        /* 5 ── change one detail and verify with the same signature */
        FileIO.writeUtf8(doc, "Scenario-22 - contract v1: amount = 900 EUR.");
        System.out.println("[5] Document changed        -> " + doc.toAbsolutePath());
        // Assigned on both paths below: from the result when the service answers, or true when it
        // throws.
        boolean changedRejected;
        try {
            // The changed text differs from the original only in "100" versus "900", so the file
            // has the same length and only its content differs.
            VerifySignatureResult bad = sdk.verifySignatureStream(doc, sig);
            // A normal answer counts as rejection only when isValid() is false.
            changedRejected = !bad.isValid();
            System.out.println(MessageFormat.format(
                    "    Changed valid           : {0}", bad.isValid()));
            ExampleUtil.printVerifyMeta(bad);
        } catch (AnkaSecureSdkException ex) {
            // A service may also refuse the request outright instead of answering valid=false.
            changedRejected = true;
            System.out.println(MessageFormat.format(
                    "    Changed rejected        -> HTTP={0}, message={1}",
                    ex.getHttpStatus(), ex.getMessage()));
        }

        /* 6 ── outcome */
        System.out.println(ok.isValid() && changedRejected
                ? "SUCCESS - original verified, changed document rejected."
                : "FAILURE - detached verification did not behave as expected.");
    }
}
