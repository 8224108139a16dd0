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
 * <h1>Scenario 1 – Asymmetric Encrypt / Decrypt</h1>
 *
 * <h2>Purpose</h2>
 * <p>Demonstrates a complete streaming workflow using <strong>ML-KEM-512</strong>:</p>
 * <ol>
 *   <li>Generate a post-quantum key (KEM)</li>
 *   <li>Encrypt a plaintext file into a detached-payload ciphertext</li>
 *   <li>Decrypt the ciphertext back to plaintext</li>
 *   <li>Validate round-trip integrity</li>
 * </ol>
 *
 * <h2>Tips</h2>
 * <ul>
 *   <li>All temporary files are written to {@code TEMP_DIR}</li>
 *   <li>Uses streaming APIs for memory-efficient large file handling</li>
 * </ul>
 *
 * @see ExampleScenario2 for Sign/Verify equivalent
 * @see ExampleScenario16 for ML-KEM-1024 streaming
 */
public final class ExampleScenario1 {

    private ExampleScenario1() {
    }

    public static void main(String[] args) {
        System.out.println("===== SCENARIO 1 START =====");
        System.out.println("""
                Purpose :
                  * End-to-end ML-KEM-512 life-cycle in streaming mode
                  * Demonstrates detached-JWE pipeline (encrypt -> decrypt)
                Steps   :
                  1) Generate ML-KEM-512 key
                  2) Export public metadata
                  3) Encrypt payload (detached JWE)
                  4) Decrypt ciphertext
                  5) Validate integrity
                --------------------------------------------------------------""");

        // Setup and all steps share one try, so a failure at any point skips the remaining steps
        // and is handed to fatal.
        try {
            // 0. Bootstrap
            ensureTempDir(TEMP_DIR);
            Properties props = loadProperties();
            AuthenticatedSdk sdk = authenticate(props);

            runScenario(sdk);
        } catch (Exception ex) {
            fatal("Scenario 1 failed", ex);
        }

        System.out.println("===== SCENARIO 1 END =====");
    }

    private static void runScenario(AuthenticatedSdk sdk) throws Exception {
        // The millisecond suffix gives each run a new kid, so a rerun does not collide with a key
        // created earlier. Two runs in the same millisecond would get the same kid.
        final String kid = "sc1_kem_" + System.currentTimeMillis();
        final Path plainFile = TEMP_DIR.resolve("scenario1_plain.txt");
        final Path encFile = TEMP_DIR.resolve("scenario1.enc");
        final Path decFile = TEMP_DIR.resolve("scenario1.dec");
        // File names are fixed, so every run uses the same paths under TEMP_DIR.
        final Path exportJson = TEMP_DIR.resolve("scenario1_keydata.json");

        // 1. Prepare plaintext
        FileIO.writeUtf8(plainFile, "Hello Scenario-1 - streaming encryption demo!");
        System.out.println("[1] Plaintext ready          -> " + plainFile.toAbsolutePath());

        // 2. Generate ML-KEM-512 key
        sdk.generateKey(new KeyRequest()
                .kid(kid)
                .kty("ML-KEM")
                .alg("ML-KEM-512")
                .exportable(true));
        // The key is created as exportable before step 3 exports its metadata.
        System.out.println("[2] Key generated            -> kid = " + kid);

        // 3. Export key metadata
        ExportedKeySpec exported = sdk.exportKey(kid);
        FileIO.writeUtf8(exportJson, toJson(exported));
        System.out.println("[3] Metadata exported        -> " + exportJson.toAbsolutePath());

        // 4. Streaming encrypt (detached JWE)
        EncryptResult encMeta = sdk.encryptFileStream(kid, plainFile, encFile);
        System.out.println("[4] Ciphertext written       -> " + encFile.toAbsolutePath());
        printEncryptMeta(encMeta);

        // 5. Streaming decrypt
        DecryptResultMetadata decMeta = sdk.decryptFileStream(encFile, decFile);
        System.out.println("[5] Decrypted file           -> " + decFile.toAbsolutePath());
        printDecryptMeta(decMeta);

        // 6. Round-trip validation
        String original = FileIO.readUtf8(plainFile);
        String recovered = FileIO.readUtf8(decFile);
        System.out.println(original.equals(recovered)
                ? "[6] Validation OK - plaintext matches."
                : "[6] WARNING - plaintext mismatch!");
    }
}
