/*
 * Rotates a classical RSA-2048 key to an ML-KEM-768 successor and carries an existing ciphertext
 * over to it. runScenario encrypts a payload under the RSA key, then rotates with the
 * capability-reduction flag set. It reads both keys' metadata and re-encrypts the old JWE to the
 * successor, then decrypts the result. Success needs the two keys to point at each other (nextKid
 * and previousKid) and the decrypted bytes to equal the original plaintext.
 */
package co.alvovio.ankasecure.sdk.examples;

import co.alvovio.ankasecure.sdk.AuthenticatedSdk;
import co.alvovio.ankasecure.sdk.model.DecryptResult;
import co.alvovio.ankasecure.sdk.model.EncryptResult;
import co.alvovio.ankasecure.sdk.model.KeyMetadata;
import co.alvovio.ankasecure.sdk.model.ReencryptResult;
import co.alvovio.secure.client.model.KeyRequest;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Properties;

/**
 * Scenario 23 – Immediate rotation of an RSA-2048 key to an ML-KEM-768 successor.
 *
 * <ol>
 *   <li>Generate RSA-2048 and encrypt a payload with it.</li>
 *   <li>Rotate to ML-KEM-768, acknowledging that the successor cannot sign.</li>
 *   <li>Show old and new metadata (status, nextKid / previousKid).</li>
 *   <li>Re-encrypt the old ciphertext to the successor and decrypt it.</li>
 * </ol>
 */
public final class ExampleScenario23 {

    private ExampleScenario23() { }

    public static void main(String[] args) {
        System.out.println("===== SCENARIO 23 START =====");
        System.out.println("""
                Purpose :
                  * Rotate a classical RSA-2048 key to a post-quantum ML-KEM-768 successor.
                  * Carry an existing ciphertext over to the successor.
                Steps   :
                  1) Generate RSA-2048 key
                  2) Encrypt payload with RSA (old ciphertext)
                  3) Rotate to ML-KEM-768 (capability reduction acknowledged)
                  4) Show old and new metadata
                  5) Re-encrypt old ciphertext to the successor
                  6) Decrypt and validate
                --------------------------------------------------------------""");
        try {
            ExampleUtil.ensureTempDir(ExampleUtil.TEMP_DIR);
            Properties props = ExampleUtil.loadProperties();
            AuthenticatedSdk sdk = ExampleUtil.authenticate(props);
            runScenario(sdk);
        } catch (Exception ex) {
            ExampleUtil.fatal("Scenario 23 failed", ex);
        }
        System.out.println("===== SCENARIO 23 END =====");
    }

    /**
     * The old JWE from step 2 must exist before the rotation, since step 5 re-encrypts a token
     * made under the pre-rotation key.
     */
    private static void runScenario(AuthenticatedSdk sdk) throws Exception {

        /* 1 ── RSA-2048 key */
        String rsaKid = "sc23_rsa2048_" + System.currentTimeMillis();
        // Both kids carry a millisecond suffix and different prefixes, so they stay distinct even
        // when generated in the same millisecond.
        sdk.generateKey(new KeyRequest()
                .kid(rsaKid)
                .kty("RSA")
                .alg("RSA-2048"));
        System.out.println("[1] RSA-2048 key generated  -> kid = " + rsaKid);

        /* 2 ── old ciphertext */
        byte[] plaintext = "Scenario-23 - encrypted before the rotation.".getBytes(StandardCharsets.UTF_8);
        EncryptResult enc = sdk.encrypt(rsaKid, plaintext);
        // Kept as a string because reencrypt takes the compact JWE token, not raw bytes.
        String oldJwe = enc.getJweToken();
        System.out.println("[2] RSA ciphertext created  (length = " + oldJwe.length() + ")");
        ExampleUtil.printEncryptMeta(enc);

        /* 3 ── rotate; RSA can sign, ML-KEM cannot, so the reduction must be acknowledged */
        String kemKid = "sc23_mlkem768_" + System.currentTimeMillis();
        // The trailing true is the acknowledgement the rotation needs because the RSA key can sign
        // and the ML-KEM successor cannot; the request carries the successor's own kid.
        KeyMetadata successor = sdk.rotateKey(rsaKid, new KeyRequest()
                .kid(kemKid)
                .kty("ML-KEM")
                .alg("ML-KEM-768"), true);
        // The link check below compares against kemKid, not successor.getKid(); this line only
        // prints what the service returned.
        System.out.println("[3] Rotated                 -> successor kid = " + successor.getKid());

        /* 4 ── metadata of both keys */
        KeyMetadata oldMeta = sdk.getKeyMetadata(rsaKid);
        System.out.println("[4] Old key " + rsaKid);
        // Metadata is read after the rotation so that status and nextKid reflect it.
        System.out.println("    * Status        : " + ExampleUtil.nullSafe(oldMeta.getStatus()));
        System.out.println("    * Next kid      : " + ExampleUtil.nullSafe(oldMeta.getNextKid()));
        KeyMetadata newMeta = sdk.getKeyMetadata(kemKid);
        System.out.println("    New key " + kemKid);
        System.out.println("    * Status        : " + ExampleUtil.nullSafe(newMeta.getStatus()));
        System.out.println("    * Algorithm     : " + ExampleUtil.nullSafe(newMeta.getAlg()));
        // Key ops are printed as returned, without nullSafe, to show what the successor may be
        // used for.
        System.out.println("    * Key ops       : " + newMeta.getKeyOps());
        System.out.println("    * Previous kid  : " + ExampleUtil.nullSafe(newMeta.getPreviousKid()));

        /* 5 ── re-encrypt the old ciphertext to the successor */
        ReencryptResult re = sdk.reencrypt(kemKid, oldJwe);
        // re carries the new token; the old RSA-encrypted token in oldJwe is not touched.
        System.out.println("[5] Re-encrypted to ML-KEM  (length = " + re.getJweToken().length() + ")");
        ExampleUtil.printReencryptMeta(re);

        /* 6 ── decrypt with the successor */
        DecryptResult dec = sdk.decrypt(re.getJweToken());
        // decrypt gets only the token, with no kid argument.
        System.out.println("[6] Decrypted text          : "
                + new String(dec.getDecryptedData(), StandardCharsets.UTF_8));
        ExampleUtil.printDecryptMeta(dec);

        // Both directions must match. A missing link makes equals(null) false, so an unset nextKid
        // or previousKid leads to FAILURE.
        boolean linked = kemKid.equals(oldMeta.getNextKid()) && rsaKid.equals(newMeta.getPreviousKid());
        // Compares bytes, not strings, so any change in encoding or length counts as a mismatch.
        boolean match = Arrays.equals(plaintext, dec.getDecryptedData());
        System.out.println(linked && match
                ? "SUCCESS - keys linked and old ciphertext recovered under ML-KEM-768."
                : "FAILURE - rotation links or plaintext do not match.");
    }
}
