package co.alvovio.ankasecure.sdk.examples;

import co.alvovio.ankasecure.sdk.AuthenticatedSdk;
import co.alvovio.ankasecure.sdk.model.DecryptResultMetadata;
import co.alvovio.ankasecure.sdk.model.EncryptResult;
import co.alvovio.ankasecure.sdk.model.ReencryptResult;
import co.alvovio.ankasecure.sdk.util.FileIO;
import co.alvovio.secure.client.model.KeyRequest;

import java.nio.file.Path;
import java.util.Properties;

/**
 * <h2>Scenario 8 - EC P‑521 → ML‑KEM‑768 Re-encryption (Non-streaming Helpers)</h2>
 *
 * <h3>Purpose</h3>
 * <ul>
 *   <li>Encrypt a small document with classical EC (P‑521), then migrate it
 *       to post-quantum protection with ML‑KEM‑768 via the
 *       <em>simplified</em> helper APIs (no manual JWE wiring).</li>
 *   <li>Showcase the defaults of
 *       <code>reencryptFile(targetKid, inputPath, outputPath)</code> and
 *       <code>decryptFile(inputPath, outputPath)</code>.</li>
 * </ul>
 *
 * <h3>Flow</h3>
 * <ol>
 *   <li>Create a sample plaintext file.</li>
 *   <li>Generate an <strong>EC P‑521</strong> encryption key on the server.</li>
 *   <li>Encrypt the document to a compact JWE (single opaque token).</li>
 *   <li>Generate an <strong>ML‑KEM‑768</strong> key on the server.</li>
 *   <li>Re-encrypt the EC ciphertext to the ML‑KEM ciphertext with defaults.</li>
 *   <li>Decrypt the KEM ciphertext and validate round-trip integrity.</li>
 * </ol>
 *
 * <h3>Security posture</h3>
 * <ul>
 *   <li>Legacy ECC ciphertexts are quantum-vulnerable; this scenario shows a path
 *       to <em>algorithm agility</em> by re-issuing data under PQC algorithms.</li>
 * </ul>
 *
 * <h3>Run instructions</h3>
 * <pre>{@code
 * # From project root
 * mvn exec:java -Dexec.mainClass=co.alvovio.ankasecure.sdk.examples.ExampleScenario8
 * }</pre>
 *
 */
public final class ExampleScenario8 {

    private ExampleScenario8() {
    }

    public static void main(String[] args) {
        System.out.println("===== SCENARIO 8 START =====");
        System.out.println("Purpose :\n"
                + "  * Re-encrypt Compact-JWE from P-521 to ML-KEM-768 (non-streaming helpers)\n"
                + "  * Demonstrates encryptFile -> reencryptFile -> decryptFile APIs\n"
                + "Steps   :\n"
                + "  1) Generate P-521 key\n"
                + "  2) Encrypt payload (compact JWE)\n"
                + "  3) Generate ML-KEM-768 key\n"
                + "  4) Re-encrypt ciphertext\n"
                + "  5) Decrypt KEM ciphertext\n"
                + "  6) Validate integrity\n"
                + "--------------------------------------------------------------");

        try {
            // The temp directory must exist before any of the four files in this scenario are
            // written under it.
            ExampleUtil.ensureTempDir(ExampleUtil.TEMP_DIR);
            Properties props = ExampleUtil.loadProperties();
            AuthenticatedSdk sdk = ExampleUtil.authenticate(props);
            runScenario(sdk);
        } catch (Exception ex) {
            ExampleUtil.fatal("Scenario 8 failed", ex);
        }

        System.out.println("===== SCENARIO 8 END =====");
    }

    /* ---------------------------------------------------------------------
       Core routine - builds the full EC → ML‑KEM chain.
     --------------------------------------------------------------------- */
    private static void runScenario(AuthenticatedSdk sdk) throws Exception {

        // 1. Plaintext source
        Path plain = ExampleUtil.TEMP_DIR.resolve("scenario8_plain.txt");
        FileIO.writeUtf8(plain, "Scenario-8 - P-521 -> ML-KEM-768 bulk re-encrypt demo.");
        System.out.println("[1] Plaintext ready          -> " + plain.toAbsolutePath());

        // 2. Create EC P‑521 key & encrypt document
        String ecKid = "sc8_p521_" + System.currentTimeMillis();
        // kty "EC" selects the key family, and alg names the curve. Encryption on the next lines
        // uses this key by kid, so it must come first.
        sdk.generateKey(new KeyRequest().kid(ecKid).kty("EC").alg("P-521"));
        System.out.println("[2] P-521 key generated      -> kid = " + ecKid);

        Path ecJwe = ExampleUtil.TEMP_DIR.resolve("scenario8_ec.jwe");
        EncryptResult ecMeta = sdk.encryptFile(ecKid, plain, ecJwe);
        // Both outputs are labelled [2] because step 2 covers key creation and encryption
        // together.
        System.out.println("[2] Ciphertext (P-521)       -> " + ecJwe.toAbsolutePath());
        ExampleUtil.printEncryptMeta(ecMeta);

        // 3. Create ML‑KEM‑768 target key
        String kemKid = "sc8_kem768_" + System.currentTimeMillis();
        // This is a separate clock reading. The differing prefix keeps ecKid and kemKid apart even
        // within one millisecond.
        sdk.generateKey(new KeyRequest().kid(kemKid).kty("ML-KEM").alg("ML-KEM-768"));
        System.out.println("[3] ML-KEM-768 key generated -> kid = " + kemKid);

        // 4. Re-encrypt P‑521 ciphertext → ML‑KEM‑768 ciphertext (defaults)
        Path kemJwe = ExampleUtil.TEMP_DIR.resolve("scenario8_kem.jwe");
        // This is the three-argument overload. Only the target kid is passed, while Scenario 4
        // passed an explicit null as its second argument. The ML-KEM key must already exist, and
        // ecJwe must have been written in step 2.
        ReencryptResult reMeta = sdk.reencryptFile(kemKid, ecJwe, kemJwe);
        System.out.println("[4] Ciphertext (ML-KEM)      -> " + kemJwe.toAbsolutePath());
        ExampleUtil.printReencryptMeta(reMeta);

        // 5. Decrypt final ciphertext using the simplified helper
        Path recovered = ExampleUtil.TEMP_DIR.resolve("scenario8_dec.txt");
        // This decrypts kemJwe, not ecJwe, so a match shows that the text survived both the EC
        // encryption and the ML-KEM re-encryption.
        DecryptResultMetadata decMeta = sdk.decryptFile(kemJwe, recovered);
        System.out.println("[5] Decrypted file           -> " + recovered.toAbsolutePath());
        ExampleUtil.printDecryptMeta(decMeta);

        // 6. Validation
        boolean match = FileIO.readUtf8(plain).equals(FileIO.readUtf8(recovered));
        // The strings must match exactly. A mismatch prints FAILURE but raises nothing, so main
        // does not enter its catch.
        System.out.println(match
                ? "[6] SUCCESS - plaintext matches."
                : "[6] FAILURE - plaintext mismatch.");
    }
}
