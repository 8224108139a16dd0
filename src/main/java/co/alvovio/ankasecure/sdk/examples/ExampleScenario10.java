package co.alvovio.ankasecure.sdk.examples;

import co.alvovio.ankasecure.sdk.AuthenticatedSdk;
import co.alvovio.ankasecure.sdk.model.DecryptResultMetadata;
import co.alvovio.ankasecure.sdk.model.EncryptResult;
import co.alvovio.ankasecure.sdk.model.ExportedKeySpec;
import co.alvovio.ankasecure.sdk.util.FileIO;
import co.alvovio.secure.client.model.KeyRequest;

import java.nio.file.Path;
import java.util.Properties;

import static co.alvovio.ankasecure.sdk.examples.ExampleUtil.*;

/**
 * <h1>Scenario 10 – Compact JWE Round Trip</h1>
 * <p>
 * This example shows how to perform a <em>non-streaming</em>
 * encrypt / decrypt cycle using an <strong>ML-KEM-1024</strong> key.
 * </p>
 *
 * <h2>What the Flow Looks Like</h2>
 * <ol>
 *   <li>Authenticate to the backend.</li>
 *   <li>Generate a fresh ML-KEM-1024 key (<code>kid</code>).</li>
 *   <li>Export the key metadata to a JSON file.</li>
 *   <li>Encrypt the plaintext file (via {@code encryptFile}).</li>
 *   <li>Decrypt the ciphertext file (via {@code decryptFile}).</li>
 *   <li>Verify the plaintext round-trips.</li>
 * </ol>
 */
public final class ExampleScenario10 {

    private ExampleScenario10() {
    }

    public static void main(String[] args) {
        System.out.println("===== SCENARIO 10 START =====");
        System.out.println("""
                Purpose :
                  * Demonstrate Compact-JWE helpers with an ML-KEM-1024 key
                Steps   :
                  1) Generate ML-KEM-1024 key
                  2) Export public metadata
                  3) Encrypt payload (compact JWE)
                  4) Decrypt ciphertext
                  5) Validate integrity
                --------------------------------------------------------------""");

        // Setup and all steps share one try, so a failure at any point skips the rest and is
        // handed to fatal.
        try {
            // 0. Common bootstrap
            ensureTempDir(TEMP_DIR);
            Properties props = loadProperties();
            AuthenticatedSdk sdk = authenticate(props);

            runScenario(sdk);
        } catch (Exception ex) {
            fatal("Scenario 10 failed", ex);
        }

        System.out.println("===== SCENARIO 10 END =====");
    }

    private static void runScenario(AuthenticatedSdk sdk) throws Exception {
        // The timestamp suffix makes a new kid on every run; the "sc10_kem1024_" prefix tells this
        // scenario's keys apart from the others.
        final String kid = "sc10_kem1024_" + System.currentTimeMillis();
        final Path plainFile = TEMP_DIR.resolve("scenario10_plain.txt");
        final Path cipherFile = TEMP_DIR.resolve("scenario10_cipher.jwe");
        final Path decFile = TEMP_DIR.resolve("scenario10_dec.txt");
        // Fixed names, so each run uses the same paths under TEMP_DIR.
        final Path exportJson = TEMP_DIR.resolve("scenario10_keydata.json");

        // 1. Prepare plaintext file
        FileIO.writeUtf8(plainFile, "Scenario-10 - ML-KEM-1024 non-streaming encrypt / decrypt.");
        System.out.println("[1] Plaintext ready          -> " + plainFile.toAbsolutePath());

        // 2. Generate ML-KEM-1024
        sdk.generateKey(new KeyRequest()
                .kid(kid)
                .kty("ML-KEM")
                .alg("ML-KEM-1024")
                .exportable(true));
        System.out.println("[2] Key generated            -> kid = " + kid);

        // 3. Export metadata
        ExportedKeySpec meta = sdk.exportKey(kid);
        FileIO.writeUtf8(exportJson, toJson(meta));
        System.out.println("[3] Metadata exported        -> " + exportJson.toAbsolutePath());

        // 4. Non-streaming encrypt (compact JWE)
        EncryptResult encMeta = sdk.encryptFile(kid, plainFile, cipherFile);
        System.out.println("[4] Ciphertext written       -> " + cipherFile.toAbsolutePath());
        printEncryptMeta(encMeta);

        // 5. Non-streaming decrypt
        DecryptResultMetadata decMeta = sdk.decryptFile(cipherFile, decFile);
        System.out.println("[5] Decrypted file           -> " + decFile.toAbsolutePath());
        printDecryptMeta(decMeta);

        // 6. Validation - compare plaintexts
        boolean match = FileIO.readUtf8(plainFile).equals(FileIO.readUtf8(decFile));
        System.out.println(match ? "[6] SUCCESS - plaintext matches." : "[6] FAILURE - plaintext mismatch!");
    }
}
