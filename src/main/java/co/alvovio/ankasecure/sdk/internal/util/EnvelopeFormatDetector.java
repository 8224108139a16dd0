/*
 * Reports whether a file begins with two hyphens, as a multipart body's opening "--BOUNDARY" line
 * does. Only those two bytes are read, and a file shorter than two bytes yields false.
 */
package co.alvovio.ankasecure.sdk.internal.util;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Objects;

public final class EnvelopeFormatDetector {

    private static final byte HYPHEN = '-';
    private static final int PROBE_BYTES = 2;

    private EnvelopeFormatDetector() {
    }

    public static boolean isStreamingArtifact(final Path file) throws IOException {
        Objects.requireNonNull(file, "file");
        try (InputStream in = Files.newInputStream(file)) {
            final byte[] probe = in.readNBytes(PROBE_BYTES);
            return probe.length == PROBE_BYTES
                    && probe[0] == HYPHEN
                    && probe[1] == HYPHEN;
        }
    }
}
