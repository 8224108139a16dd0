/*
 * Runs one compact-JWE round trip against the server with an ML-KEM-512 key. main first prepares
 * the temp directory, loads properties and authenticates, then hands the SDK to runScenario, and
 * any exception from these steps goes to ExampleUtil.fatal. runScenario writes a short UTF-8 file,
 * generates an exportable key under a timestamped kid, saves the exported key as JSON, encrypts
 * the file with encryptFile and decrypts it with decryptFile. It then compares the recovered text
 * with the original. Each step uses the kid or file made by an earlier step, so the steps must
 * stay in this order.
 */
package co.alvovio.ankasecure.sdk.examples;

import co.alvovio.ankasecure.sdk.AuthenticatedSdk;
import co.alvovio.ankasecure.sdk.model.DecryptResultMetadata;
import co.alvovio.ankasecure.sdk.model.EncryptResult;
import co.alvovio.ankasecure.sdk.util.FileIO;
import co.alvovio.secure.client.model.KeyRequest;

import java.nio.file.Path;
import java.util.Properties;

/**
 * <h2>Scenario 5 - ML-KEM-512 Compact-JWE Encryption / Decryption</h2>
 *
 * <h3>Purpose</h3>
 * <ul>
 *   <li>Demonstrate the ML-KEM helper methods of the AK SDK
 *       (<em>encryptFile</em> / <em>decryptFile</em> – non-streaming).</li>
 * </ul>
 *
 * <h3>Steps</h3>
 * <ol>
 *   <li>Create temporary plaintext file.</li>
 *   <li>Generate an <strong>ML-KEM-512</strong> key-pair on the server.</li>
 *   <li>Export key metadata to JSON.</li>
 *   <li>Encrypt the file to a compact JWE.</li>
 *   <li>Decrypt the JWE and validate integrity.</li>
 * </ol>
 *
 * <h3>Running</h3>
 * <pre>
 * mvn exec:java -Dexec.mainClass=co.alvovio.ankasecure.sdk.examples.ExampleScenario5
 * </pre>
 */
public final class ExampleScenario5 {

    /**
     * The private constructor stops instances from being made, since the class only offers its
     * static entry point.
     */
    private ExampleScenario5() {
    }

    public static void main(String[] args) {
        System.out.println("===== SCENARIO 5 START =====");
        System.out.println("Purpose :\n"
                + "  * ML-KEM-512 compact-JWE encrypt / decrypt helpers\n"
                + "  * Non-streaming - full token handled in memory\n"
                + "Steps   :\n"
                + "  1) Generate ML-KEM-512 key\n"
                + "  2) Export public metadata\n"
                + "  3) Encrypt payload (compact JWE)\n"
                + "  4) Decrypt ciphertext\n"
                + "  5) Validate integrity\n"
                + "--------------------------------------------------------------");

        // This runs before anything else because every path in runScenario resolves under
        // TEMP_DIR.
        try {
            ExampleUtil.ensureTempDir(ExampleUtil.TEMP_DIR);
            Properties props = ExampleUtil.loadProperties();
            AuthenticatedSdk sdk = ExampleUtil.authenticate(props);
            runScenario(sdk);
        } catch (Exception ex) {
            ExampleUtil.fatal("Scenario 5 failed", ex);
        }

        System.out.println("===== SCENARIO 5 END =====");
    }

    /* ---------------------------------------------------------------------
       Core flow – ML-KEM-512
       --------------------------------------------------------------------- */
    private static void runScenario(AuthenticatedSdk sdk) throws Exception {

        // 1. Plaintext
        Path plainFile = ExampleUtil.TEMP_DIR.resolve("scenario5_plain.txt");
        FileIO.writeUtf8(plainFile, "Scenario-5 - ML-KEM-512 compact-JWE encryption demo.");
        System.out.println("[1] Plaintext ready          -> " + plainFile.toAbsolutePath());

        // 2. Generate ML-KEM-512 key-pair (server side)
        String kid = "sc5_kem_" + System.currentTimeMillis();
        // The key is requested as exportable because step 3 calls exportKey on this same kid.
        sdk.generateKey(new KeyRequest()
                .kid(kid)
                .kty("ML-KEM")
                .alg("ML-KEM-512")
                .exportable(true));
        System.out.println("[2] Key generated            -> kid = " + kid);

        // 3. Export metadata
        Path exportJson = ExampleUtil.TEMP_DIR.resolve("scenario5_key.json");
        // The exported key is only written to disk as JSON. Nothing later in this run reads it
        // back.
        FileIO.writeUtf8(exportJson, ExampleUtil.toJson(sdk.exportKey(kid)));
        System.out.println("[3] Metadata exported        -> " + exportJson.toAbsolutePath());

        // 4. Encrypt - compact JWE
        Path cipherFile = ExampleUtil.TEMP_DIR.resolve("scenario5.cipher.jwe");
        // Encryption is addressed by kid, while the decryptFile call below gets only the
        // ciphertext path and an output path.
        EncryptResult encMeta = sdk.encryptFile(kid, plainFile, cipherFile);
        System.out.println("[4] Ciphertext written       -> " + cipherFile.toAbsolutePath());
        ExampleUtil.printEncryptMeta(encMeta);

        // 5. Decrypt
        Path decFile = ExampleUtil.TEMP_DIR.resolve("scenario5_decrypted.txt");
        DecryptResultMetadata decMeta = sdk.decryptFile(cipherFile, decFile);
        System.out.println("[5] Decrypted file           -> " + decFile.toAbsolutePath());
        ExampleUtil.printDecryptMeta(decMeta);

        // 6. Validation
        String original = FileIO.readUtf8(plainFile);
        String recovered = FileIO.readUtf8(decFile);
        // The whole texts are compared as Strings. A mismatch only prints a warning and throws
        // nothing, so main still prints the END banner.
        System.out.println(original.equals(recovered)
                ? "[6] Validation OK - plaintext matches."
                : "[6] WARNING - plaintext mismatch!");
    }
}
