/*
 * Walks one RSA-3072 key through sign, revoke and a second sign attempt, then exports the key to
 * show its status. main authenticates and calls runScenario, whose steps depend on their order:
 * the second sign is expected to fail only because revokeKey ran before it. The outcome is
 * printed, not asserted; a successful second sign is reported on stderr and the run still
 * continues to the export step.
 */
package co.alvovio.ankasecure.sdk.examples;

import co.alvovio.ankasecure.sdk.AuthenticatedSdk;
import co.alvovio.ankasecure.sdk.exception.AnkaSecureSdkException;
import co.alvovio.ankasecure.sdk.model.ExportedKeySpec;
import co.alvovio.ankasecure.sdk.model.SignResult;
import co.alvovio.ankasecure.sdk.util.FileIO;
import co.alvovio.secure.client.model.KeyRequest;

import java.nio.file.Path;
import java.text.MessageFormat;
import java.util.Properties;

/**
 * Scenario 17 – Rapid key life-cycle: RSA-3072 sign ➜ revoke ➜ blocked second sign
 *
 * <p><strong>Purpose :</strong></p>
 * <ul>
 *   <li>Generate RSA-3072, sign once, revoke, then confirm blocking.</li>
 * </ul>
 *
 * <p><strong>Steps :</strong></p>
 * <ol>
 *   <li>Generate RSA-3072 key</li>
 *   <li>Sign a file (compact JWS)</li>
 *   <li>Revoke key</li>
 *   <li>Attempt second sign (should fail)</li>
 *   <li>Export and verify status = REVOKED</li>
 * </ol>
 */
public final class ExampleScenario17 {

    private ExampleScenario17() { }

    public static void main(String[] args) {
        System.out.println("===== SCENARIO 17 START =====");
        System.out.println("""
                Purpose :
                  * Generate RSA-3072, sign once, revoke, then confirm blocking.
                Steps   :
                  1) Generate RSA-3072 key
                  2) Sign a file (compact JWS)
                  3) Revoke key
                  4) Attempt second sign (should fail)
                  5) Export and verify status = REVOKED
                --------------------------------------------------------------""");
        try {
            ExampleUtil.ensureTempDir(ExampleUtil.TEMP_DIR);
            Properties props       = ExampleUtil.loadProperties();
            AuthenticatedSdk sdk   = ExampleUtil.authenticate(props);
            runScenario(sdk);
        } catch (Exception ex) {
            ExampleUtil.fatal("Scenario 17 failed", ex);
        }
        System.out.println("===== SCENARIO 17 END =====");
    }

    private static void runScenario(AuthenticatedSdk sdk) throws Exception {

        /* 0 ── prepare input */
        Path data = ExampleUtil.TEMP_DIR.resolve("scenario17_data.txt");
        // The input file is written first so both sign attempts read the same payload from
        // scenario17_data.txt.
        FileIO.writeUtf8(data,
                "Scenario 17 – RSA-3072 rapid revocation demo.");
        System.out.println("[0] Data file prepared      -> " + data.toAbsolutePath());

        /* 1 ── generate signing key */
        String kid = "sc17_rsa3072_" + System.currentTimeMillis();
        sdk.generateKey(new KeyRequest()
                .kid(kid)
                .kty("RSA")
                .alg("RSA-3072")
                .exportable(true));
        System.out.println("[1] Key generated           -> kid = " + kid);

        /* 2 ── first sign (compact JWS) */
        Path sig1 = ExampleUtil.TEMP_DIR.resolve("scenario17_sig1.jws");
        // The first signature is made while the key is still active and is written to
        // scenario17_sig1.jws.
        SignResult meta1 = sdk.signFile(kid, data, sig1);
        System.out.println("[2] First signature created -> " + sig1.toAbsolutePath());
        ExampleUtil.printSignMeta(meta1);

        /* 3 ── revoke key */
        sdk.revokeKey(kid);
        System.out.println("[3] Key revoked             -> kid = " + kid);

        /* 4 ── attempt second sign (should fail) */
        try {
            // Only AnkaSecureSdkException is caught here, so a different exception type from the
            // second sign escapes to main and ExampleUtil.fatal rather than being treated as the
            // expected failure.
            Path sig2 = ExampleUtil.TEMP_DIR.resolve("scenario17_sig2.jws");
            sdk.signFile(kid, data, sig2);
            // Reached only if signFile returned normally after revokeKey; the message goes to
            // stderr but the method carries on to step 5.
            System.err.println("[4] ERROR – signing succeeded after revocation!");
        } catch (AnkaSecureSdkException ex) {
            System.out.println(MessageFormat.format(
                    "[4] Expected failure -> HTTP={0}, message={1}",
                    ex.getHttpStatus(), ex.getMessage()));
        }

        /* 5 ── export key → status should be REVOKED */
        ExportedKeySpec exported = sdk.exportKey(kid);
        // getStatus is printed as the export returns it; nothing compares it against REVOKED.
        System.out.println("[5] Exported key status     -> " + exported.getStatus());
    }
}
