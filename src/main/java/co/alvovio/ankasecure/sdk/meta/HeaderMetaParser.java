/*
 * Builds SingleKeyMeta and DualKeyMeta from the Crypto-Policy-Info response header. Both public
 * methods first call the private decode helper. If the header is absent, blank or cannot be
 * decoded, that helper returns one shared default policy, so bad metadata never raises an
 * exception here. For each key, the expiry-day and usage numbers go to WarningParser, and any
 * warnings it returns are collected in a read-only list. The dual form does this twice, once for
 * the current key and once for the successor, and adds the migration flag.
 */
package co.alvovio.ankasecure.sdk.meta;

import co.alvovio.ankasecure.openapi.client.DualKeyMeta;
import co.alvovio.ankasecure.openapi.client.SingleKeyMeta;
import co.alvovio.ankasecure.sdk.internal.util.WarningParser;
import co.alvovio.ankasecure.sdk.model.CryptoPolicyInfo;
import co.alvovio.ankasecure.sdk.model.warning.CryptoWarning;
import co.alvovio.ankasecure.sdk.model.warning.KeyExpirationWarning;
import co.alvovio.ankasecure.sdk.model.warning.UsageLimitWarning;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import okhttp3.Headers;

public final class HeaderMetaParser {

    /**
     * The shared fallback holds empty strings, zero numbers and migration mode false, which are
     * the Builder defaults.
     */
    private static final CryptoPolicyInfo EMPTY_POLICY =
            new CryptoPolicyInfo.Builder().build();

    private HeaderMetaParser() { }

    /**
     * Parses headers expecting a single active key.
     */
    public static SingleKeyMeta toSingleMeta(final Headers headers) {

        final CryptoPolicyInfo p = decode(headers);

        // The capacity of 2 matches the two possible warnings per key: one for expiry and one for
        // usage.
        final List<CryptoWarning> warnings = new ArrayList<>(2);

        // A null result means no warning applies, so it is skipped.
        final KeyExpirationWarning expWarn =
                WarningParser.fromDays(p.currentKeyExpWarnDays());
        if (expWarn != null) {
            warnings.add(expWarn);
        }

        final UsageLimitWarning usageWarn =
                WarningParser.fromUsage(p.currentKeyUsageWarn());
        if (usageWarn != null) {
            warnings.add(usageWarn);
        }

        // When no warning applies, null is passed instead of an empty list, so consumers must
        // check for null rather than for emptiness.
        return new SingleKeyMeta(
                p.currentKeyRequested(),
                p.currentKeyUsed(),
                p.currentKeyAlgorithm(),
                warnings.isEmpty() ? null : Collections.unmodifiableList(warnings)
        );
    }

    /**
     * Parses headers for dual-key operations (current and successor key).
     */
    public static DualKeyMeta toDualMeta(final Headers headers) {

        // The policy is decoded once and shared by both key views, so the current and successor
        // data always come from the same header.
        final CryptoPolicyInfo p = decode(headers);

        // Current key
        final List<CryptoWarning> currentWarnings = new ArrayList<>(2);

        final KeyExpirationWarning currentExpWarn =
                WarningParser.fromDays(p.currentKeyExpWarnDays());
        if (currentExpWarn != null) {
            currentWarnings.add(currentExpWarn);
        }

        final UsageLimitWarning currentUsageWarn =
                WarningParser.fromUsage(p.currentKeyUsageWarn());
        if (currentUsageWarn != null) {
            currentWarnings.add(currentUsageWarn);
        }

        // Built exactly as in toSingleMeta, so the current key looks the same in both forms.
        final SingleKeyMeta current = new SingleKeyMeta(
                p.currentKeyRequested(),
                p.currentKeyUsed(),
                p.currentKeyAlgorithm(),
                currentWarnings.isEmpty() ? null : Collections.unmodifiableList(currentWarnings)
        );

        // Successor key
        final List<CryptoWarning> newWarnings = new ArrayList<>(2);

        // The successor key uses the new_key fields; on the fallback policy these are all empty or
        // zero.
        final KeyExpirationWarning newExpWarn =
                WarningParser.fromDays(p.newKeyExpWarnDays());
        if (newExpWarn != null) {
            newWarnings.add(newExpWarn);
        }

        final UsageLimitWarning newUsageWarn =
                WarningParser.fromUsage(p.newKeyUsageWarn());
        if (newUsageWarn != null) {
            newWarnings.add(newUsageWarn);
        }

        final SingleKeyMeta successor = new SingleKeyMeta(
                p.newKeyRequested(),
                p.newKeyUsed(),
                p.newKeyAlgorithm(),
                newWarnings.isEmpty() ? null : Collections.unmodifiableList(newWarnings)
        );

        // The migration flag is false whenever the header was missing or could not be decoded.
        return new DualKeyMeta(
                current,
                successor,
                p.migrationMode()
        );
    }

    private static CryptoPolicyInfo decode(final Headers h) {

        // OkHttp matches header names without regard to case and returns the last value if the
        // header repeats.
        final String raw = h.get("Crypto-Policy-Info");
        if (raw == null || raw.isBlank()) {
            return EMPTY_POLICY;
        }

        // A decoding error or bad Base64 is swallowed, so a malformed header gives the same result
        // as an absent one.
        try {
            return CryptoPolicyInfoDecoder.decode(raw);
        } catch (IOException | IllegalArgumentException ex) {
            // Malformed metadata falls back to the empty policy
            return EMPTY_POLICY;
        }
    }
}
