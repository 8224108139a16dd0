/*
 * Fetches the service's algorithm catalogue and picks one post-quantum signing algorithm and one
 * post-quantum encryption algorithm by status, category, security level, key operations and listed
 * standards. It then generates a key for each and runs a compact JWS sign/verify and a compact JWE
 * encrypt/decrypt on a small file. Each selection takes the first catalogue entry that passes
 * every filter, so the result depends on the order getSupportedAlgorithms returns. If either
 * selection finds nothing, the IllegalStateException reaches main's catch and ExampleUtil.fatal.
 * The run ends by comparing the decrypted file with the original text.
 */
package co.alvovio.ankasecure.sdk.examples;

import co.alvovio.ankasecure.sdk.AuthenticatedSdk;
import co.alvovio.ankasecure.sdk.exception.AnkaSecureSdkException;
import co.alvovio.ankasecure.sdk.model.AlgorithmInfo;
import co.alvovio.ankasecure.sdk.model.DecryptResultMetadata;
import co.alvovio.ankasecure.sdk.model.EncryptResult;
import co.alvovio.ankasecure.sdk.model.SignResult;
import co.alvovio.ankasecure.sdk.model.VerifySignatureResult;
import co.alvovio.ankasecure.sdk.util.FileIO;
import co.alvovio.secure.client.model.KeyRequest;

import java.nio.file.Path;
import java.util.List;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Scenario 19 – Discovery & use of PQC algorithms
 *
 * <p><strong>Purpose :</strong></p>
 * <ul>
 *   <li>Discover PQC signing &amp; encryption algorithms with strict filters.</li>
 *   <li>Perform compact JWS sign/verify and compact JWE encrypt/decrypt.</li>
 * </ul>
 */
public final class ExampleScenario19 {

    private ExampleScenario19() { }

    public static void main(String[] args) {
        System.out.println("===== SCENARIO 19 START =====");
        System.out.println("""
                Purpose :
                  * Discover PQC signing & encryption algorithms with strict filters.
                  * Perform compact JWS sign/verify and compact JWE encrypt/decrypt.
                --------------------------------------------------------------""");

        try {
            ExampleUtil.ensureTempDir(ExampleUtil.TEMP_DIR);                // Ensure temp dir
            Properties  props = ExampleUtil.loadProperties();               // Load properties
            AuthenticatedSdk sdk = ExampleUtil.authenticate(props);         // Authenticate once
            runScenario(sdk);                                               // Run scenario steps
        } catch (Exception ex) {
            ExampleUtil.fatal("Scenario 19 failed", ex);
        }

        System.out.println("===== SCENARIO 19 END =====");
    }

    private static void runScenario(AuthenticatedSdk sdk) throws Exception {

        /* ── 1 · Discover supported algorithms ──────────────────────────── */
        List<AlgorithmInfo> algorithms = sdk.getSupportedAlgorithms();

        /* ── 2 · Pick a PQC signing algorithm ───────────────────────────── */
        AlgorithmInfo signAlg = algorithms.stream()
                .filter(a -> a.getStatus() == AlgorithmInfo.Status.RECOMMENDED)
                .filter(a -> a.getCategory() == AlgorithmInfo.Category.POST_QUANTUM)
                .filter(a -> Integer.valueOf(5).equals(a.getSecurityLevel()))
                .filter(a -> supports(a, "sign", "verify"))
                .filter(a -> a.getStandards().containsAll(Set.of("NIST", "ENISA")))
                .findFirst()
                .orElseThrow(() -> new IllegalStateException(
                        "No PQC signing algorithm level 5 (NIST & ENISA) found."));

        /* ── 3 · Pick a PQC encryption algorithm ────────────────────────── */
        AlgorithmInfo encAlg = algorithms.stream()
                .filter(a -> a.getStatus() == AlgorithmInfo.Status.RECOMMENDED)
                .filter(a -> a.getCategory() == AlgorithmInfo.Category.POST_QUANTUM)
                .filter(a -> Integer.valueOf(3).equals(a.getSecurityLevel()))
                .filter(a -> supports(a, "encrypt", "decrypt"))
                .filter(a -> a.getStandards().containsAll(Set.of("NIST", "ENISA")))
                .findFirst()
                .orElseThrow(() -> new IllegalStateException(
                        "No PQC encryption algorithm level 3 (NIST & ENISA) found."));

        // Reached only when both selections succeeded. Signing requires a level 5 entry and
        // encryption a level 3 entry; Integer.valueOf(n).equals(...) returns false for a null
        // security level, so entries without a level are dropped instead of throwing. Both
        // selections require the standards set to contain NIST and ENISA together, not just one of
        // them.
        System.out.println("[1] PQC signing algorithm    : " + signAlg.getAlg());
        System.out.println("[2] PQC encryption algorithm : " + encAlg.getAlg());

        /* ── 4 · Prepare small plaintext file ───────────────────────────── */
        Path plain = ExampleUtil.TEMP_DIR.resolve("scenario19_plain.txt");
        FileIO.writeUtf8(plain, "Scenario 19 – PQC discovery smoke-test.");
        System.out.println("[3] Plaintext prepared       -> " + plain.toAbsolutePath());

        /* ── 5 · Generate signing key and JWS ───────────────────────────── */
        String signKid = "sc19_sign_" + System.currentTimeMillis();
        // Each kid has its own prefix, so the signing and encryption keys stay distinct even when
        // both timestamps fall in the same millisecond.
        generateKey(sdk, signKid, signAlg);

        Path jwsFile = ExampleUtil.TEMP_DIR.resolve("scenario19.jws");
        // A compact JWS carries its payload and signature in one token, which is why
        // verifySignatureCompact below takes only this file.
        SignResult  signMeta = sdk.signFileCompact(signKid, plain, jwsFile);
        System.out.println("[4] JWS created              -> " + jwsFile);
        ExampleUtil.printSignMeta(signMeta);

        VerifySignatureResult verifyMeta = sdk.verifySignatureCompact(jwsFile);
        System.out.println("[5] JWS valid?               -> " + verifyMeta.isValid());
        ExampleUtil.printVerifyMeta(verifyMeta);

        /* ── 6 · Generate encryption key and JWE ────────────────────────── */
        String encKid = "sc19_enc_" + System.currentTimeMillis();
        generateKey(sdk, encKid, encAlg);

        Path jweFile = ExampleUtil.TEMP_DIR.resolve("scenario19.enc");
        // Encryption names the key by kid, while decryptFile below receives only the JWE file and
        // the output path.
        EncryptResult encMeta = sdk.encryptFile(encKid, plain, jweFile);
        System.out.println("[6] JWE created              -> " + jweFile);
        ExampleUtil.printEncryptMeta(encMeta);

        /* ── 7 · Decrypt JWE to new file ────────────────────────────────── */
        Path decFile = ExampleUtil.TEMP_DIR.resolve("scenario19_dec.txt");
        DecryptResultMetadata decMeta = sdk.decryptFile(jweFile, decFile);
        System.out.println("[7] Decrypted file           -> " + decFile);
        ExampleUtil.printDecryptMeta(decMeta);

        /* ── 8 · Round-trip verify ──────────────────────────────────────── */
        boolean match = Objects.equals(
                FileIO.readUtf8(plain),
                FileIO.readUtf8(decFile));
        // Objects.equals compares the two UTF-8 readings of the files, so identical text prints
        // SUCCESS and any difference prints FAILURE; nothing is thrown either way.
        System.out.println(match
                ? "[✔] SUCCESS – round-trip data matches."
                : "[✘] FAILURE – data mismatch!");
    }

    /* ──────────────────────── Helpers ───────────────────────────────────── */

    /** Returns {@code true} when the algorithm advertises all requested key-ops. */
    private static boolean supports(AlgorithmInfo alg, String... ops) {
        // Key operations are lowercased on both sides, so the match ignores case: keyOps ["Sign",
        // "VERIFY"] gives caps {sign, verify}, so supports(a, "sign", "verify") is true and
        // supports(a, "encrypt", "decrypt") is false.
        Set<String> caps = alg.getKeyOps().stream()
                .map(String::toLowerCase)
                .collect(Collectors.toSet());
        // allMatch on an empty stream is true, so a call with no ops accepts any algorithm.
        return Stream.of(ops)
                .map(String::toLowerCase)
                .allMatch(caps::contains);
    }

    /** Generates a key for the supplied algorithm. */
    private static void generateKey(AuthenticatedSdk sdk,
                                    String kid,
                                    AlgorithmInfo alg) throws AnkaSecureSdkException {
        // kty and alg are copied from the selected catalogue entry, so the key matches whatever
        // algorithm the filters chose; the key is requested as exportable.
        sdk.generateKey(new KeyRequest()
                .kid(kid)
                .kty(alg.getKty())
                .alg(alg.getAlg())
                .exportable(true));
        System.out.printf("    * Key generated -> kid=%s, alg=%s%n", kid, alg.getAlg());
    }
}
