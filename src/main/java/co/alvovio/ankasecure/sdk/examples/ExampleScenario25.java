/*
 * Checks interoperability with a key made outside the service. runScenario generates an ML-DSA-65
 * key pair locally with BouncyCastle and imports only its public key, marked for verify. It signs
 * a document locally with the private key, then asks the service to verify that raw signature
 * using the public key echoed back by the import. Success needs a valid verification and an echoed
 * public key that matches the local encoding byte for byte in Base64.
 */
package co.alvovio.ankasecure.sdk.examples;

import co.alvovio.ankasecure.sdk.AuthenticatedSdk;
import co.alvovio.ankasecure.sdk.model.ExportedKeySpec;
import co.alvovio.ankasecure.sdk.model.ImportKeySpec;
import co.alvovio.ankasecure.sdk.model.VerifySignatureResult;
import co.alvovio.ankasecure.sdk.util.FileIO;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Security;
import java.security.Signature;
import java.util.Base64;
import java.util.List;
import java.util.Properties;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * Scenario 25 – Interoperability with a key made outside the service.
 *
 * <ol>
 *   <li>Generate an ML-DSA-65 key pair locally with BouncyCastle.</li>
 *   <li>Import its public key into the service.</li>
 *   <li>Sign a document locally with the private key (raw ML-DSA signature).</li>
 *   <li>Verify that signature on the service with the imported public key.</li>
 * </ol>
 */
public final class ExampleScenario25 {

    private ExampleScenario25() { }

    public static void main(String[] args) {
        System.out.println("===== SCENARIO 25 START =====");
        System.out.println("""
                Purpose :
                  * Bring an externally generated ML-DSA-65 public key into the service.
                  * Verify a signature that was produced outside the service.
                Steps   :
                  1) Generate ML-DSA-65 key pair locally (BouncyCastle)
                  2) Import the public key
                  3) Sign document locally
                  4) Verify signature with the imported public key
                --------------------------------------------------------------""");
        try {
            ExampleUtil.ensureTempDir(ExampleUtil.TEMP_DIR);
            Properties props = ExampleUtil.loadProperties();
            AuthenticatedSdk sdk = ExampleUtil.authenticate(props);
            runScenario(sdk);
        } catch (Exception ex) {
            ExampleUtil.fatal("Scenario 25 failed", ex);
        }
        System.out.println("===== SCENARIO 25 END =====");
    }

    /**
     * The private key never leaves this method; only the Base64 public key and the signature are
     * sent to the service.
     */
    private static void runScenario(AuthenticatedSdk sdk) throws Exception {

        /* 1 ── local key pair */
        Security.addProvider(new BouncyCastleProvider());
        // Needs the BouncyCastle provider registered just above; addProvider does nothing further
        // if a provider of that name is already installed.
        KeyPair kp = KeyPairGenerator.getInstance("ML-DSA-65", "BC").generateKeyPair();
        // getEncoded gives the key in its standard encoding (the format printed below); this exact
        // Base64 string is what the final check compares.
        String pubB64 = Base64.getEncoder().encodeToString(kp.getPublic().getEncoded());
        System.out.println("[1] Local key pair          -> " + kp.getPublic().getAlgorithm()
                + " (" + kp.getPublic().getFormat() + ", " + kp.getPublic().getEncoded().length + " bytes)");

        /* 2 ── import the public key */
        String kid = "sc25_mldsa65_ext_" + System.currentTimeMillis();
        // No private key is set, so the imported entry can only verify.
        ImportKeySpec spec = new ImportKeySpec();
        spec.setKid(kid);
        spec.setKty("ML-DSA");
        spec.setAlg("ML-DSA-65");
        spec.setType("SIGNATURE");
        spec.setPublicKey(pubB64);
        // Restricting key ops to verify matches the public-only import.
        spec.setKeyOps(List.of("verify"));
        ExportedKeySpec imported = sdk.importKey(spec);
        System.out.println("[2] Public key imported     -> kid = " + imported.getKid()
                + ", origin = " + imported.getOrigin() + ", status = " + imported.getStatus());

        /* 3 ── sign locally */
        Path doc = ExampleUtil.TEMP_DIR.resolve("scenario25_doc.txt");
        FileIO.writeUtf8(doc, "Scenario-25 - signed outside the service with ML-DSA-65.");
        // Same algorithm name and provider as the key pair, so the signature is plain ML-DSA-65
        // over the file bytes with no JOSE wrapping.
        Signature signer = Signature.getInstance("ML-DSA-65", "BC");
        signer.initSign(kp.getPrivate());
        // The whole file is read into memory; fine for this short document.
        signer.update(Files.readAllBytes(doc));
        String sigB64 = Base64.getEncoder().encodeToString(signer.sign());
        System.out.println("[3] Local signature         -> " + sigB64.length() + " Base64 chars over " + doc.toAbsolutePath());

        /* 4 ── verify on the service with the imported key */
        VerifySignatureResult vr = sdk.verifySignatureUtilityStream(
                imported.getKty(), imported.getAlg(), imported.getPublicKey(), sigB64, doc);
        System.out.println("[4] Signature valid?        -> " + vr.isValid());
        ExampleUtil.printVerifyMeta(vr);

        // Both conditions are required: a valid signature alone does not pass unless the service
        // returned the same Base64 public key that was sent.
        System.out.println(vr.isValid() && pubB64.equals(imported.getPublicKey())
                ? "SUCCESS - external signature verified with the imported key."
                : "FAILURE - external signature not verified.");
    }
}
