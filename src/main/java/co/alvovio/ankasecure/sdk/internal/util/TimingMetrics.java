package co.alvovio.ankasecure.sdk.internal.util;

import java.nio.file.Path;

import org.slf4j.Logger;

/**
 * Performance timing utility.
 * <p>
 * Captures timing metrics and logs them at INFO level
 * for visibility without requiring DEBUG logging.
 * </p>
 * <p>
 * Typical usage:
 * </p>
 * <pre>
 * var timer = TimingMetrics.start("decryptFile", log, enableTiming);
 *
 * // ... processing ...
 *
 * if (timer != null) {
 *     timer.stopWithThroughput(inputPath);
 * }
 * </pre>
 */
public final class TimingMetrics {

    private TimingMetrics() {
        /* not instantiable */
    }

    /**
     * Timer instance that tracks and logs timing for an operation.
     */
    public static final class Timer {
        private final long startNanos;
        private final String operationName;
        private final Logger logger;

        /**
         * Constructor for internal use only.
         * Package-private to allow TimingMetrics.start() to create instances.
         */
        Timer(String operationName, Logger logger) {
            // nanoTime measures elapsed time only and has no relation to wall-clock time.
            this.startNanos = System.nanoTime();
            this.operationName = operationName;
            this.logger = logger;
        }

        /**
         * Stops the timer and logs basic timing information at INFO level.
         */
        public void stop() {
            long durationNanos = System.nanoTime() - startNanos;
            double seconds = durationNanos / 1_000_000_000.0;
            // The fraction is truncated to hundredths, not rounded. For example, 2.349 s logs as
            // "2.34".
            logger.info("Operation '{}' completed in {}.{} seconds", 
                        operationName, 
                        (long) seconds, 
                        String.format("%02d", (int) ((seconds % 1.0) * 100)));
        }

        /**
         * Stops the timer and logs timing information including throughput (MB/s).
         *
         * @param file The file being processed (used to calculate throughput)
         */
        public void stopWithThroughput(Path file) {
            long durationNanos = System.nanoTime() - startNanos;
            double seconds = durationNanos / 1_000_000_000.0;

            // The size is read when the timer stops. A null or missing file falls back to a log
            // line without throughput.
            if (file != null && file.toFile().exists()) {
                long fileSize = file.toFile().length();
                // For example, 104,857,600 bytes in 4 s gives 25.00 MB/s.
                double mbPerSec = (fileSize / 1024.0 / 1024.0) / seconds;
                logger.info("Operation '{}' completed in {}.{} seconds (throughput: {} MB/s)",
                            operationName,
                            (long) seconds,
                            String.format("%02d", (int) ((seconds % 1.0) * 100)),
                            String.format("%.2f", mbPerSec));
            } else {
                // Nothing marks the timer as stopped, so each call logs again using the original
                // start time.
                stop();
            }
        }
    }

    /**
     * Starts a timer for the given operation.
     * <p>
     * Returns a Timer instance if enabled, null otherwise.
     * When disabled, the timer overhead is negligible as the null check avoids
     * multiple logging calls entirely.
     * </p>
     *
     * @param operationName Name of the operation being timed
     * @param logger Logger to use for timing output
     * @param enabled Whether timing is enabled
     * @return Timer instance or null if not enabled
     */
    public static Timer start(String operationName, Logger logger, boolean enabled) {
        // A disabled timer is null, so every caller has to check for null before stopping it.
        return enabled ? new Timer(operationName, logger) : null;
    }
}
