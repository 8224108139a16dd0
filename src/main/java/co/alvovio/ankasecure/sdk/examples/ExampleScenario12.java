/*
 * Demonstrates moving a detached signature from an RSA-2048 key to a FALCON-1024 key. An RSA key
 * signs a data file into a detached signature file, and then a FALCON key is generated.
 * resignFileStream receives the old signature, the new kid and the same data file, and writes a
 * new detached signature. verifySignatureStream then checks the data file against that new
 * signature. The data file is written once and must stay unchanged across all three calls, because
 * each of them reads it. main creates the temp directory and authenticates before the scenario,
 * and it routes any exception to ExampleUtil.fatal.
 */
package co.alvovio.ankasecure.sdk.examples;

import co.alvovio.ankasecure.sdk.AuthenticatedSdk;
import co.alvovio.ankasecure.sdk.model.ResignResult;
import co.alvovio.ankasecure.sdk.model.SignResult;
import co.alvovio.ankasecure.sdk.model.VerifySignatureResult;
import co.alvovio.ankasecure.sdk.util.FileIO;
import co.alvovio.secure.client.model.KeyRequest;

import java.nio.file.Path;
import java.text.MessageFormat;
import java.util.Properties;

/**
 * Scenario 12 – RSA → FALCON re‑sign (detached signature migration).
 *
 * <ol>
 *   <li>Generate RSA‑2048 key and create a legacy signature.</li>
 *   <li>Generate FALCON‑1024 key.</li>
 *   <li>Re‑sign the detached signature on the server (RSA ➜ FALCON).</li>
 *   <li>Verify the FALCON signature.</li>
 * </ol>
 */
public final class ExampleScenario12 {

    /**
     * Private constructor, so the class is used only through its static main.
     */
    private ExampleScenario12() {
    }

    public static void main(String[] args) {
        System.out.println("===== SCENARIO 12 START =====");
        System.out.println("""
                Purpose :
                  * Migrate a detached RSA-2048 signature to FALCON-1024
                Steps   :
                  1) Generate RSA-2048 key & sign
                  2) Generate FALCON-1024 key
                  3) Re-sign on server
                  4) Verify FALCON signature
                --------------------------------------------------------------""");

        try {
            // Setup order matters: the directory must exist before files are resolved and written,
            // and authenticate needs the loaded properties.
            ExampleUtil.ensureTempDir(ExampleUtil.TEMP_DIR);
            Properties props = ExampleUtil.loadProperties();
            AuthenticatedSdk sdk = ExampleUtil.authenticate(props);
            runScenario(sdk);
        } catch (Exception ex) {
            ExampleUtil.fatal("Scenario 12 failed", ex);
        }

        System.out.println("===== SCENARIO 12 END =====");
    }

    private static void runScenario(AuthenticatedSdk sdk) throws Exception {
        /* Paths ------------------------------------------------------------ */
        Path dataFile = ExampleUtil.TEMP_DIR.resolve("scenario12_data.txt");
        // Holds the RSA signature. It is an input to the re-sign step, so it must be written
        // before that step runs.
        Path oldSig   = ExampleUtil.TEMP_DIR.resolve("scenario12_rsa.sig");
        // Receives the FALCON signature, which step 4 verifies against the data file.
        Path newSig   = ExampleUtil.TEMP_DIR.resolve("scenario12_falcon.sig");

        FileIO.writeUtf8(dataFile, "Scenario-12 - RSA-2048 -> FALCON-1024 streaming re-sign demo.");
        System.out.println("[1] Data file ready          -> " + dataFile.toAbsolutePath());

        /* 1) Generate RSA-2048 + create legacy signature ------------------ */
        String oldKid = "sc12_rsa2048_" + System.currentTimeMillis();
        // Unlike the other keys in these examples, this request does not set exportable. The RSA
        // key is only referenced by kid in this file.
        sdk.generateKey(new KeyRequest()
                .kid(oldKid)
                .kty("RSA")
                .alg("RSA-2048"));
        System.out.println("[1] RSA-2048 key created     -> kid = " + oldKid);

        // Streams the data file to produce a detached signature in oldSig, leaving dataFile itself
        // untouched so it can be read again in steps 3 and 4.
        SignResult oldMeta = sdk.signFileStream(oldKid, dataFile, oldSig); // RSA signature
        System.out.println("[1] RSA signature stored     -> " + oldSig.toAbsolutePath());
        ExampleUtil.printSignMeta(oldMeta);

        /* 2) Generate FALCON-1024 key ------------------------------------- */
        String newKid = "sc12_falcon1024_" + System.currentTimeMillis();
        // newKid is built from its own timestamp read. Even if both reads return the same
        // millisecond, the different prefixes keep the two kids apart.
        sdk.generateKey(new KeyRequest()
                .kid(newKid)
                .kty("FALCON")
                .alg("FALCON-1024"));
        System.out.println("[2] FALCON-1024 key created  -> kid = " + newKid);

        /* 3) Re-sign old signature using FALCON ---------------------------- */
        ResignResult reMeta = sdk.resignFileStream(oldSig, newKid, dataFile, newSig);
        // resignFileStream takes the old signature first, then the target kid, then the data the
        // old signature covers, then the output path.
        System.out.println("[3] New signature written    -> " + newSig.toAbsolutePath());
        // The re-sign metadata is printed as returned and is not checked here.
        ExampleUtil.printResignMeta(reMeta);

        /* 4) Verify FALCON signature --------------------------------------- */
        VerifySignatureResult verMeta = sdk.verifySignatureStream(dataFile, newSig);
        // Verification is given only the data file and the new signature, with no kid.
        System.out.println(MessageFormat.format(
                "[4] Signature valid?         -> {0}",
                verMeta.isValid()));
        ExampleUtil.printVerifyMeta(verMeta);

        // The outcome is reported from isValid() alone. An invalid result prints FAILURE without
        // throwing.
        System.out.println(verMeta.isValid()
                ? "[5] SUCCESS - FALCON-1024 JWS verified."
                : "[5] FAILURE - verification failed.");
    }
}
