package co.alvovio.ankasecure.sdk.examples;

import co.alvovio.ankasecure.sdk.AuthenticatedSdk;
import co.alvovio.ankasecure.sdk.model.DecryptResult;
import co.alvovio.ankasecure.sdk.model.EncryptResult;
import co.alvovio.ankasecure.sdk.model.KeyMetadata;
import co.alvovio.secure.client.model.KeyRequest;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Properties;

/**
 * Scenario 32 – Comparing the KDFs that combine the two secrets of a composite KEM key.
 *
 * <p>A COMPOSITE_KEM_COMBINE key (X25519 + ML-KEM-768) derives its content key from both
 * shared secrets. The KDF that combines them is chosen when the key is created. This scenario
 * creates one key per KDF, runs an encrypt/decrypt round trip with each, reads the KDF back
 * from the key metadata and prints the round-trip time.</p>
 */
public final class ExampleScenario32 {

    private static final String[] KDFS = {"HKDF", "KMAC", "CatKDF", "CasKDF"};

    private ExampleScenario32() { }

    public static void main(String[] args) {
        System.out.println("===== SCENARIO 32 START =====");
        System.out.println("""
                Purpose :
                  * Compare HKDF, KMAC, CatKDF and CasKDF for composite KEM keys.
                Steps   :
                  1) Generate one X25519+ML-KEM-768 key per KDF
                  2) Read the KDF back from the key metadata
                  3) Encrypt / decrypt with each key and time the round trip
                  4) Print the comparison
                --------------------------------------------------------------""");
        try {
            ExampleUtil.ensureTempDir(ExampleUtil.TEMP_DIR);
            Properties props = ExampleUtil.loadProperties();
            AuthenticatedSdk sdk = ExampleUtil.authenticate(props);
            runScenario(sdk);
        } catch (Exception ex) {
            ExampleUtil.fatal("Scenario 32 failed", ex);
        }
        System.out.println("===== SCENARIO 32 END =====");
    }

    private static void runScenario(AuthenticatedSdk sdk) throws Exception {
        byte[] data = "Scenario-32 - same payload for every KDF.".getBytes(StandardCharsets.UTF_8);
        StringBuilder table = new StringBuilder();
        int passed = 0;
        int step = 1;

        for (String kdf : KDFS) {
            /* 1 ── composite KEM key with this KDF */
            String kid = "sc32_" + kdf.toLowerCase() + "_" + System.currentTimeMillis();
            sdk.generateKey(new KeyRequest()
                    .kid(kid)
                    .kty("COMPOSITE_KEM_COMBINE")
                    .alg("X25519+ML-KEM-768")
                    .kdf(kdf));

            /* 2 ── KDF as stored */
            KeyMetadata meta = sdk.getKeyMetadata(kid);
            System.out.println("[" + step++ + "] " + kdf + " key generated -> kid = " + kid
                    + ", metadata kdf = " + ExampleUtil.nullSafe(meta.getKdf()));

            /* 3 ── timed round trip */
            long start = System.nanoTime();
            EncryptResult enc = sdk.encrypt(kid, data);
            DecryptResult dec = sdk.decrypt(enc.getJweToken());
            long millis = (System.nanoTime() - start) / 1_000_000;
            boolean ok = Arrays.equals(data, dec.getDecryptedData()) && kdf.equals(meta.getKdf());
            ExampleUtil.printEncryptMeta(enc);
            System.out.println("    Round trip OK?          -> " + ok + " (" + millis + " ms)");
            if (ok) {
                passed++;
            }
            table.append(String.format("    %-7s | %-7s | %5d ms | JWE %d chars | %s%n",
                    kdf, meta.getKdf(), millis, enc.getJweToken().length(), ok ? "OK" : "FAILED"));
        }

        /* 4 ── comparison */
        System.out.println("[" + step + "] Comparison (requested | stored | round trip | size | result)");
        System.out.print(table);
        System.out.println(passed == KDFS.length
                ? "SUCCESS - all four KDFs stored and round-tripped."
                : "FAILURE - " + (KDFS.length - passed) + " KDF(s) did not round-trip.");
    }
}
