/*
 * Passes HeaderMetaParser response headers whose Crypto-Policy-Info value is unpadded base64url
 * JSON built by policy. It checks the SingleKeyMeta or DualKeyMeta that comes back: key names,
 * algorithm, migration flag, and warnings derived from the warning counters.
 */
package co.alvovio.ankasecure.sdk.meta;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import co.alvovio.ankasecure.openapi.client.DualKeyMeta;
import co.alvovio.ankasecure.openapi.client.SingleKeyMeta;
import co.alvovio.ankasecure.sdk.model.warning.KeyExpirationWarning;
import co.alvovio.ankasecure.sdk.model.warning.UsageLimitWarning;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;

import okhttp3.Headers;
import org.junit.jupiter.api.Test;

class HeaderMetaParserTest {

    private static Headers policy(String json) {
        return Headers.of("Crypto-Policy-Info", Base64.getUrlEncoder().withoutPadding()
                .encodeToString(json.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    void singleMetaCarriesKeysAndTypedWarnings() {
        SingleKeyMeta m = HeaderMetaParser.toSingleMeta(policy(
                "{\"current_key_requested\":\"k1\",\"current_key_used\":\"k1-used\","
                        + "\"current_key_algorithm\":\"ML-KEM-768\","
                        + "\"current_key_exp_warn_days\":20,\"current_key_usage_warn\":50}"));

        assertEquals("k1", m.keyRequested());
        assertEquals("k1-used", m.keyUsed());
        assertEquals("ML-KEM-768", m.algorithmUsed());
        // The list is compared as a whole, so order matters: the expiration warning from
        // current_key_exp_warn_days comes first, then the usage warning from
        // current_key_usage_warn.
        assertEquals(List.of(new KeyExpirationWarning(20), new UsageLimitWarning(50)), m.warnings());
    }

    @Test
    void noWarningCountersGiveNullWarnings() {
        SingleKeyMeta m = HeaderMetaParser.toSingleMeta(policy(
                "{\"current_key_requested\":\"k1\",\"current_key_exp_warn_days\":0}"));

        assertEquals("k1", m.keyRequested());
        assertNull(m.warnings());
    }

    @Test
    void dualMetaKeepsOldAndNewKeyWarningsApart() {
        // current_key_* fields fill oldKey and new_key_* fields fill newKey, and each side's
        // counters produce warnings only on that side.
        DualKeyMeta m = HeaderMetaParser.toDualMeta(policy(
                "{\"current_key_requested\":\"old\",\"current_key_used\":\"old\","
                        + "\"current_key_algorithm\":\"RSA-2048\",\"current_key_exp_warn_days\":5,"
                        + "\"new_key_requested\":\"new\",\"new_key_used\":\"new\","
                        + "\"new_key_algorithm\":\"ML-KEM-1024\",\"new_key_usage_warn\":7,"
                        + "\"migration_mode\":true}"));

        assertEquals("old", m.oldKey().keyUsed());
        assertEquals("RSA-2048", m.oldKey().algorithmUsed());
        assertEquals(List.of(new KeyExpirationWarning(5)), m.oldKey().warnings());
        assertEquals("new", m.newKey().keyUsed());
        assertEquals("ML-KEM-1024", m.newKey().algorithmUsed());
        assertEquals(List.of(new UsageLimitWarning(7)), m.newKey().warnings());
        assertTrue(m.migrationMode());
    }

    @Test
    void unreadableOrMissingHeaderGivesEmptyMeta() {
        // No header at all; JSON with one unknown field, which rejects the whole value even though
        // current_key_used is set; text containing + and /, which base64url does not allow; and
        // decoded text that is not JSON.
        List<Headers> bad = List.of(
                Headers.of(),
                policy("{\"current_key_used\":\"k1\",\"unknown_key\":1}"),
                Headers.of("Crypto-Policy-Info", "a+b/"),
                policy("not json"));

        for (Headers h : bad) {
            SingleKeyMeta m = HeaderMetaParser.toSingleMeta(h);
            // Failure gives an empty string for keyUsed, not null.
            assertEquals("", m.keyUsed());
            assertNull(m.warnings());
        }
    }
}
