/*
 * Checks that a revoked key can no longer encrypt. It prints the tenant's key list, generates an
 * exportable ML-KEM-768 key and saves its exported metadata as JSON. It then revokes the key and
 * calls encryptFile with the revoked kid. The result is decided by control flow: a normal return
 * is reported as an error, and an AnkaSecureSdkException is reported as the expected outcome. main
 * prepares the temp directory and authenticates first, and any other exception goes to
 * ExampleUtil.fatal.
 */
package co.alvovio.ankasecure.sdk.examples;

import co.alvovio.ankasecure.sdk.AuthenticatedSdk;
import co.alvovio.ankasecure.sdk.exception.AnkaSecureSdkException;
import co.alvovio.ankasecure.sdk.model.EncryptResult;
import co.alvovio.ankasecure.sdk.model.ExportedKeySpec;
import co.alvovio.ankasecure.sdk.util.FileIO;
import co.alvovio.secure.client.model.KeyRequest;

import java.nio.file.Path;
import java.util.Properties;

/**
 * Flow 14 – Key Revocation Validation (ML-KEM-768)
 *
 * <ol>
 *   <li>List current tenant keys</li>
 *   <li>Generate ML-KEM-768 key</li>
 *   <li>Export public metadata</li>
 *   <li>Revoke the key</li>
 *   <li>Attempt encryption with revoked key (expect failure)</li>
 * </ol>
 */
public final class ExampleScenario14 {

    /**
     * Private constructor, so the class is used only through its static main.
     */
    private ExampleScenario14() {
    }

    public static void main(String[] args) {
        System.out.println("===== SCENARIO 14 START =====");
        System.out.println("""
                -  Flow 14 – Key Revocation Validation (ML-KEM-768)
                ----------------------------------------------------
                  -  List current tenant keys
                  -  Generate ML-KEM-768 key
                  -  Export public metadata
                  -  Revoke the key
                  -  Attempt encryption with revoked key (expect failure)
                --------------------------------------------------------------""");

        try {
            // The directory is created before runScenario writes the exported JSON and the payload
            // file into it.
            ExampleUtil.ensureTempDir(ExampleUtil.TEMP_DIR);
            Properties props = ExampleUtil.loadProperties();
            AuthenticatedSdk sdk = ExampleUtil.authenticate(props);
            runScenario(sdk);
        } catch (Exception ex) {
            ExampleUtil.fatal("Scenario 14 failed", ex);
        }

        System.out.println("===== SCENARIO 14 END =====");
    }

    private static void runScenario(AuthenticatedSdk sdk) throws Exception {
        /* 0. Pre – list keys ----------------------------------------------- */
        System.out.println("[1] Current key inventory:");
        // Prints whatever string form listKeys returns, before the new key exists.
        System.out.println(sdk.listKeys());

        /* 1. Generate ML-KEM-768 ------------------------------------------ */
        String kid = "sc14_kem768_" + System.currentTimeMillis();
        // The timestamped kid keeps this run's key separate from earlier runs' keys shown in the
        // listing.
        sdk.generateKey(new KeyRequest()
                .kid(kid)
                .kty("ML-KEM")
                .alg("ML-KEM-768")
                .exportable(true));
        System.out.println("[2] Key generated            -> kid = " + kid);

        /* 2. Export metadata ---------------------------------------------- */
        Path exportJson = ExampleUtil.TEMP_DIR.resolve("sc14_key.json");
        ExportedKeySpec pubMeta = sdk.exportKey(kid);
        // The export happens before revocation, so the metadata reflects the key while it was
        // still usable.
        FileIO.writeUtf8(exportJson, ExampleUtil.toJson(pubMeta));
        System.out.println("[3] Metadata exported         -> " + exportJson.toAbsolutePath());

        /* 3. Revoke the key ----------------------------------------------- */
        sdk.revokeKey(kid);
        // Every step after this point uses a revoked kid.
        System.out.println("[4] Key revoked               -> kid = " + kid);

        /* 4. Attempt encryption (expect failure) -------------------------- */
        Path plain   = ExampleUtil.TEMP_DIR.resolve("sc14_payload.txt");
        Path ciphertext  = ExampleUtil.TEMP_DIR.resolve("sc14_cipher.jwe");
        // The payload is written after revocation. Writing the file does not involve the key.
        FileIO.writeUtf8(plain, "Scenario-14 - validate encryption failure with revoked key.");

        try {
            // If encryptFile returns normally, the revocation did not block encryption, and the
            // code prints the error plus the returned metadata.
            EncryptResult encMeta = sdk.encryptFile(kid, plain, ciphertext);
            System.out.println("[5] ERROR – encryption succeeded with revoked key!\n" +
                    "    This indicates the key was NOT properly revoked.");
            ExampleUtil.printEncryptMeta(encMeta);
        } catch (AnkaSecureSdkException expected) {
            // Only AnkaSecureSdkException is treated as the expected outcome. Any other exception
            // type skips this block and reaches fatal in main.
            System.out.println("[5] Expected failure captured:");
            System.out.println("    " + expected.getMessage());
            System.out.println("    Success -  Revocation enforced - key unusable.");
        }
    }
}
