/*
 * Drives one ML-KEM-768 key through generation, one encryption, a metadata read, revocation, a
 * refused encryption, archiving and deletion, printing each step. main prepares the temp
 * directory, loads properties and authenticates, then hands the SDK to runScenario; an exception
 * from any of these goes to ExampleUtil.fatal. runScenario has to call the life-cycle operations
 * in this order, because each later step relies on the key state the earlier one left. The verdict
 * combines two flags: whether the encrypt after revocation threw, and whether the kid is gone from
 * the key list.
 */
package co.alvovio.ankasecure.sdk.examples;

import co.alvovio.ankasecure.sdk.AuthenticatedSdk;
import co.alvovio.ankasecure.sdk.exception.AnkaSecureSdkException;
import co.alvovio.ankasecure.sdk.model.EncryptResult;
import co.alvovio.ankasecure.sdk.model.KeyMetadata;
import co.alvovio.secure.client.model.KeyRequest;

import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.Properties;

/**
 * Scenario 27 – Full key life-cycle: ACTIVE ➜ REVOKED ➜ ARCHIVED ➜ deleted.
 *
 * <ol>
 *   <li>Generate an ML-KEM-768 key and use it once.</li>
 *   <li>Read its status, revoke it, and confirm the next use is refused.</li>
 *   <li>Archive it, delete it, and confirm it is gone from the key list.</li>
 * </ol>
 */
public final class ExampleScenario27 {

    /**
     * Not instantiable; only the static entry point is used.
     */
    private ExampleScenario27() { }

    public static void main(String[] args) {
        System.out.println("===== SCENARIO 27 START =====");
        System.out.println("""
                Purpose :
                  * Walk one key through its whole life-cycle.
                  * Confirm that a revoked key is refused and a deleted key is gone.
                Steps   :
                  1) Generate ML-KEM-768 key
                  2) Encrypt once (key in use)
                  3) Read metadata (status ACTIVE)
                  4) Revoke key
                  5) Attempt encryption (should fail)
                  6) Archive key
                  7) Delete key
                  8) List keys (kid must be absent)
                --------------------------------------------------------------""");
        try {
            // Setup runs in this order; if any call throws, runScenario is skipped and the catch
            // below gets the exception.
            ExampleUtil.ensureTempDir(ExampleUtil.TEMP_DIR);
            Properties props = ExampleUtil.loadProperties();
            AuthenticatedSdk sdk = ExampleUtil.authenticate(props);
            runScenario(sdk);
        } catch (Exception ex) {
            ExampleUtil.fatal("Scenario 27 failed", ex);
        }
        System.out.println("===== SCENARIO 27 END =====");
    }

    private static void runScenario(AuthenticatedSdk sdk) throws Exception {
        // The same payload is used for both encryptions, so the only difference at step 5 is the
        // key's status.
        byte[] data = "Scenario-27 - life-cycle payload.".getBytes(StandardCharsets.UTF_8);

        /* 1 ── generate */
        String kid = "sc27_mlkem768_" + System.currentTimeMillis();
        // The kid ends in the current millisecond time, so runs started at different milliseconds
        // request different kids.
        sdk.generateKey(new KeyRequest()
                .kid(kid)
                .kty("ML-KEM")
                .alg("ML-KEM-768"));
        System.out.println("[1] Key generated           -> kid = " + kid);

        /* 2 ── use */
        EncryptResult enc = sdk.encrypt(kid, data);
        // The length printed is that of the compact JWE string, not of the plaintext.
        System.out.println("[2] Encrypted once          (JWE length = " + enc.getJweToken().length() + ")");
        ExampleUtil.printEncryptMeta(enc);

        /* 3 ── status */
        KeyMetadata active = sdk.getKeyMetadata(kid);
        System.out.println(MessageFormat.format(
                "[3] Status                  -> {0} (usageCount = {1})",
                active.getStatus(), active.getUsageCount()));

        /* 4 ── revoke */
        sdk.revokeKey(kid);
        // Metadata is fetched again here, so the status shown is the one reported after the revoke
        // call.
        System.out.println("[4] Key revoked             -> status = " + sdk.getKeyMetadata(kid).getStatus());

        /* 5 ── next use refused */
        boolean refused = false;
        // refused stays false if encrypt returns normally. Only an AnkaSecureSdkException sets it;
        // any other exception leaves runScenario and reaches main's catch.
        try {
            sdk.encrypt(kid, data);
            System.err.println("[5] ERROR - encryption succeeded after revocation!");
        } catch (AnkaSecureSdkException expected) {
            refused = true;
            System.out.println(MessageFormat.format(
                    "[5] Expected failure        -> HTTP={0}, message={1}",
                    expected.getHttpStatus(), expected.getMessage()));
        }

        /* 6 ── archive */
        sdk.archiveKey(kid);
        // Archiving comes after revocation and before deletion; the status is read back once more
        // to show the change.
        System.out.println("[6] Key archived            -> status = " + sdk.getKeyMetadata(kid).getStatus());

        /* 7 ── delete */
        sdk.deleteKey(kid);
        System.out.println("[7] Key deleted             -> kid = " + kid);

        /* 8 ── list */
        boolean listed = sdk.listKeys().stream().anyMatch(k -> kid.equals(k.getKid()));
        // listed is true if any key returned by listKeys has exactly this kid; equals is called on
        // kid, so an entry with a null kid never matches.
        System.out.println("[8] Still listed?           -> " + listed);

        // Both conditions are required. If revocation was not enforced, refused stays false and
        // FAILURE is printed even when deletion worked.
        System.out.println(refused && !listed
                ? "SUCCESS - revocation enforced and key removed."
                : "FAILURE - life-cycle did not behave as expected.");
    }
}
