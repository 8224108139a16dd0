package co.alvovio.ankasecure.sdk;

import java.io.IOException;
import java.util.Arrays;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import okhttp3.ConnectionPool;
import okhttp3.Dispatcher;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * OkHttp client wrapper with connection pooling, HTTP/2, and optional rate limiting.
 * <p>
 * The wrapped OkHttpClient is:
 * - Configured for high concurrency and connection reuse
 * - Optionally rate-limited
 * </p>
 * <p>
 * Thread-safe: the client is not modified after initialization.
 * </p>
 */
public final class SharedHttpClient {
    /**
     * This uses the same logger category as AuthenticatedSdk's developer logger, so both classes
     * log under one name.
     */
    private static final Logger devLogger = LoggerFactory.getLogger("co.alvovio.cli.dev");

    private final OkHttpClient httpClient;
    /**
     * Never null: a no-op limiter is used when limiting is off. The interceptor is attached only
     * when the rate is positive.
     */
    private final RateLimiter rateLimiter;

    /**
     * Rate limiter used by the interceptor.
     */
    private interface RateLimiter {
        void acquire() throws InterruptedException;
    }

    /**
     * Creates a new shared HTTP client with optimized configuration.
     *
     * @param props configuration properties containing optional settings:
     *              - okhttp.pool.maxIdleConnections (default: 1000)
     *              - okhttp.pool.keepAliveDurationMinutes (default: 5)
     *              - okhttp.dispatcher.maxRequests (default: 10000)
     *              - okhttp.dispatcher.maxRequestsPerHost (default: 5000)
     *              - okhttp.http2.enabled (default: true)
     *              - okhttp.rateLimitPerSecond (default: 0 - unlimited, 0 = no rate limiting)
     *              - okhttp.rateLimitBurstCapacity (default: 100)
     *              - openapi.connectTimeoutMs (default: 10000)
     *              - openapi.readTimeoutMs (default: 30000)
     *              - openapi.writeTimeoutMs (default: 30000)
     */
    public SharedHttpClient(Properties props) {
        // The rate limiter must exist before the client's interceptor is built
        this.rateLimiter = createRateLimiter(props);
        this.httpClient = createOptimizedClient(props);

        // The values are parsed again here only for logging. They use the same keys and defaults,
        // so they match what was configured.
        devLogger.debug("SharedHttpClient initialized with HTTP/2={}, pool={} idle connections, dispatcher={} max requests",
                isHttp2Enabled(props),
                parseIntOrDefault(props, "okhttp.pool.maxIdleConnections", 1000),
                parseIntOrDefault(props, "okhttp.dispatcher.maxRequests", 10000));
    }

    /**
     * Returns the shared OkHttpClient instance.
     *
     * @return the shared OkHttpClient instance
     */
    public OkHttpClient getClient() {
        return httpClient;
    }

    /**
     * Creates an optimized OkHttpClient with connection pooling, HTTP/2, and dispatcher settings.
     *
     * @param props configuration properties
     * @return configured OkHttpClient
     */
    private OkHttpClient createOptimizedClient(Properties props) {
        // Connection pool configuration
        int maxIdle = parseIntOrDefault(props, "okhttp.pool.maxIdleConnections", 1000);
        int keepAliveMinutes = parseIntOrDefault(props, "okhttp.pool.keepAliveDurationMinutes", 5);
        // maxIdle caps idle connections, not the total number open. Idle connections are evicted
        // after keepAliveMinutes.
        ConnectionPool pool = new ConnectionPool(maxIdle, keepAliveMinutes, TimeUnit.MINUTES);

        // Dispatcher configuration (for async calls, less relevant for sync)
        Dispatcher dispatcher = new Dispatcher();
        dispatcher.setMaxRequests(parseIntOrDefault(props, "okhttp.dispatcher.maxRequests", 10000));
        dispatcher.setMaxRequestsPerHost(parseIntOrDefault(props, "okhttp.dispatcher.maxRequestsPerHost", 5000));

        // HTTP/2 configuration
        boolean http2Enabled = parseBooleanOrDefault(props, "okhttp.http2.enabled", true);

        // Build client with all optimizations
        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .connectionPool(pool)
                .dispatcher(dispatcher)
                .connectTimeout(parseIntOrDefault(props, "openapi.connectTimeoutMs", 10000), TimeUnit.MILLISECONDS)
                .readTimeout(parseIntOrDefault(props, "openapi.readTimeoutMs", 30000), TimeUnit.MILLISECONDS)
                .writeTimeout(parseIntOrDefault(props, "openapi.writeTimeoutMs", 30000), TimeUnit.MILLISECONDS);

        // HTTP/2 protocol preference
        if (http2Enabled) {
            // OkHttp requires HTTP_1_1 in the list whenever HTTP_2 is offered. HTTP/2 is
            // negotiated over TLS, so plain-http connections stay on HTTP/1.1.
            builder.protocols(Arrays.asList(Protocol.HTTP_2, Protocol.HTTP_1_1));
        } else {
            builder.protocols(Arrays.asList(Protocol.HTTP_1_1));
        }

        // Add rate limiting interceptor if configured
        double rateLimit = parseDoubleOrDefault(props, "okhttp.rateLimitPerSecond", 0.0);
        // This check must match the one in createRateLimiter (same key, same default, > 0), so the
        // interceptor is attached exactly when the limiter is a token bucket. A negative or
        // unparseable rate disables limiting.
        if (rateLimit > 0) {
            // An application interceptor runs once per call, so OkHttp's internal retries and
            // redirects do not take extra permits.
            builder.addInterceptor(new RateLimitingInterceptor(rateLimiter));
            devLogger.debug("Rate limiting enabled: {} requests/second", rateLimit);
        }

        return builder.build();
    }

    /**
     * Creates a rate limiter based on configuration.
     *
     * @param props configuration properties
     * @return rate limiter (no-op if rate limiting disabled)
     */
    private RateLimiter createRateLimiter(Properties props) {
        double rateLimit = parseDoubleOrDefault(props, "okhttp.rateLimitPerSecond", 0.0);
        int burstCapacity = parseIntOrDefault(props, "okhttp.rateLimitBurstCapacity", 100);

        if (rateLimit > 0) {
            return new TokenBucketRateLimiter(rateLimit, burstCapacity);
        } else {
            return new NoOpRateLimiter();
        }
    }

    /**
     * Checks if HTTP/2 is enabled.
     */
    private boolean isHttp2Enabled(Properties props) {
        return parseBooleanOrDefault(props, "okhttp.http2.enabled", true);
    }

    /**
     * Parses an integer property with default fallback.
     */
    private int parseIntOrDefault(Properties props, String key, int defaultValue) {
        String value = props.getProperty(key);
        // Missing or blank values fall back silently, and only malformed ones are logged. Values
        // are trimmed, so " 42 " reads as 42, while "4.5" falls back with a warning.
        if (value == null || value.trim().isEmpty()) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            devLogger.warn("Invalid integer value for '{}': '{}', using default: {}", key, value, defaultValue);
            return defaultValue;
        }
    }

    /**
     * Parses a double property with default fallback.
     */
    private double parseDoubleOrDefault(Properties props, String key, double defaultValue) {
        String value = props.getProperty(key);
        if (value == null || value.trim().isEmpty()) {
            return defaultValue;
        }
        try {
            // Fractional rates are accepted: 0.5 means one request every two seconds.
            return Double.parseDouble(value.trim());
        } catch (NumberFormatException e) {
            devLogger.warn("Invalid double value for '{}': '{}', using default: {}", key, value, defaultValue);
            return defaultValue;
        }
    }

    /**
     * Parses a boolean property with default fallback.
     */
    private boolean parseBooleanOrDefault(Properties props, String key, boolean defaultValue) {
        String value = props.getProperty(key);
        if (value == null || value.trim().isEmpty()) {
            return defaultValue;
        }
        // Anything other than "true", in any case, parses as false without a warning, so "yes" or
        // "1" disables HTTP/2.
        return Boolean.parseBoolean(value.trim());
    }

    /**
     * Token bucket rate limiter implementation.
     * Thread-safe: Uses synchronized methods to protect internal state.
     */
    private static class TokenBucketRateLimiter implements RateLimiter {
        private final double permitsPerSecond;
        private final int maxBurst;
        private double availablePermits;
        private long lastRefillTime;

        TokenBucketRateLimiter(double permitsPerSecond, int maxBurst) {
            this.permitsPerSecond = permitsPerSecond;
            this.maxBurst = maxBurst;
            // The bucket starts full, so the first maxBurst requests pass without waiting.
            this.availablePermits = maxBurst;
            this.lastRefillTime = System.nanoTime();
        }

        @Override
        public synchronized void acquire() throws InterruptedException {
            refill();
            while (availablePermits < 1.0) {
                // Worked example: at 10 permits/s with 0.25 available, the wait is 0.75 / 10 s =
                // 75,000,000 ns, slept as 75 ms plus 0 ns.
                long waitTimeNanos = (long) ((1.0 - availablePermits) / permitsPerSecond * 1_000_000_000.0);
                // The remainder keeps the nanos argument within 0..999999, as Thread.sleep
                // requires. Because acquire is synchronized, other callers wait on the monitor for
                // the whole sleep and are served one at a time.
                Thread.sleep(waitTimeNanos / 1_000_000, (int) (waitTimeNanos % 1_000_000));
                // The loop re-checks after refilling, because sleep can return before the full
                // permit has accumulated.
                refill();
            }
            availablePermits -= 1.0;
        }

        private void refill() {
            long now = System.nanoTime();
            long elapsed = now - lastRefillTime;
            // Elapsed time comes from nanoTime, which is monotonic, so wall-clock changes neither
            // add nor remove permits.
            double permitsToAdd = (elapsed / 1_000_000_000.0) * permitsPerSecond;
            if (permitsToAdd > 0) {
                // Permits above maxBurst are discarded, so even after a long idle period at most
                // maxBurst requests can go back to back.
                availablePermits = Math.min(maxBurst, availablePermits + permitsToAdd);
                lastRefillTime = now;
            }
        }
    }

    /**
     * No-op rate limiter (used when rate limiting is disabled).
     */
    private static class NoOpRateLimiter implements RateLimiter {
        @Override
        public void acquire() {
            // No-op: no rate limiting
        }
    }

    /**
     * OkHttp interceptor for rate limiting.
     */
    private static class RateLimitingInterceptor implements Interceptor {
        private final RateLimiter rateLimiter;

        RateLimitingInterceptor(RateLimiter rateLimiter) {
            this.rateLimiter = rateLimiter;
        }

        @Override
        public Response intercept(Chain chain) throws IOException {
            try {
                rateLimiter.acquire();
            } catch (InterruptedException e) {
                // This restores the interrupt flag, because intercept may throw only IOException.
                // The request is never sent.
                Thread.currentThread().interrupt();
                throw new IOException("Rate limiting interrupted", e);
            }
            return chain.proceed(chain.request());
        }
    }
}
