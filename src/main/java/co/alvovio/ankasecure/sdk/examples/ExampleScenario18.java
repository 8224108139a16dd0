/*
 * Generates an ML-DSA-65 key with no limits, patches usage limits and an expiry onto it, and
 * checks that the service enforces them. main prepares the temp directory, loads properties,
 * authenticates and passes the SDK to runScenario. runScenario patches the key, reads the metadata
 * back, then signs in a loop. The loop records the first use that carries a usage warning and the
 * use that is refused. The closing line reports success only when some warning was seen and the
 * refusal came on the first attempt past the hard limit.
 */
package co.alvovio.ankasecure.sdk.examples;

import co.alvovio.ankasecure.sdk.AuthenticatedSdk;
import co.alvovio.ankasecure.sdk.exception.AnkaSecureSdkException;
import co.alvovio.ankasecure.sdk.model.KeyMetadata;
import co.alvovio.ankasecure.sdk.model.PatchKeySpec;
import co.alvovio.ankasecure.sdk.model.SignResult;
import co.alvovio.ankasecure.sdk.model.warning.UsageLimitWarning;
import co.alvovio.secure.client.model.KeyRequest;

import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.time.ZonedDateTime;
import java.util.Properties;

/**
 * Scenario 18 – Patch usage limits and lifetime of a live key.
 *
 * <ol>
 *   <li>Generate an ML-DSA-65 key without limits.</li>
 *   <li>Patch it: soft limit 3, hard limit 5, expiry in 20 days.</li>
 *   <li>Show the patched metadata.</li>
 *   <li>Sign until the usage warning appears, then until the key is refused.</li>
 * </ol>
 */
public final class ExampleScenario18 {

    /**
     * Sent to patchKey as the soft limit; the success check only needs a warning to appear at some
     * use, not at exactly this one.
     */
    private static final int SOFT_LIMIT = 3;
    /**
     * Hard limit, used both in the patch and in the loop bound; with 5, uses 1 to 5 are expected
     * to sign and use 6 to be refused.
     */
    private static final int MAX_LIMIT = 5;

    private ExampleScenario18() { }

    public static void main(String[] args) {
        System.out.println("===== SCENARIO 18 START =====");
        System.out.println("""
                Purpose :
                  * Change usage limits and lifetime of an existing key on the fly.
                  * Observe the usage warning, then the refusal at the maximum.
                Steps   :
                  1) Generate ML-DSA-65 key (no limits)
                  2) Patch soft/max usage limits and expiry
                  3) Read patched metadata
                  4) Sign repeatedly: warning at the soft limit, refusal at the max
                  5) Read final usage count
                --------------------------------------------------------------""");
        // Any exception from setup or from the scenario goes to ExampleUtil.fatal with this
        // scenario's label.
        try {
            ExampleUtil.ensureTempDir(ExampleUtil.TEMP_DIR);
            Properties props = ExampleUtil.loadProperties();
            AuthenticatedSdk sdk = ExampleUtil.authenticate(props);
            runScenario(sdk);
        } catch (Exception ex) {
            ExampleUtil.fatal("Scenario 18 failed", ex);
        }
        System.out.println("===== SCENARIO 18 END =====");
    }

    private static void runScenario(AuthenticatedSdk sdk) throws Exception {

        /* 1 ── generate */
        String kid = "sc18_mldsa65_" + System.currentTimeMillis();
        // The millisecond suffix gives each run its own kid, so each run's key starts without
        // limits.
        KeyMetadata created = sdk.generateKey(new KeyRequest()
                .kid(kid)
                .kty("ML-DSA")
                .alg("ML-DSA-65"));
        System.out.println("[1] Key generated           -> kid = " + kid);
        // Printed before the patch so the later printouts show what changed.
        printLimits(created);

        /* 2 ── patch limits and lifetime */
        sdk.patchKey(kid, new PatchKeySpec()
                .setSoftUsageLimit(SOFT_LIMIT)
                .setMaxUsageLimit(MAX_LIMIT)
                .setExpiresAt(ZonedDateTime.now().plusDays(20)));
        System.out.println(MessageFormat.format(
                "[2] Key patched             -> soft = {0}, max = {1}, expires in 20 days",
                SOFT_LIMIT, MAX_LIMIT));

        /* 3 ── patched metadata */
        System.out.println("[3] Patched metadata:");
        // Fetched again rather than relying on what patchKey returned, so this shows what the
        // service actually stored.
        printLimits(sdk.getKeyMetadata(kid));

        /* 4 ── use until warning, then until refusal */
        byte[] data = "Scenario-18 - limited key.".getBytes(StandardCharsets.UTF_8);
        // -1 means the event was not seen; either value left at -1 makes the final check report
        // failure.
        int warnedAt = -1;
        int refusedAt = -1;
        // Runs MAX_LIMIT + 1 = 6 attempts so there is one attempt past the hard limit for the
        // refusal to show up on.
        for (int use = 1; use <= MAX_LIMIT + 1; use++) {
            try {
                SignResult res = sdk.sign(kid, data);
                System.out.println("[4." + use + "] Signed            -> ok");
                ExampleUtil.printSignMeta(res);
                // getWarnings may be null, hence the null test before streaming; the warnedAt < 0
                // guard keeps only the first use that warned.
                boolean usageWarning = res.getWarnings() != null
                        && res.getWarnings().stream().anyMatch(w -> w instanceof UsageLimitWarning);
                if (usageWarning && warnedAt < 0) {
                    warnedAt = use;
                    System.out.println("      Usage warning first shown at use " + use);
                }
            } catch (AnkaSecureSdkException ex) {
                // Any AnkaSecureSdkException counts as the refusal, and the break stops further
                // signing once refused.
                refusedAt = use;
                System.out.println(MessageFormat.format(
                        "[4.{0}] Refused           -> HTTP={1}, message={2}",
                        use, ex.getHttpStatus(), ex.getMessage()));
                break;
            }
        }

        /* 5 ── final metadata */
        System.out.println("[5] Final metadata:");
        printLimits(sdk.getKeyMetadata(kid));

        // Example: warnings from use 3 and a refusal at use 6 give warnedAt = 3 and refusedAt = 6,
        // which is SUCCESS. A refusal at use 5, or no refusal at all (refusedAt = -1), gives
        // FAILURE.
        System.out.println(warnedAt > 0 && refusedAt == MAX_LIMIT + 1
                ? "SUCCESS - warning at use " + warnedAt + ", refusal after " + MAX_LIMIT + " uses."
                : "FAILURE - limits not enforced as patched (warning=" + warnedAt + ", refusal=" + refusedAt + ").");
    }

    /**
     * Only the status goes through nullSafe; the other metadata values are concatenated as
     * returned.
     */
    private static void printLimits(KeyMetadata m) {
        System.out.println("    * Status        : " + ExampleUtil.nullSafe(m.getStatus()));
        System.out.println("    * Usage count   : " + m.getUsageCount());
        System.out.println("    * Soft limit    : " + m.getSoftUsageLimit());
        System.out.println("    * Max limit     : " + m.getMaxUsageLimit());
        System.out.println("    * Expires at    : " + m.getExpiresAt());
    }
}
