/*
 * Loads properties, authenticates an SDK and passes it to runScenario. runScenario builds four
 * request objects in four different styles and feeds each one into a live call: an encrypt/decrypt
 * round trip, a sign and verify, a second round trip from parsed JSON, and an algorithm catalog
 * query. All steps share one plaintext array. Their outcomes are folded into a single SUCCESS or
 * FAILURE line at the end, and any exception from setup or from any step is handed to
 * ExampleUtil.fatal.
 */
package co.alvovio.ankasecure.sdk.examples;

import co.alvovio.ankasecure.sdk.AuthenticatedSdk;
import co.alvovio.ankasecure.sdk.model.AlgorithmFilter;
import co.alvovio.ankasecure.sdk.model.AlgorithmInfo;
import co.alvovio.ankasecure.sdk.model.DecryptResult;
import co.alvovio.ankasecure.sdk.model.EncryptResult;
import co.alvovio.ankasecure.sdk.model.KeyMetadata;
import co.alvovio.ankasecure.sdk.model.SignResult;
import co.alvovio.ankasecure.sdk.model.VerifySignatureResult;
import co.alvovio.secure.client.model.KeyRequest;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

/**
 * Scenario 33 – Four ways to construct request objects.
 *
 * <ol>
 *   <li>Fluent setters: {@code new KeyRequest().kid(..).kty(..).alg(..)}.</li>
 *   <li>Plain bean setters: {@code setKid}, {@code setKty}, ...</li>
 *   <li>From JSON text: {@code KeyRequest.fromJson(..)}.</li>
 *   <li>A builder: {@code AlgorithmFilter.builder()...build()}.</li>
 * </ol>
 * Each constructed object is passed to a real call.
 */
public final class ExampleScenario33 {

    /**
     * Private, so the class is used only through its static main.
     */
    private ExampleScenario33() { }

    public static void main(String[] args) {
        System.out.println("===== SCENARIO 33 START =====");
        System.out.println("""
                Purpose :
                  * Show the four ways the SDK surface builds request objects.
                Steps   :
                  1) Fluent setters   -> ML-KEM-768 key, encrypt/decrypt
                  2) Plain setters    -> ML-DSA-65 key, sign/verify
                  3) fromJson         -> AES-GCM-256 key, encrypt/decrypt
                  4) Builder          -> AlgorithmFilter, catalog query
                --------------------------------------------------------------""");
        try {
            // Setup runs in order: the temp directory first, then the properties, which
            // authenticate needs as its input.
            ExampleUtil.ensureTempDir(ExampleUtil.TEMP_DIR);
            Properties props = ExampleUtil.loadProperties();
            AuthenticatedSdk sdk = ExampleUtil.authenticate(props);
            runScenario(sdk);
        } catch (Exception ex) {
            ExampleUtil.fatal("Scenario 33 failed", ex);
        }
        System.out.println("===== SCENARIO 33 END =====");
    }

    private static void runScenario(AuthenticatedSdk sdk) throws Exception {
        // One UTF-8 encoded array serves every step, so each check compares against the same bytes
        // whatever the platform's default charset is.
        byte[] data = "Scenario-33 - builder showcase.".getBytes(StandardCharsets.UTF_8);

        /* 1 ── fluent setters (each returns the object) */
        KeyRequest fluent = new KeyRequest()
                .kid("sc33_mlkem768_" + System.currentTimeMillis())
                .kty("ML-KEM")
                .alg("ML-KEM-768");
        // The kid ends in System.currentTimeMillis(), so runs in different milliseconds ask for
        // different ids; later calls use the kid from the returned metadata, not the requested
        // string.
        KeyMetadata k1 = sdk.generateKey(fluent);
        EncryptResult enc1 = sdk.encrypt(k1.getKid(), data);
        // Arrays.equals is true only when the decrypted bytes match the original in both length
        // and content.
        boolean ok1 = Arrays.equals(data, sdk.decrypt(enc1.getJweToken()).getDecryptedData());
        System.out.println("[1] Fluent setters          -> " + k1.getKid() + ", round trip = " + ok1);

        /* 2 ── plain bean setters */
        KeyRequest plain = new KeyRequest();
        // Unlike the fluent calls, each setter returns nothing and changes plain in place.
        plain.setKid("sc33_mldsa65_" + System.currentTimeMillis());
        plain.setKty("ML-DSA");
        plain.setAlg("ML-DSA-65");
        // The key operations list matches the sign and verify calls made with this key below.
        plain.setKeyOps(List.of("sign", "verify"));
        KeyMetadata k2 = sdk.generateKey(plain);
        SignResult sr = sdk.sign(k2.getKid(), data);
        // Only the JWS token from sign is passed to verification; vr.isValid() feeds the final
        // verdict.
        VerifySignatureResult vr = sdk.verifySignature(sr.getJwsToken());
        System.out.println("[2] Plain setters           -> " + k2.getKid() + ", signature valid = " + vr.isValid());

        /* 3 ── from JSON text */
        String json = """
                {"kid": "sc33_aesgcm256_%d", "kty": "oct", "alg": "AES-GCM-256", "exportable": false}
                """.formatted(System.currentTimeMillis());
        // formatted fills the text block's %d with the current millis before parsing, so this kid
        // is unique like the others; this request alone sets exportable explicitly.
        KeyRequest fromJson = KeyRequest.fromJson(json);
        KeyMetadata k3 = sdk.generateKey(fromJson);
        DecryptResult dec3 = sdk.decrypt(sdk.encrypt(k3.getKid(), data).getJweToken());
        boolean ok3 = Arrays.equals(data, dec3.getDecryptedData());
        System.out.println("[3] fromJson                -> " + k3.getKid() + ", round trip = " + ok3);
        // Printing the request as parsed lets the parsed fields be compared with the JSON text
        // above.
        System.out.println("    Parsed request          : " + fromJson.toJson());

        /* 4 ── builder */
        AlgorithmFilter filter = AlgorithmFilter.builder()
                .withCategory(AlgorithmInfo.Category.POST_QUANTUM)
                .withStatus(AlgorithmInfo.Status.RECOMMENDED)
                .withKeyOps("sign", "verify")
                .withMinSecurityLevel(3)
                .build();
        // The filter combines four conditions, so an empty result is possible, and an empty list
        // counts as a failure in the verdict below.
        List<AlgorithmInfo> found = sdk.getSupportedAlgorithms(filter);
        System.out.println("[4] Builder                 -> " + filter);
        found.forEach(a -> System.out.println("    * " + a.getAlg() + " (level " + a.getSecurityLevel() + ")"));

        // SUCCESS needs all four checks. For example, two good round trips and a valid signature
        // with an empty algorithm list still print FAILURE.
        System.out.println(ok1 && vr.isValid() && ok3 && !found.isEmpty()
                ? "SUCCESS - all four construction methods produced working requests."
                : "FAILURE - at least one constructed request did not work.");
    }
}
