package co.alvovio.ankasecure.sdk.examples;

import co.alvovio.ankasecure.sdk.AuthenticatedSdk;
import co.alvovio.ankasecure.sdk.model.DecryptResultMetadata;
import co.alvovio.ankasecure.sdk.model.EncryptResult;
import co.alvovio.ankasecure.sdk.util.FileIO;
import co.alvovio.secure.client.model.KeyRequest;

import java.nio.file.Path;
import java.util.Properties;

/**
 * <h2>Scenario 3 - AES-256 Detached-JWE Streaming Encryption / Decryption</h2>
 *
 * <h3>What the two halves demonstrate</h3>
 * <ol>
 *   <li><b>Encryption half</b>:
 *   <ol>
 *     <li>Creates a symmetric <code>oct / AES-GCM-256</code> <em>encryption</em> key.</li>
 *     <li>Encrypts a small UTF-8 test file using <em>detached JWE</em>
 *         serialization via the streaming endpoint.</li>
 *   </ol>
 *   </li>
 *   <li><b>Decryption half</b> (executed in the same class for compactness):
 *   <ol>
 *     <li>Decrypts the detached JWE back to a file using the streaming endpoint.</li>
 *     <li>Compares the original plaintext with the round-tripped file.</li>
 *   </ol>
 *   </li>
 * </ol>
 *
 * <h3>Running the scenario</h3>
 * <pre>{@code
 * mvn exec:java -Dexec.mainClass=co.alvovio.ankasecure.sdk.examples.ExampleScenario3
 * }</pre>
 */
public final class ExampleScenario3 {

    private ExampleScenario3() {
    }

    public static void main(String[] args) {
        System.out.println("===== SCENARIO 3 START =====");
        System.out.println("Purpose :\n"
                + "  * AES-256 symmetric streaming life-cycle\n"
                + "  * Demonstrates detached-JWE pipeline (encrypt -> decrypt)\n"
                + "Steps   :\n"
                + "  1) Generate AES-256 key\n"
                + "  2) Create sample payload\n"
                + "  3) Encrypt payload (detached JWE)\n"
                + "  4) Decrypt ciphertext\n"
                + "  5) Validate integrity\n"
                + "--------------------------------------------------------------");

        try {
            // The temp directory must exist before runScenario resolves its files under it.
            // Properties and authentication come next, so a failure in any of these three steps
            // reaches the catch below.
            ExampleUtil.ensureTempDir(ExampleUtil.TEMP_DIR);
            Properties props = ExampleUtil.loadProperties();
            AuthenticatedSdk sdk = ExampleUtil.authenticate(props);
            runScenario(sdk);
        } catch (Exception ex) {
            // Every Exception from setup or from the scenario lands here, including a failed key
            // call or file write. Errors are not caught.
            ExampleUtil.fatal("Scenario 3 failed", ex);
        }

        System.out.println("===== SCENARIO 3 END =====");
    }

    /* ================================================================
       Core scenario body – ONLY built-in APIs & streaming endpoints
       ================================================================ */
    private static void runScenario(AuthenticatedSdk sdk) throws Exception {

        // 1. Plaintext to encrypt
        Path plainFile = ExampleUtil.TEMP_DIR.resolve("scenario3_plain.txt");
        FileIO.writeUtf8(plainFile, "Scenario-3 - AES-256 streaming encryption demo.");
        System.out.println("[1] Plaintext ready          -> " + plainFile.toAbsolutePath());

        // 2. Generate symmetric AES-256 key
        String kid = "sc3_aes256_" + System.currentTimeMillis();
        // The kid carries the millisecond clock so each run asks for a fresh key. Two runs in the
        // same millisecond would send the same kid. Step 3 refers to this key only by kid, so
        // generation must come first.
        sdk.generateKey(new KeyRequest().kid(kid).kty("oct").alg("AES-GCM-256"));
        System.out.println("[2] Key generated            -> kid = " + kid);

        // 3. Encrypt (detached JWE)
        Path cipherFile = ExampleUtil.TEMP_DIR.resolve("scenario3.enc");
        EncryptResult encMeta = sdk.encryptFileStream(kid, plainFile, cipherFile);
        System.out.println("[3] Ciphertext written       -> " + cipherFile.toAbsolutePath());
        ExampleUtil.printEncryptMeta(encMeta);

        // 4. Decrypt
        Path decFile = ExampleUtil.TEMP_DIR.resolve("scenario3_dec.txt");
        // No kid is passed here, only the ciphertext file and the target path.
        DecryptResultMetadata decMeta = sdk.decryptFileStream(cipherFile, decFile);
        System.out.println("[4] Decrypted file           -> " + decFile.toAbsolutePath());
        ExampleUtil.printDecryptMeta(decMeta);

        // 5. Validation
        String original = FileIO.readUtf8(plainFile);
        String recovered = FileIO.readUtf8(decFile);
        // Decoded strings are compared exactly with equals. A mismatch only prints a warning and
        // throws nothing, so main still goes on to print the END line.
        System.out.println(original.equals(recovered)
                ? "[5] Validation OK - plaintext matches."
                : "[5] WARNING - plaintext mismatch!");
    }
}
