/*
 * Shows a key owner sharing public keys as exported JSON files, and a recipient using only those
 * files. One ML-KEM-768 key and one ML-DSA-65 key are generated as exportable and written under
 * ExampleUtil.TEMP_DIR. The recipient side reads kty, alg and publicKey from each file through
 * readJson and calls the utility stream operations, which take key material directly instead of a
 * kid. The owner side re-encrypts the recipient's ciphertext under its own kid, decrypts it and
 * signs a document, and the recipient checks that signature. Every intermediate file has a fixed
 * name, so a rerun uses the same paths.
 */
package co.alvovio.ankasecure.sdk.examples;

import co.alvovio.ankasecure.sdk.AuthenticatedSdk;
import co.alvovio.ankasecure.sdk.model.DecryptResultMetadata;
import co.alvovio.ankasecure.sdk.model.EncryptResult;
import co.alvovio.ankasecure.sdk.model.ReencryptResult;
import co.alvovio.ankasecure.sdk.model.SignResult;
import co.alvovio.ankasecure.sdk.model.VerifySignatureResult;
import co.alvovio.ankasecure.sdk.util.FileIO;
import co.alvovio.secure.client.model.KeyRequest;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Properties;

/**
 * Scenario 28 – Export public keys to files and let a recipient use them.
 *
 * <ol>
 *   <li>Owner generates ML-KEM-768 (encryption) and ML-DSA-65 (signing) keys and exports both.</li>
 *   <li>Recipient encrypts a file to the exported ML-KEM public key.</li>
 *   <li>Owner opens the recipient's ciphertext with its own key.</li>
 *   <li>Owner signs a file; recipient verifies it with the exported ML-DSA public key.</li>
 * </ol>
 */
public final class ExampleScenario28 {

    private ExampleScenario28() { }

    public static void main(String[] args) {
        System.out.println("===== SCENARIO 28 START =====");
        System.out.println("""
                Purpose :
                  * Share public keys as exported JSON files.
                  * A recipient encrypts and verifies using only those files.
                Steps   :
                  1) Owner generates ML-KEM-768 and ML-DSA-65 keys
                  2) Owner exports both public keys to files
                  3) Recipient encrypts to the ML-KEM public key
                  4) Owner re-wraps under its kid and decrypts
                  5) Owner signs a document (detached JWS)
                  6) Recipient verifies with the ML-DSA public key
                --------------------------------------------------------------""");
        try {
            ExampleUtil.ensureTempDir(ExampleUtil.TEMP_DIR);
            Properties props = ExampleUtil.loadProperties();
            AuthenticatedSdk sdk = ExampleUtil.authenticate(props);
            runScenario(sdk);
        } catch (Exception ex) {
            ExampleUtil.fatal("Scenario 28 failed", ex);
        }
        System.out.println("===== SCENARIO 28 END =====");
    }

    private static void runScenario(AuthenticatedSdk sdk) throws Exception {

        /* 1 ── owner keys */
        String encKid = "sc28_mlkem768_" + System.currentTimeMillis();
        // Both keys are requested as exportable, and step 2 exports each of them.
        sdk.generateKey(new KeyRequest().kid(encKid).kty("ML-KEM").alg("ML-KEM-768").exportable(true));
        String sigKid = "sc28_mldsa65_" + System.currentTimeMillis();
        sdk.generateKey(new KeyRequest().kid(sigKid).kty("ML-DSA").alg("ML-DSA-65").exportable(true));
        System.out.println("[1] Owner keys generated    -> " + encKid + ", " + sigKid);

        /* 2 ── export to files */
        Path encPub = ExampleUtil.TEMP_DIR.resolve("scenario28_enc_pub.json");
        Path sigPub = ExampleUtil.TEMP_DIR.resolve("scenario28_sig_pub.json");
        // This overload writes to a file. Steps 3 and 6 then read the kty, alg and publicKey
        // fields from it, so each file must be a JSON object holding all three.
        sdk.exportKey(encKid, encPub);
        sdk.exportKey(sigKid, sigPub);
        System.out.println("[2] Public keys exported    -> " + encPub.toAbsolutePath());
        System.out.println("                               " + sigPub.toAbsolutePath());

        /* 3 ── recipient encrypts with the shared file only */
        JsonObject enc = readJson(encPub);
        // The plaintext file is kept after encryption, because step 4 compares the decrypted file
        // with it.
        Path plain = ExampleUtil.TEMP_DIR.resolve("scenario28_plain.txt");
        Path cipher = ExampleUtil.TEMP_DIR.resolve("scenario28_to_owner.jwet");
        // The plaintext is written before encryption, since encryptFileUtilityStream reads from
        // this path.
        FileIO.writeUtf8(plain, "Scenario-28 - message from the recipient to the key owner.");
        // The key material comes from the exported file, not from encKid. If a field is missing,
        // Gson's get returns null and the chained getAsString throws.
        EncryptResult er = sdk.encryptFileUtilityStream(enc.get("kty").getAsString(),
                enc.get("alg").getAsString(), enc.get("publicKey").getAsString(), plain, cipher);
        System.out.println("[3] Recipient encrypted     -> " + cipher.toAbsolutePath());
        ExampleUtil.printEncryptMeta(er);

        /* 4 ── owner opens it: the ciphertext names no kid, so the owner says which key holds it */
        Path rewrapped = ExampleUtil.TEMP_DIR.resolve("scenario28_owner.jwet");
        Path opened = ExampleUtil.TEMP_DIR.resolve("scenario28_opened.txt");
        // encKid is passed twice: once as the key that opens the recipient's file and once as the
        // key the new file is bound to. decryptFileStream is then given only the rewrapped path.
        ReencryptResult rr = sdk.reencryptFileStream(encKid, encKid, cipher, rewrapped);
        ExampleUtil.printReencryptMeta(rr);
        DecryptResultMetadata dm = sdk.decryptFileStream(rewrapped, opened);
        // Both files are read as UTF-8 text and compared in full. readable is one of the two
        // conditions in the final verdict.
        boolean readable = FileIO.readUtf8(plain).equals(FileIO.readUtf8(opened));
        System.out.println("[4] Owner decrypted         -> " + opened.toAbsolutePath() + " (match = " + readable + ")");
        ExampleUtil.printDecryptMeta(dm);

        /* 5 ── owner signs */
        Path doc = ExampleUtil.TEMP_DIR.resolve("scenario28_doc.txt");
        Path sig = ExampleUtil.TEMP_DIR.resolve("scenario28_doc.sig");
        FileIO.writeUtf8(doc, "Scenario-28 - document signed by the key owner.");
        // The signature goes to its own file, apart from the document; step 6 reads it back as raw
        // bytes.
        SignResult sr = sdk.signFileStream(sigKid, doc, sig);
        System.out.println("[5] Owner signed            -> " + sig.toAbsolutePath());
        ExampleUtil.printSignMeta(sr);

        /* 6 ── recipient verifies with the shared file only */
        JsonObject sigKey = readJson(sigPub);
        // The signature file's bytes are Base64-encoded before the call, and the document path is
        // passed separately, so the verifier gets the detached signature and the content apart.
        VerifySignatureResult vr = sdk.verifySignatureUtilityStream(sigKey.get("kty").getAsString(),
                sigKey.get("alg").getAsString(), sigKey.get("publicKey").getAsString(),
                Base64.getEncoder().encodeToString(Files.readAllBytes(sig)), doc);
        System.out.println("[6] Recipient verified      -> " + vr.isValid());
        ExampleUtil.printVerifyMeta(vr);

        // SUCCESS needs both the decrypted text to match and the signature to verify.
        System.out.println(readable && vr.isValid()
                ? "SUCCESS - shared public keys worked for encryption and verification."
                : "FAILURE - shared public key use did not round-trip.");
    }

    /**
     * Parses the whole file as JSON and requires the root to be an object; Gson's getAsJsonObject
     * throws IllegalStateException for an array or primitive root.
     */
    private static JsonObject readJson(Path json) throws Exception {
        return JsonParser.parseString(FileIO.readUtf8(json)).getAsJsonObject();
    }
}
