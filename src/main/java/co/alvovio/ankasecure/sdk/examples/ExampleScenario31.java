/*
 * Picks a post-quantum KEM and a post-quantum signature algorithm at the TARGET NIST level from
 * the catalog, checks that they share a level that meets MINIMUM, and then generates and uses a
 * key of each. The helper first builds a RECOMMENDED filter for a category, an exact level and a
 * set of key ops, and returns the first entry or throws IllegalStateException when there is none.
 * runScenario calls it three times: twice for post-quantum algorithms and once for a classical
 * companion. The level-1 encryption algorithms are only printed as rejected candidates and do not
 * affect the verdict. The classical pick is only printed as an AlgorithmPair with the KEM.
 */
package co.alvovio.ankasecure.sdk.examples;

import co.alvovio.ankasecure.sdk.AuthenticatedSdk;
import co.alvovio.ankasecure.sdk.model.AlgorithmFilter;
import co.alvovio.ankasecure.sdk.model.AlgorithmInfo;
import co.alvovio.ankasecure.sdk.model.AlgorithmPair;
import co.alvovio.ankasecure.sdk.model.DecryptResult;
import co.alvovio.ankasecure.sdk.model.NistSecurityLevel;
import co.alvovio.ankasecure.sdk.model.SignResult;
import co.alvovio.ankasecure.sdk.model.VerifySignatureResult;
import co.alvovio.secure.client.model.KeyRequest;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

/**
 * Scenario 31 – Matching a KEM and a signature algorithm on one NIST security level.
 *
 * <ol>
 *   <li>Pick a target level and check it against the required minimum.</li>
 *   <li>Filter the catalog on that level for a PQC KEM and a PQC signature algorithm.</li>
 *   <li>Validate both picks, reject a candidate below the minimum, and pair a classical
 *       algorithm of the same level with the PQC KEM.</li>
 *   <li>Generate and use both keys.</li>
 * </ol>
 */
public final class ExampleScenario31 {

    /**
     * TARGET sets the level requested from the catalog in every call of first. MINIMUM is the bar
     * that both the picks and the rejected candidates are checked against.
     */
    private static final NistSecurityLevel MINIMUM = NistSecurityLevel.LEVEL_3;
    private static final NistSecurityLevel TARGET = NistSecurityLevel.LEVEL_5;

    private ExampleScenario31() { }

    public static void main(String[] args) {
        System.out.println("===== SCENARIO 31 START =====");
        System.out.println("""
                Purpose :
                  * Select encryption and signature algorithms of the same NIST level.
                  * Validate them against a minimum required level.
                Steps   :
                  1) Check target level against the minimum
                  2) Find a level-matched PQC KEM and PQC signature algorithm
                  3) Validate picks; reject a candidate below the minimum
                  4) Pair a classical algorithm of the same level with the KEM
                  5) Generate and use both keys
                --------------------------------------------------------------""");
        try {
            ExampleUtil.ensureTempDir(ExampleUtil.TEMP_DIR);
            Properties props = ExampleUtil.loadProperties();
            AuthenticatedSdk sdk = ExampleUtil.authenticate(props);
            runScenario(sdk);
        } catch (Exception ex) {
            ExampleUtil.fatal("Scenario 31 failed", ex);
        }
        System.out.println("===== SCENARIO 31 END =====");
    }

    private static void runScenario(AuthenticatedSdk sdk) throws Exception {

        /* 1 ── target vs. minimum */
        System.out.println("[1] Target " + TARGET + " meets minimum " + MINIMUM + "? -> " + TARGET.meetsMinimum(MINIMUM));

        /* 2 ── level-matched picks */
        AlgorithmInfo kem = first(sdk, AlgorithmInfo.Category.POST_QUANTUM, TARGET.getLevel(), "encrypt", "decrypt");
        // The signature pick uses the same category and level but requires both sign and verify.
        // If the catalog has none, the IllegalStateException ends the scenario through main's
        // catch.
        AlgorithmInfo sig = first(sdk, AlgorithmInfo.Category.POST_QUANTUM, TARGET.getLevel(), "sign", "verify");
        // These print the levels the catalog reports, which the validation in step 3 relies on.
        System.out.println("[2] KEM pick                -> " + kem.getAlg() + " (level " + kem.getSecurityLevel() + ")");
        System.out.println("    Signature pick          -> " + sig.getAlg() + " (level " + sig.getSecurityLevel() + ")");

        /* 3 ── validation */
        NistSecurityLevel kemLevel = NistSecurityLevel.fromLevel(kem.getSecurityLevel());
        // fromLevel maps the catalog's integer level back to a NistSecurityLevel, so the two picks
        // can be compared with == and checked with meetsMinimum.
        NistSecurityLevel sigLevel = NistSecurityLevel.fromLevel(sig.getSecurityLevel());
        // matched needs the two levels to be the same NistSecurityLevel value and each to meet
        // MINIMUM. It is the first of the three verdict conditions.
        boolean matched = kemLevel == sigLevel && kemLevel.meetsMinimum(MINIMUM) && sigLevel.meetsMinimum(MINIMUM);
        System.out.println("[3] Same level, >= minimum? -> " + matched + " (" + kemLevel.getBitSecurity() + "-bit)");
        // This lists post-quantum encryption algorithms capped at LEVEL_1's level. Each one is
        // printed with its meetsMinimum result, and no key is made from any of them.
        List<AlgorithmInfo> weak = sdk.getSupportedAlgorithms(AlgorithmFilter.builder()
                .withCategory(AlgorithmInfo.Category.POST_QUANTUM)
                .withMaxSecurityLevel(NistSecurityLevel.LEVEL_1.getLevel())
                .withKeyOps("encrypt")
                .build());
        weak.forEach(a -> System.out.println("    Rejected " + a.getAlg() + " -> meets minimum? "
                + NistSecurityLevel.fromLevel(a.getSecurityLevel()).meetsMinimum(MINIMUM)));

        /* 4 ── classical companion of the same level */
        AlgorithmInfo classical = first(sdk, AlgorithmInfo.Category.CLASSICAL, TARGET.getLevel(), "encrypt", "decrypt");
        // The pair is built from the two algorithm names only, classical first and post-quantum
        // second. It is printed, but no key is generated or used for the classical pick.
        AlgorithmPair pair = new AlgorithmPair(classical.getAlg(), kem.getAlg());
        System.out.println("[4] Hybrid pair at " + TARGET + " -> " + pair);

        /* 5 ── generate and use both picks */
        byte[] data = "Scenario-31 - level-matched protection.".getBytes(StandardCharsets.UTF_8);
        // Hyphens are removed and the name is lower-cased; for example, alg "ML-KEM-1024" gives
        // "sc31_mlkem1024_" followed by the millisecond time.
        String kemKid = "sc31_" + kem.getAlg().replace("-", "").toLowerCase() + "_" + System.currentTimeMillis();
        sdk.generateKey(new KeyRequest().kid(kemKid).kty(kem.getKty()).alg(kem.getAlg()));
        // Only the decrypt result is kept. The round trip passes if the decrypted bytes equal the
        // payload.
        DecryptResult dec = sdk.decrypt(sdk.encrypt(kemKid, data).getJweToken());
        boolean roundTrip = Arrays.equals(data, dec.getDecryptedData());
        System.out.println("[5] " + kem.getAlg() + " round trip -> " + roundTrip);
        ExampleUtil.printDecryptMeta(dec);

        // The signing kid follows the same pattern, taking its own timestamp.
        String sigKid = "sc31_" + sig.getAlg().replace("-", "").toLowerCase() + "_" + System.currentTimeMillis();
        sdk.generateKey(new KeyRequest().kid(sigKid).kty(sig.getKty()).alg(sig.getAlg()));
        SignResult sr = sdk.sign(sigKid, data);
        VerifySignatureResult vr = sdk.verifySignature(sr.getJwsToken());
        System.out.println("    " + sig.getAlg() + " signature valid -> " + vr.isValid());
        ExampleUtil.printVerifyMeta(vr);

        // SUCCESS needs level agreement plus both key uses to work; a working key at mismatched
        // levels still prints FAILURE.
        System.out.println(matched && roundTrip && vr.isValid()
                ? "SUCCESS - KEM and signature matched at " + TARGET + " and both work."
                : "FAILURE - level matching or key use failed.");
    }

    /** First RECOMMENDED catalog entry of the category and exact level with all the key-ops. */
    private static AlgorithmInfo first(AuthenticatedSdk sdk, AlgorithmInfo.Category category,
                                       int level, String... ops) throws Exception {
        // The whole varargs array goes to withKeyOps. findFirst makes catalog order decide when
        // several entries qualify, and an empty answer becomes an IllegalStateException naming the
        // category and level.
        return sdk.getSupportedAlgorithms(AlgorithmFilter.builder()
                        .withCategory(category)
                        .withSecurityLevel(level)
                        .withKeyOps(ops)
                        .withStatus(AlgorithmInfo.Status.RECOMMENDED)
                        .build())
                .stream().findFirst()
                .orElseThrow(() -> new IllegalStateException("No " + category + " algorithm at level " + level));
    }
}
