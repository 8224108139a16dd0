package co.alvovio.ankasecure.sdk.examples;

import co.alvovio.ankasecure.sdk.AuthenticatedSdk;
import co.alvovio.ankasecure.sdk.model.DecryptResultMetadata;
import co.alvovio.ankasecure.sdk.model.EncryptResult;
import co.alvovio.ankasecure.sdk.model.ReencryptResult;
import co.alvovio.ankasecure.sdk.util.FileIO;
import co.alvovio.secure.client.model.KeyRequest;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

/**
 * <h2>Scenario 4 - RSA-2048 → ML-KEM-1024 Streaming Re-encryption</h2>
 *
 * <h3>Flow (detached-JWE pipeline)</h3>
 * <ol>
 *   <li>Generate RSA-2048 encryption key and encrypt a large binary file.</li>
 *   <li>Generate ML-KEM-1024 encryption key.</li>
 *   <li>Re-encrypt the RSA ciphertext <em>stream → stream</em> into a new
 *       ML-KEM ciphertext.</li>
 *   <li>Decrypt the KEM ciphertext and verify byte-wise equality with the
 *       original plaintext by streaming comparison.</li>
 * </ol>
 *
 * <p><b>Note:</b> This scenario demonstrates <em>streaming</em> encryption / re-encryption
 *  using <strong>detached JSON-Web-Encryption</strong>.</p>
 *
 * Run with:
 * <pre>
 * mvn exec:java -Dexec.mainClass=co.alvovio.ankasecure.sdk.examples.ExampleScenario4
 * </pre>
 */
public final class ExampleScenario4 {

    private ExampleScenario4() {
    }

    public static void main(String[] args) {
        System.out.println("===== SCENARIO 4 START =====");
        System.out.println("Purpose :\n"
                + "  * RSA-2048 -> ML-KEM-1024 streaming re-encryption\n"
                + "  * Demonstrates detached-JWE pipeline (encrypt -> re-encrypt -> decrypt)\n"
                + "Steps   :\n"
                + "  1) Generate RSA-2048 key\n"
                + "  2) Create dummy payload\n"
                + "  3) Encrypt payload (detached JWE)\n"
                + "  4) Generate ML-KEM-1024 key\n"
                + "  5) Re-encrypt ciphertext stream\n"
                + "  6) Decrypt KEM ciphertext\n"
                + "  7) Validate integrity\n"
                + "--------------------------------------------------------------");

        try {
            // The temp directory must exist before any path under it is written. A failure in
            // setup or in the scenario is handed to fatal below.
            ExampleUtil.ensureTempDir(ExampleUtil.TEMP_DIR);
            Properties props = ExampleUtil.loadProperties();
            AuthenticatedSdk sdk = ExampleUtil.authenticate(props);
            runScenario(sdk);
        } catch (Exception ex) {
            ExampleUtil.fatal("Scenario 4 failed", ex);
        }

        System.out.println("===== SCENARIO 4 END =====");
    }

    /* ---------------------------------------------------------------------
       Core flow with ONE quantum-safe hop (RSA-2048 → ML-KEM-1024)
       --------------------------------------------------------------------- */
    private static void runScenario(AuthenticatedSdk sdk) throws Exception {

        // 1. Create dummy "large" plaintext (1 MiB)
        Path plainFile = ExampleUtil.TEMP_DIR.resolve("scenario4_plain_large.bin");
        // 1 << 20 is 1,048,576 bytes (1 MiB). The contents are all zero because Java zero-fills
        // new arrays, so only the size matters here.
        byte[] dummy = new byte[1 << 20];
        FileIO.writeBytes(plainFile, dummy);
        System.out.println("[1] Plaintext ready          -> " + plainFile.toAbsolutePath());

        // 2. Generate RSA-2048 encryption key
        String rsaKid = "sc4_rsa_" + System.currentTimeMillis();
        sdk.generateKey(new KeyRequest().kid(rsaKid).kty("RSA").alg("RSA-2048"));
        System.out.println("[2] RSA-2048 key created     -> kid = " + rsaKid);

        // 3. Encrypt with RSA (detached JWE)
        Path rsaCipher = ExampleUtil.TEMP_DIR.resolve("scenario4_rsa_large.enc");
        EncryptResult rsaEncMeta = sdk.encryptFileStream(rsaKid, plainFile, rsaCipher);
        System.out.println("[3] RSA ciphertext written   -> " + rsaCipher.toAbsolutePath());
        ExampleUtil.printEncryptMeta(rsaEncMeta);

        // 4. Generate ML-KEM-1024 target key
        String kemKid = "sc4_kem_" + System.currentTimeMillis();
        // This takes its own clock reading. The prefixes differ, so rsaKid and kemKid stay
        // distinct even if both fall in the same millisecond.
        sdk.generateKey(new KeyRequest().kid(kemKid).kty("ML-KEM").alg("ML-KEM-1024"));
        System.out.println("[4] ML-KEM-1024 key created  -> kid = " + kemKid);

        // 5. Re-encrypt: RSA ciphertext → ML-KEM ciphertext (pure streaming)
        Path kemCipher = ExampleUtil.TEMP_DIR.resolve("scenario4_kem_large.enc");
        // The target key from step 4 must exist before this call, and the input is the RSA
        // ciphertext written in step 3. The second argument is passed as null, and only kemKid
        // names a key.
        ReencryptResult reMeta = sdk.reencryptFileStream(kemKid, null, rsaCipher, kemCipher);
        System.out.println("[5] Re-encrypted file        -> " + kemCipher.toAbsolutePath());
        ExampleUtil.printReencryptMeta(reMeta);

        // 6. Decrypt KEM ciphertext
        Path decFile = ExampleUtil.TEMP_DIR.resolve("scenario4_large_decrypted.bin");
        // This decrypts the ML-KEM output, not the RSA file. A match therefore shows that the
        // payload survived both the encryption and the re-encryption hop.
        DecryptResultMetadata decMeta = sdk.decryptFileStream(kemCipher, decFile);
        System.out.println("[6] Decrypted file          -> " + decFile.toAbsolutePath());
        ExampleUtil.printDecryptMeta(decMeta);

        // 7. Byte-wise comparison (streaming-friendly)
        try (InputStream in1 = Files.newInputStream(plainFile);
             InputStream in2 = Files.newInputStream(decFile)) {

            // Both files are read as streams, not loaded whole. Try-with-resources closes both
            // streams even if the comparison throws. A mismatch only prints a warning.
            boolean match = ExampleUtil.streamsAreEqual(in1, in2);
            System.out.println(match
                    ? "[7] Validation OK - plaintext matches."
                    : "[7] WARNING - plaintext mismatch!");
        }
    }
}
