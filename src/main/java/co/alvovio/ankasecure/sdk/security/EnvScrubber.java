package co.alvovio.ankasecure.sdk.security;

import java.lang.reflect.Field;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Best-effort, reflective removal of an environment variable from the JVM's
 * environment map.
 *
 * <p>{@code System.getenv()} returns an unmodifiable wrapper around the JVM's
 * backing map. The backing map lives as the static field {@code theEnvironment}
 * inside {@code java.lang.ProcessEnvironment}. This helper reaches it via
 * {@link Field#setAccessible(boolean) Field#setAccessible(true)}.</p>
 *
 * <p><b>JPMS impact:</b> on JDK 17+ the reflective access may be denied unless
 * the JVM is started with {@code --add-opens=java.base/java.lang=ALL-UNNAMED}.
 * Without that flag, {@code setAccessible(true)} throws
 * {@link java.lang.reflect.InaccessibleObjectException}, which
 * {@link #tryUnset(String)} catches and logs at WARN.</p>
 */
public final class EnvScrubber {

    private static final Logger log = LoggerFactory.getLogger(EnvScrubber.class);

    private EnvScrubber() {
        // utility class
    }

    /**
     * Remove {@code name} from the JVM's environment map, best-effort.
     * Never throws; on failure it logs a {@code WARN} and returns
     * {@code false}.
     *
     * @param name environment variable name to remove; the entry is also
     *             cleared from the case-insensitive map when that map exists
     * @return {@code true} iff the reflective access succeeded;
     *         {@code false} if {@code name} is null or reflective access failed
     */
    public static boolean tryUnset(final String name) {
        if (name == null) {
            return false;
        }
        try {
            // The class is JDK-internal. If it does not exist, ClassNotFoundException reaches the
            // outer catch and the method returns false.
            final Class<?> peClass = Class.forName("java.lang.ProcessEnvironment");

            // Remove from the main backing map.
            final Field theEnv = peClass.getDeclaredField("theEnvironment");
            // InaccessibleObjectException is a RuntimeException, so the outer catch (Exception)
            // still handles it.
            theEnv.setAccessible(true);  // NOSONAR — documented JPMS fallback
            // On Linux/macOS the map is keyed by the JDK's own Variable objects, on Windows by String:
            // remove the key that reads as name.
            final Map<?, ?> env = (Map<?, ?>) theEnv.get(null);
            // A null map is skipped, and the call can still return true.
            if (env != null) {
                env.keySet().removeIf(key -> name.equals(String.valueOf(key)));
            }

            // Also clear the case-insensitive backing map, if present.
            try {
                final Field theCaseInsensitive =
                        peClass.getDeclaredField("theCaseInsensitiveEnvironment");
                theCaseInsensitive.setAccessible(true);  // NOSONAR
                @SuppressWarnings("unchecked")
                final Map<String, String> ciEnv =
                        (Map<String, String>) theCaseInsensitive.get(null);
                if (ciEnv != null) {
                    ciEnv.remove(name);
                }
            } catch (NoSuchFieldException ignored) {
                // The field does not exist on every platform.
            }
            // true means the reflective access worked, not that the variable existed. Removing an
            // absent name also returns true.
            return true;
        } catch (Exception ex) {
            log.warn("EnvScrubber.tryUnset failed for variable '{}': {} ({}). "
                + "Reflective access to java.lang.ProcessEnvironment was denied. "
                + "On JDK 17+ this requires the JVM flag "
                + "--add-opens=java.base/java.lang=ALL-UNNAMED. The variable "
                + "remains in the JVM's environment map.",
                name, ex.getMessage(), ex.getClass().getSimpleName());
            return false;
        }
    }
}
