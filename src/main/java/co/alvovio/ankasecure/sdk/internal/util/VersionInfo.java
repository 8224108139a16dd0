package co.alvovio.ankasecure.sdk.internal.util;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

/**
 * Retrieves version and build information from the JAR manifest.
 * <p>
 * The build timestamp is read from META-INF/MANIFEST.MF as "Build-Timestamp".
 */
public final class VersionInfo {

    /**
     * Returned when the package has no Implementation-Version, for example when running from
     * unpacked classes.
     */
    private static final String FALLBACK_VERSION = "3.0.0";
    private static final String FALLBACK_BUILD_TIME = "unknown";

    private VersionInfo() {
        // Utility class
    }

    /**
     * Returns the AnkaSecure SDK version from the package implementation version.
     * <p>
     * Falls back to a hardcoded version if manifest information is unavailable.
     *
     * @return the version string (e.g. "3.0.0")
     */
    public static String getVersion() {
        Package pkg = VersionInfo.class.getPackage();
        // getPackage() can return null, and the implementation version can be absent.
        String version = (pkg != null) ? pkg.getImplementationVersion() : null;
        return (version != null) ? version : FALLBACK_VERSION;
    }

    /**
     * Returns the build timestamp from the JAR manifest.
     *
     * @return the build timestamp string, or "unknown" if not available
     */
    public static String getBuildTimestamp() {
        try {
            // The manifest is taken from the same JAR as this class, not the first one on the
            // class path; unpacked classes have none and fall back below.
            String classUrl = String.valueOf(VersionInfo.class.getResource("VersionInfo.class"));
            String classPath = VersionInfo.class.getName().replace('.', '/') + ".class";
            URL manifestUrl = new URL(classUrl.substring(0, classUrl.length() - classPath.length()) + "META-INF/MANIFEST.MF");
            try (InputStream is = manifestUrl.openStream()) {
                if (is != null) {
                    Manifest manifest = new Manifest(is);
                    Attributes attrs = manifest.getMainAttributes();
                    String timestamp = attrs.getValue("Build-Timestamp");
                    // An empty attribute counts as absent.
                    if (timestamp != null && !timestamp.isEmpty()) {
                        return timestamp;
                    }
                }
            }
        } catch (IOException e) {
            // Fall through to default
        }
        return FALLBACK_BUILD_TIME;
    }

    /**
     * Returns a formatted version string including build time.
     * <p>
     * Format: "AnkaSecure SDK v&lt;version&gt; (build: &lt;timestamp&gt;)", or without the build part
     * if the timestamp is unknown.
     * <p>
     * Example usage:
     * System.out.println(VersionInfo.getFullVersionInfo());
     *
     * @return formatted version string with build information
     */
    public static String getFullVersionInfo() {
        String buildTime = getBuildTimestamp();
        // A manifest value of exactly "unknown" also drops the build part.
        if (FALLBACK_BUILD_TIME.equals(buildTime)) {
            return String.format("AnkaSecure SDK v%s", getVersion());
        } else {
            return String.format("AnkaSecure SDK v%s (build: %s)", getVersion(), buildTime);
        }
    }
}
