package co.alvovio.ankasecure.sdk.examples;

import co.alvovio.ankasecure.sdk.AuthenticatedSdk;
import co.alvovio.ankasecure.sdk.model.DecryptResultMetadata;
import co.alvovio.ankasecure.sdk.model.EncryptResult;
import co.alvovio.ankasecure.sdk.util.FileIO;
import co.alvovio.secure.client.model.KeyRequest;

import java.nio.file.Path;
import java.util.Properties;

/**
 * <h2>Scenario 7 - AES-256 Compact-JWE Encryption / Decryption</h2>
 *
 * <h3>Purpose</h3>
 * <ul>
 *   <li>Compare symmetric <strong>AES-GCM-256</strong> with the asymmetric ML-KEM workflow
 *       covered in <code>ExampleScenario5</code>.</li>
 *   <li>Verify the same non-streaming helper methods
 *       (<code>encryptFile</code> / <code>decryptFile</code>) work transparently
 *       with an <code>oct</code> key.</li>
 * </ul>
 *
 * <h3>Flow</h3>
 * <ol>
 *   <li>Create the sample plaintext artifact.</li>
 *   <li>Generate <strong>AES-256-GCM</strong> symmetric key on the server.</li>
 *   <li>Encrypt the file -> compact JWE (single string).</li>
 *   <li>Decrypt the JWE and compare plaintexts to ensure round-trip integrity.</li>
 * </ol>
 *
 * <p>Run with:</p>
 * <pre>{@code
 * mvn exec:java -Dexec.mainClass=co.alvovio.ankasecure.sdk.examples.ExampleScenario7
 * }</pre>
 */
public final class ExampleScenario7 {

    private ExampleScenario7() {
    }

    public static void main(String[] args) {
        System.out.println("===== SCENARIO 7 START =====");
        System.out.println("Purpose :\n"
                + "  * AES-256 Compact-JWE encrypt / decrypt helpers\n"
                + "  * Non-streaming - full token handled in memory\n"
                + "Steps   :\n"
                + "  1) Generate AES-256 key\n"
                + "  2) Create sample payload\n"
                + "  3) Encrypt payload (compact JWE)\n"
                + "  4) Decrypt ciphertext\n"
                + "  5) Validate integrity\n"
                + "--------------------------------------------------------------");

        try {
            // The temp directory must exist before the plaintext, JWE and recovered files are
            // written under it.
            ExampleUtil.ensureTempDir(ExampleUtil.TEMP_DIR);
            Properties props = ExampleUtil.loadProperties();
            AuthenticatedSdk sdk = ExampleUtil.authenticate(props);
            runScenario(sdk);
        } catch (Exception ex) {
            ExampleUtil.fatal("Scenario 7 failed", ex);
        }

        System.out.println("===== SCENARIO 7 END =====");
    }

    /* ---------------------------------------------------------------------
       Core routine
     --------------------------------------------------------------------- */
    private static void runScenario(AuthenticatedSdk sdk) throws Exception {

        // 1. Plaintext artifact
        Path plain = ExampleUtil.TEMP_DIR.resolve("scenario7_plain.txt");
        FileIO.writeUtf8(plain, "Scenario-7 - AES-256 Compact-JWE encrypt / decrypt demo.");
        System.out.println("[1] Plaintext ready          -> " + plain.toAbsolutePath());

        // 2. Generate AES-256-GCM key (server-side key-gen)
        String kid = "sc7_aes256_" + System.currentTimeMillis();
        // This is the same oct/AES-GCM-256 pair as Scenario 3, but here it is used with the
        // non-streaming helpers. No exportable flag is set, and the key is never exported.
        sdk.generateKey(new KeyRequest()
                .kid(kid)
                .kty("oct")
                .alg("AES-GCM-256"));
        System.out.println("[2] Key generated            -> kid = " + kid);

        // 3. Encrypt → compact JWE (single blob)
        Path jweFile = ExampleUtil.TEMP_DIR.resolve("scenario7.jwe");
        // This needs the key from step 2, named only by kid. The output is a compact JWE file,
        // which is the sole input to decryption below.
        EncryptResult encMeta = sdk.encryptFile(kid, plain, jweFile);
        System.out.println("[3] Ciphertext stored         -> " + jweFile.toAbsolutePath());
        ExampleUtil.printEncryptMeta(encMeta);

        // 4. Decrypt back into a different file
        Path recovered = ExampleUtil.TEMP_DIR.resolve("scenario7_dec.txt");
        // The output goes to a separate file on purpose. Decrypting onto plain would make the
        // check below compare a file with itself, so it would always match.
        DecryptResultMetadata decMeta = sdk.decryptFile(jweFile, recovered);
        System.out.println("[4] Decrypted file            -> " + recovered.toAbsolutePath());
        ExampleUtil.printDecryptMeta(decMeta);

        // 5. Validation
        boolean match = FileIO.readUtf8(plain).equals(FileIO.readUtf8(recovered));
        // The comparison is exact and case-sensitive on the decoded text. A mismatch prints
        // FAILURE but throws nothing.
        System.out.println(match
                ? "[5] SUCCESS - plaintext matches."
                : "[5] FAILURE - plaintext mismatch.");
    }
}
