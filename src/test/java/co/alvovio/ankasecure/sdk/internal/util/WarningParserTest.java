/*
 * Checks how WarningParser turns free-text server warnings into KeyExpirationWarning,
 * UsageLimitWarning or GenericWarning, based on the count each one carries.
 */
package co.alvovio.ankasecure.sdk.internal.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import co.alvovio.ankasecure.sdk.model.warning.GenericWarning;
import co.alvovio.ankasecure.sdk.model.warning.KeyExpirationWarning;
import co.alvovio.ankasecure.sdk.model.warning.UsageLimitWarning;

import org.junit.jupiter.api.Test;

class WarningParserTest {

    @Test
    void parsesServerWarningStringsIntoTypedWarnings() {
        assertEquals(new KeyExpirationWarning(20),
                WarningParser.parse("Key is approaching expiration (20 days remaining)"));
        assertEquals(new UsageLimitWarning(50),
                WarningParser.parse("Usage limit reached (50 invocations remaining)"));
        assertEquals(new GenericWarning("Algorithm is deprecated"),
                WarningParser.parse("Algorithm is deprecated"));
    }

    @Test
    void expirationWinsOverUsageAndBlankGivesEmptyGenericWarning() {
        // Text with both a day count and an operations count gives only the expiration warning,
        // carrying 3.
        assertEquals(new KeyExpirationWarning(3),
                WarningParser.parse("3 days left, 10 operations remaining"));
        // Null and whitespace-only input both give a GenericWarning with empty text, not null.
        assertEquals(new GenericWarning(""), WarningParser.parse(null));
        assertEquals(new GenericWarning(""), WarningParser.parse("  "));
    }
}
