/*
 * Runs one pass for each entry of TEMPLATES. Each pass asks the catalog for RECOMMENDED algorithms
 * carrying that standards tag and prints them; if there are any, it generates a key of the first
 * one and uses it once. The first algorithm's key ops decide whether the test is
 * encrypt-then-decrypt or sign-then-verify. A pass that ends with a matching decrypt or a valid
 * signature increments passed. SUCCESS is printed only when every template passed, so a template
 * with an empty answer counts as a failure.
 */
package co.alvovio.ankasecure.sdk.examples;

import co.alvovio.ankasecure.sdk.AuthenticatedSdk;
import co.alvovio.ankasecure.sdk.model.AlgorithmFilter;
import co.alvovio.ankasecure.sdk.model.AlgorithmInfo;
import co.alvovio.ankasecure.sdk.model.DecryptResult;
import co.alvovio.ankasecure.sdk.model.SignResult;
import co.alvovio.ankasecure.sdk.model.VerifySignatureResult;
import co.alvovio.secure.client.model.KeyRequest;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

/**
 * Scenario 30 – Regulatory templates as catalog filters.
 *
 * <p>Each template is an {@link AlgorithmFilter} preset: the regulator's standards tag and
 * RECOMMENDED status. For each one the catalog's answer is printed, and a key of the first
 * algorithm is generated and used once.</p>
 */
public final class ExampleScenario30 {

    /** Template name and the standards tag the catalog uses for it. */
    private static final String[][] TEMPLATES = {
            {"BSI (Germany)", "BSI"},
            {"ANSSI (France)", "ANSSI"},
            {"ETSI (EU telecom)", "ETSI"},
            {"NIST (USA)", "NIST"},
    };

    private ExampleScenario30() { }

    public static void main(String[] args) {
        System.out.println("===== SCENARIO 30 START =====");
        System.out.println("""
                Purpose :
                  * Regulator templates (BSI / ANSSI / ETSI / NIST) as algorithm filters.
                Steps   :
                  1) Build one filter per regulator (standards tag + RECOMMENDED)
                  2) Ask the catalog and print its answer
                  3) Generate a key of the first algorithm listed
                  4) Use it once (encrypt/decrypt or sign/verify)
                --------------------------------------------------------------""");
        try {
            ExampleUtil.ensureTempDir(ExampleUtil.TEMP_DIR);
            Properties props = ExampleUtil.loadProperties();
            AuthenticatedSdk sdk = ExampleUtil.authenticate(props);
            runScenario(sdk);
        } catch (Exception ex) {
            ExampleUtil.fatal("Scenario 30 failed", ex);
        }
        System.out.println("===== SCENARIO 30 END =====");
    }

    private static void runScenario(AuthenticatedSdk sdk) throws Exception {
        byte[] data = "Scenario-30 - compliance check payload.".getBytes(StandardCharsets.UTF_8);
        // passed counts the templates that produced a working key. step numbers the printed blocks
        // and goes up once per template, including templates with no match.
        int passed = 0;
        int step = 1;

        for (String[] template : TEMPLATES) {
            /* filter per regulator */
            AlgorithmFilter filter = AlgorithmFilter.builder()
                    .withStandards(template[1])
                    .withStatus(AlgorithmInfo.Status.RECOMMENDED)
                    .build();
            // The filter combines the template's standards tag with RECOMMENDED status, so an
            // entry must carry both to appear.
            List<AlgorithmInfo> allowed = sdk.getSupportedAlgorithms(filter);
            System.out.println("[" + step++ + "] " + template[0] + " template -> " + allowed.size() + " algorithms");
            allowed.forEach(a -> System.out.println("    * " + a.getAlg() + " (" + a.getCategory()
                    + ", level " + a.getSecurityLevel() + ", " + a.getStandards() + ")"));
            // With no match, no key is made and passed is not incremented, so this template makes
            // the final verdict a FAILURE.
            if (allowed.isEmpty()) {
                System.out.println("    No algorithm matches this template.");
                continue;
            }

            /* one key of the first algorithm, used once */
            AlgorithmInfo pick = allowed.get(0);
            // The kid joins the lower-cased tag, the algorithm name with every non-alphanumeric
            // character removed and lower-cased, and the time. For example, tag "NIST" with alg
            // "ML-KEM-768" at time 42 gives sc30_nist_mlkem768_42.
            String kid = "sc30_" + template[1].toLowerCase() + "_"
                    + pick.getAlg().replaceAll("[^A-Za-z0-9]", "").toLowerCase() + "_" + System.currentTimeMillis();
            sdk.generateKey(new KeyRequest().kid(kid).kty(pick.getKty()).alg(pick.getAlg()));
            System.out.println("    Key generated           -> kid = " + kid + ", alg = " + pick.getAlg());

            boolean ok;
            // Entries whose keyOps contain "encrypt" take the encryption branch; every other entry
            // takes the sign/verify branch.
            if (pick.getKeyOps().contains("encrypt")) {
                // Encrypting and decrypting in one expression keeps only the decrypt result; the
                // JWE itself is not printed.
                DecryptResult dec = sdk.decrypt(sdk.encrypt(kid, data).getJweToken());
                ok = Arrays.equals(data, dec.getDecryptedData());
                System.out.println("    Encrypt/decrypt OK?     -> " + ok);
                ExampleUtil.printDecryptMeta(dec);
            } else {
                SignResult sr = sdk.sign(kid, data);
                VerifySignatureResult vr = sdk.verifySignature(sr.getJwsToken());
                ok = vr.isValid();
                System.out.println("    Sign/verify OK?         -> " + ok);
                ExampleUtil.printVerifyMeta(vr);
            }
            // ok is assigned on both branches, so exactly one outcome is counted for each template
            // that produced a key.
            if (ok) {
                passed++;
            }
        }

        // With four templates of which three passed, this prints "FAILURE - 1 template(s) without
        // a working key.".
        System.out.println(passed == TEMPLATES.length
                ? "SUCCESS - every regulator template yielded a working key."
                : "FAILURE - " + (TEMPLATES.length - passed) + " template(s) without a working key.");
    }
}
