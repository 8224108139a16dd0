/*
 * Checks that EnvScrubber.tryUnset returns true and that System.getenv then returns null for that
 * variable in the same JVM.
 */
package co.alvovio.ankasecure.sdk.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** Needs the surefire configuration in pom.xml: the --add-opens flag and ENV_SCRUBBER_TEST_SECRET set. */
class EnvScrubberTest {

    @Test
    void removesTheVariableFromTheJvmEnvironment() {
        // Fails first if the build did not set the variable to abc.
        assertEquals("abc", System.getenv("ENV_SCRUBBER_TEST_SECRET"));
        assertTrue(EnvScrubber.tryUnset("ENV_SCRUBBER_TEST_SECRET"));
        assertNull(System.getenv("ENV_SCRUBBER_TEST_SECRET"));
    }
}
