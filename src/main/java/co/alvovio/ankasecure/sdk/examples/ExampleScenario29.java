/*
 * Finds hybrid algorithms in the SDK catalog, generates one composite encryption key and one
 * composite signing key from the first matching entries, and runs an in-memory round trip with
 * each. The key requests copy kty and alg from the chosen catalog entries, so the composite
 * algorithm names are not hard-coded. After use, both keys are exported and printComponents prints
 * each component's role, algorithm, family and public-key length. The verdict requires the
 * decrypted bytes to equal the input, the signature to verify, and the metadata flags to report a
 * composite KEM key and a composite signature key.
 */
package co.alvovio.ankasecure.sdk.examples;

import co.alvovio.ankasecure.sdk.AuthenticatedSdk;
import co.alvovio.ankasecure.sdk.model.AlgorithmFilter;
import co.alvovio.ankasecure.sdk.model.AlgorithmInfo;
import co.alvovio.ankasecure.sdk.model.DecryptResult;
import co.alvovio.ankasecure.sdk.model.EncryptResult;
import co.alvovio.ankasecure.sdk.model.ExportedKeySpec;
import co.alvovio.ankasecure.sdk.model.KeyComponent;
import co.alvovio.ankasecure.sdk.model.KeyMetadata;
import co.alvovio.ankasecure.sdk.model.SignResult;
import co.alvovio.ankasecure.sdk.model.VerifySignatureResult;
import co.alvovio.secure.client.model.KeyRequest;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

/**
 * Scenario 29 – Composite (hybrid) keys: classical + post-quantum in one key.
 *
 * <ol>
 *   <li>Ask the catalog for the HYBRID category.</li>
 *   <li>Generate a composite KEM key and a composite signature key from the answer.</li>
 *   <li>Encrypt/decrypt and sign/verify with them.</li>
 *   <li>Export both and list their classical and post-quantum components.</li>
 * </ol>
 */
public final class ExampleScenario29 {

    private ExampleScenario29() { }

    public static void main(String[] args) {
        System.out.println("===== SCENARIO 29 START =====");
        System.out.println("""
                Purpose :
                  * Hybrid protection: a classical and a post-quantum algorithm in one key.
                Steps   :
                  1) Discover HYBRID algorithms in the catalog
                  2) Generate COMPOSITE_KEM_COMBINE and COMPOSITE_SIGNATURE keys
                  3) Encrypt / decrypt with the composite KEM key
                  4) Sign / verify with the composite signature key
                  5) Export both keys and show their components
                --------------------------------------------------------------""");
        try {
            ExampleUtil.ensureTempDir(ExampleUtil.TEMP_DIR);
            Properties props = ExampleUtil.loadProperties();
            AuthenticatedSdk sdk = ExampleUtil.authenticate(props);
            runScenario(sdk);
        } catch (Exception ex) {
            ExampleUtil.fatal("Scenario 29 failed", ex);
        }
        System.out.println("===== SCENARIO 29 END =====");
    }

    private static void runScenario(AuthenticatedSdk sdk) throws Exception {

        /* 1 ── catalog */
        List<AlgorithmInfo> hybrids = sdk.getSupportedAlgorithms(AlgorithmFilter.builder()
                .withCategory(AlgorithmInfo.Category.HYBRID)
                .build());
        // hybrids holds every entry the HYBRID filter returned. An empty list prints 0 here, and
        // both selections below then throw.
        System.out.println("[1] HYBRID algorithms       -> " + hybrids.size());
        hybrids.forEach(a -> System.out.println("    * " + a.getKty() + " / " + a.getAlg()
                + " ops=" + a.getKeyOps() + " level=" + a.getSecurityLevel()));
        // The choice is made by key operation, not by name: the first HYBRID entry whose keyOps
        // contains "encrypt" becomes the KEM pick, so catalog order decides among several
        // candidates. If none matches, orElseThrow raises IllegalStateException, which ends the
        // scenario through main's catch.
        AlgorithmInfo kemAlg = hybrids.stream().filter(a -> a.getKeyOps().contains("encrypt")).findFirst()
                .orElseThrow(() -> new IllegalStateException("No hybrid KEM in the catalog"));
        // The same rule applies with "sign". An entry listing both ops could be picked for both
        // roles.
        AlgorithmInfo sigAlg = hybrids.stream().filter(a -> a.getKeyOps().contains("sign")).findFirst()
                .orElseThrow(() -> new IllegalStateException("No hybrid signature in the catalog"));

        /* 2 ── composite keys */
        String kemKid = "sc29_compkem_" + System.currentTimeMillis();
        // The returned metadata is kept, because its isCompositeKem flag is printed and also
        // checked in the verdict.
        KeyMetadata kem = sdk.generateKey(new KeyRequest()
                .kid(kemKid).kty(kemAlg.getKty()).alg(kemAlg.getAlg()).exportable(true));
        // A second timestamp is read for the signing kid, so its time suffix may differ from the
        // KEM kid's.
        String sigKid = "sc29_compsig_" + System.currentTimeMillis();
        KeyMetadata sig = sdk.generateKey(new KeyRequest()
                .kid(sigKid).kty(sigAlg.getKty()).alg(sigAlg.getAlg()).exportable(true));
        System.out.println("[2] Composite KEM key       -> " + kemKid + " (isCompositeKem = " + kem.isCompositeKem() + ")");
        System.out.println("    Composite signature key -> " + sigKid + " (isCompositeSignature = " + sig.isCompositeSignature() + ")");

        /* 3 ── encrypt / decrypt */
        byte[] data = "Scenario-29 - hybrid protected payload.".getBytes(StandardCharsets.UTF_8);
        // Encryption is by kid; the resulting JWE token is the only input the decrypt call below
        // receives.
        EncryptResult enc = sdk.encrypt(kemKid, data);
        System.out.println("[3] JWE created             (length = " + enc.getJweToken().length() + ")");
        ExampleUtil.printEncryptMeta(enc);
        // decrypt is given only the token and no kid.
        DecryptResult dec = sdk.decrypt(enc.getJweToken());
        // Arrays.equals compares contents, so roundTrip is true only if every byte of the output
        // equals the input.
        boolean roundTrip = Arrays.equals(data, dec.getDecryptedData());
        ExampleUtil.printDecryptMeta(dec);

        /* 4 ── sign / verify */
        SignResult sr = sdk.sign(sigKid, data);
        System.out.println("[4] JWS created             (length = " + sr.getJwsToken().length() + ")");
        ExampleUtil.printSignMeta(sr);
        // verifySignature receives only the JWS token, which is checked as it stands, with no
        // separate payload.
        VerifySignatureResult vr = sdk.verifySignature(sr.getJwsToken());
        ExampleUtil.printVerifyMeta("COMPOSITE VERIFY", vr);

        /* 5 ── export shows the components */
        System.out.println("[5] Exported components:");
        // This exportKey overload takes no path and returns an ExportedKeySpec object, unlike the
        // file-writing form.
        printComponents(sdk.exportKey(kemKid));
        printComponents(sdk.exportKey(sigKid));

        // All four checks are needed. A working round trip with a key not flagged as composite
        // still prints FAILURE.
        System.out.println(roundTrip && vr.isValid() && kem.isCompositeKem() && sig.isCompositeSignature()
                ? "SUCCESS - composite KEM and composite signature keys work end to end."
                : "FAILURE - composite round trip or key type check failed.");
    }

    /**
     * Prints one header line for the spec, then one line per component. A null component list
     * prints a placeholder and returns early. A null public key is counted as 0 characters instead
     * of being dereferenced; a 44-character publicKey prints "44 Base64 chars".
     */
    private static void printComponents(ExportedKeySpec spec) {
        System.out.println("    " + spec.getKid() + " (" + spec.getKty() + " / " + spec.getAlg() + ")");
        if (spec.getComponents() == null) {
            System.out.println("      (no components returned)");
            return;
        }
        for (KeyComponent c : spec.getComponents()) {
            System.out.println("      - " + c.getRole() + ": " + c.getAlgorithm() + " [" + c.getFamily() + "], "
                    + (c.getPublicKey() == null ? 0 : c.getPublicKey().length()) + " Base64 chars");
        }
    }
}
