package co.alvovio.ankasecure.sdk.internal.util;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Threshold-based streaming helper.
 * Chooses between streaming (stream) and non-streaming (string) operations
 * based on file size (5MB threshold).
 */
public final class StreamingThresholdHelper {

    /**
     * File size in bytes at or above which streaming is used.
     */
    public static final long STREAMING_THRESHOLD = 5 * 1024 * 1024L;

    /** Private constructor to prevent instantiation */
    private StreamingThresholdHelper() {
        throw new AssertionError("Utility class");
    }

    /**
     * Determines whether streaming should be used based on file size.
     * @param filePath Path to the file to check
     * @return true if streaming should be used, false for in-memory operations
     * @throws IOException if the file cannot be accessed
     */
    public static boolean shouldUseStreaming(Path filePath) throws IOException {
        // The threshold is inclusive, so a file of exactly 5,242,880 bytes is streamed. A missing
        // file throws IOException.
        return Files.size(filePath) >= STREAMING_THRESHOLD;
    }

    /**
     * Formats a file size in bytes to a human-readable string.
     * @param bytes the file size in bytes
     * @return a formatted string (e.g., "8.5 MB", "1.2 KB")
     */
    public static String formatFileSize(long bytes) {
        // Each unit uses its own threshold. For example, 1536 gives "1.5 KB" and 8,912,896 gives
        // "8.5 MB". String.format uses the default locale, so the decimal separator can be a
        // comma.
        if (bytes < 1024) {
            return bytes + " bytes";
        } else if (bytes < 1024 * 1024) {
            return String.format("%.1f KB", bytes / 1024.0);
        } else if (bytes < 1024 * 1024 * 1024) {
            return String.format("%.1f MB", bytes / (1024.0 * 1024.0));
        } else {
            return String.format("%.2f GB", bytes / (1024.0 * 1024.0 * 1024.0));
        }
    }
}
