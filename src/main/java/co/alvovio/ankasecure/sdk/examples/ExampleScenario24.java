/*
 * Runs nested JOSE round trips: the data is signed with an ML-DSA-65 key and the signature is
 * encrypted with an ML-KEM-768 key, then decrypted and verified. runScenario first does this in
 * memory with signThenEncrypt and decryptThenVerify, then on files with the compact file variants.
 * The same pair of keys serves both round trips. Success needs both inner signatures to be valid
 * and both recovered payloads to equal their sources.
 */
package co.alvovio.ankasecure.sdk.examples;

import co.alvovio.ankasecure.sdk.AuthenticatedSdk;
import co.alvovio.ankasecure.sdk.model.DecryptVerifyResult;
import co.alvovio.ankasecure.sdk.model.SignEncryptResult;
import co.alvovio.ankasecure.sdk.util.FileIO;
import co.alvovio.secure.client.model.KeyRequest;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Properties;

/**
 * Scenario 24 – Nested sign-then-encrypt and decrypt-then-verify.
 *
 * <ol>
 *   <li>Generate an ML-DSA-65 signing key and an ML-KEM-768 encryption key.</li>
 *   <li>Sign then encrypt a byte array (JWS inside a JWE), then decrypt and verify it.</li>
 *   <li>Do the same for a file with the compact file variants.</li>
 * </ol>
 */
public final class ExampleScenario24 {

    private ExampleScenario24() { }

    public static void main(String[] args) {
        System.out.println("===== SCENARIO 24 START =====");
        System.out.println("""
                Purpose :
                  * Nested JOSE: sign with ML-DSA-65, then encrypt with ML-KEM-768.
                  * Reverse path decrypts, then verifies the inner signature.
                Steps   :
                  1) Generate ML-DSA-65 key (sign)
                  2) Generate ML-KEM-768 key (encrypt)
                  3) signThenEncrypt bytes
                  4) decryptThenVerify token
                  5) signThenEncryptFileCompact file
                  6) decryptThenVerifyFileCompact file
                  7) Validate both round trips
                --------------------------------------------------------------""");
        try {
            ExampleUtil.ensureTempDir(ExampleUtil.TEMP_DIR);
            Properties props = ExampleUtil.loadProperties();
            AuthenticatedSdk sdk = ExampleUtil.authenticate(props);
            runScenario(sdk);
        } catch (Exception ex) {
            ExampleUtil.fatal("Scenario 24 failed", ex);
        }
        System.out.println("===== SCENARIO 24 END =====");
    }

    /**
     * Both keys must exist before any nested call, since each signThenEncrypt names the signing
     * kid and the encryption kid.
     */
    private static void runScenario(AuthenticatedSdk sdk) throws Exception {

        /* 1 ── keys */
        String signKid = "sc24_mldsa65_" + System.currentTimeMillis();
        // Signing key, used only as the first kid argument of the nested calls.
        sdk.generateKey(new KeyRequest()
                .kid(signKid)
                .kty("ML-DSA")
                .alg("ML-DSA-65"));
        System.out.println("[1] Signing key created     -> kid = " + signKid);

        String encKid = "sc24_mlkem768_" + System.currentTimeMillis();
        // Encryption key with its own prefix, so it never collides with the signing kid even in
        // the same millisecond.
        sdk.generateKey(new KeyRequest()
                .kid(encKid)
                .kty("ML-KEM")
                .alg("ML-KEM-768"));
        System.out.println("[2] Encryption key created  -> kid = " + encKid);

        /* 2 ── in-memory nested round trip */
        byte[] data = "Scenario-24 - signed, then encrypted.".getBytes(StandardCharsets.UTF_8);
        // The argument order is signKid, then encKid: the inner layer is signed and the outer
        // layer is encrypted.
        SignEncryptResult se = sdk.signThenEncrypt(signKid, encKid, data);
        System.out.println("[3] Nested JWE created      (length = " + se.getJweToken().length() + ")");
        ExampleUtil.printSignEncryptMeta(se);

        // Only the token is passed; the reverse path is not given either kid.
        DecryptVerifyResult dv = sdk.decryptThenVerify(se.getJweToken());
        // Computed before printing so the outcome needs no second call; both the signature flag
        // and a byte-exact payload match are required.
        boolean bytesOk = dv.isSignatureValid() && Arrays.equals(data, dv.getDecryptedData());
        System.out.println("[4] Decrypted + verified    -> " + new String(dv.getDecryptedData(), StandardCharsets.UTF_8));
        ExampleUtil.printDecryptVerifyMeta(dv);

        /* 3 ── file nested round trip */
        Path plain = ExampleUtil.TEMP_DIR.resolve("scenario24_plain.txt");
        // Three fixed paths in the temp directory: source, nested token and recovered output. Each
        // run overwrites them.
        Path nested = ExampleUtil.TEMP_DIR.resolve("scenario24_nested.jwe");
        Path recovered = ExampleUtil.TEMP_DIR.resolve("scenario24_recovered.txt");
        FileIO.writeUtf8(plain, "Scenario-24 - file payload for sign-then-encrypt.");

        // Reads plain and writes the compact nested token to nested.
        SignEncryptResult seFile = sdk.signThenEncryptFileCompact(signKid, encKid, plain, nested);
        System.out.println("[5] Nested JWE file         -> " + nested.toAbsolutePath());
        ExampleUtil.printSignEncryptMeta(seFile);

        // Writes the recovered payload to recovered, which the file check below reads back.
        DecryptVerifyResult dvFile = sdk.decryptThenVerifyFileCompact(nested, recovered);
        System.out.println("[6] Recovered file          -> " + recovered.toAbsolutePath());
        ExampleUtil.printDecryptVerifyMeta(dvFile);

        // Compares the two files as UTF-8 text rather than as raw bytes.
        boolean fileOk = dvFile.isSignatureValid()
                && FileIO.readUtf8(plain).equals(FileIO.readUtf8(recovered));

        /* 4 ── outcome */
        System.out.println(bytesOk && fileOk
                ? "[7] SUCCESS - both nested round trips verified and match."
                : "[7] FAILURE - nested round trip mismatch or invalid signature.");
    }
}
