/*
 * Caches the maximum plaintext size reported by a caller-supplied LimitsFetcher for 60 seconds. A
 * lock-free volatile read serves fresh values, and expired ones are re-fetched under a lock with a
 * second check. A non-positive result or any exception falls back to 4,000,000 bytes, and that
 * default is cached like a real value. A failed fetch is therefore not retried until the TTL
 * lapses or invalidate or refresh clears the cache.
 */
package co.alvovio.ankasecure.sdk.internal.util;

import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CryptoLimitsDiscoveryClient {
    private static final Logger devLogger =
            LoggerFactory.getLogger("co.alvovio.cli.dev");

    public static final long DEFAULT_MAX_PLAINTEXT_BYTES = 4_000_000L;

    private static final long CACHE_TTL_MILLIS = 60_000L;

    private final LimitsFetcher fetcher;
    private final Object lock = new Object();

    /**
     * -1 marks an empty cache; only values above zero count as cached.
     */
    private volatile long cachedValue = -1L;
    private volatile long cachedAtMillis = 0L;

    public CryptoLimitsDiscoveryClient(final LimitsFetcher fetcher) {
        this.fetcher = Objects.requireNonNull(fetcher, "fetcher");
    }

    public long getMaxPlaintextBytes() {
        final long now = System.currentTimeMillis();
        final long cv = cachedValue;
        if (cv > 0 && (now - cachedAtMillis) < CACHE_TTL_MILLIS) {
            return cv;
        }
        synchronized (lock) {
            final long now2 = System.currentTimeMillis();
            // Re-checking after taking the lock stops threads that queued behind a fetch from
            // fetching again.
            if (cachedValue > 0 && (now2 - cachedAtMillis) < CACHE_TTL_MILLIS) {
                return cachedValue;
            }
            long resolved;
            try {
                final long fetched = fetcher.fetchMaxPlaintextBytes();
                resolved = fetched > 0 ? fetched : DEFAULT_MAX_PLAINTEXT_BYTES;
            } catch (final Exception e) {
                devLogger.debug(
                        "crypto payload-limit discovery unavailable; using default {} bytes",
                        DEFAULT_MAX_PLAINTEXT_BYTES);
                resolved = DEFAULT_MAX_PLAINTEXT_BYTES;
            }
            cachedValue = resolved;
            // The timestamp is taken after the fetch returns, so the 60-second window starts when
            // the value became available.
            cachedAtMillis = System.currentTimeMillis();
            return resolved;
        }
    }

    public void invalidate() {
        synchronized (lock) {
            cachedValue = -1L;
            cachedAtMillis = 0L;
        }
    }

    public long refresh() {
        invalidate();
        return getMaxPlaintextBytes();
    }

    @FunctionalInterface
    public interface LimitsFetcher {
        long fetchMaxPlaintextBytes() throws Exception;
    }
}
