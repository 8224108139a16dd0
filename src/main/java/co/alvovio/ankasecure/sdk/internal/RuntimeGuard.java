package co.alvovio.ankasecure.sdk.internal;

/**
 * One-time precondition check run when the SDK entry point is first loaded.
 */
public final class RuntimeGuard {

    /**
     * Lowest Java feature release the SDK supports.
     */
    private static final int MIN_JAVA_FEATURE = 17;

    private RuntimeGuard() {
    }

    /**
     * Fails with IllegalStateException when the running JVM is older than Java 17. Has no other
     * effect.
     */
    public static void ensure() {
        final int feature = Runtime.version().feature();
        if (feature < MIN_JAVA_FEATURE) {
            throw new IllegalStateException(
                    "Java " + MIN_JAVA_FEATURE + " or later is required; running on Java " + feature);
        }
    }
}
