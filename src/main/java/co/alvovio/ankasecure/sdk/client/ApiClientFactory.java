package co.alvovio.ankasecure.sdk.client;

import co.alvovio.secure.client.invoker.ApiClient;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import okhttp3.ConnectionPool;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;

/**
 * Factory for creating configured {@link ApiClient} instances.
 *
 * <p>This factory provides pre-configured HTTP clients for different use cases:
 * <ul>
 *   <li><b>Standard</b>: Default configuration for regular API calls</li>
 *   <li><b>Streaming</b>: Large file uploads/downloads with HTTP/2 and extended timeouts</li>
 *   <li><b>High Throughput</b>: Many concurrent small requests</li>
 * </ul>
 *
 * <p><b>Factory Methods:</b></p>
 * <ul>
 *   <li>{@link #createStandardClient()} - Default client for normal operations</li>
 *   <li>{@link #createStreamingClient()} - Configured for file streaming</li>
 *   <li>{@link #createClient(ClientMode)} - Create client with specific mode</li>
 *   <li>{@link #configureForStreaming(ApiClient)} - Apply streaming settings to existing client</li>
 * </ul>
 *
 * @see ApiClient
 */
public class ApiClientFactory {

    /**
     * Client configuration modes.
     */
    public enum ClientMode {
        /** Standard client with default settings. */
        STANDARD,

        /** Streaming large files (extended timeouts, HTTP/2). */
        STREAMING,

        /** High throughput with many concurrent requests (connection pooling). */
        HIGH_THROUGHPUT
    }

    /**
     * Private constructor to prevent instantiation.
     */
    private ApiClientFactory() {
        // Utility class - no instances
    }

    /**
     * Creates a standard {@link ApiClient} with default settings.
     *
     * @return ApiClient with default settings
     */
    public static ApiClient createStandardClient() {
        // Each call builds a new ApiClient; this factory keeps no shared instance, so settings
        // changed on one client never reach another.
        return new ApiClient();
    }

    /**
     * Creates an {@link ApiClient} configured for streaming large files.
     *
     * <p><b>Streaming Configuration:</b></p>
     * <ul>
     *   <li>Connect timeout: 30 seconds</li>
     *   <li>Read timeout: 5 minutes</li>
     *   <li>Write timeout: 5 minutes</li>
     *   <li>Protocol: HTTP/2 with HTTP/1.1 fallback</li>
     *   <li>Connection pool: 10 idle connections, 5-minute keep-alive</li>
     *   <li>Retry on connection failure: disabled (streamed body can't be replayed)</li>
     * </ul>
     *
     * @return configured ApiClient for streaming
     */
    public static ApiClient createStreamingClient() {
        // Starts from a standard client and then reconfigures it, so the streaming client keeps
        // every default that configureForStreaming does not override.
        ApiClient client = new ApiClient();
        configureForStreaming(client);
        return client;
    }

    /**
     * Creates an {@link ApiClient} with a specific configuration mode.
     *
     * <p><b>Available Modes:</b></p>
     * <ul>
     *   <li>{@link ClientMode#STANDARD} - Default settings for normal operations</li>
     *   <li>{@link ClientMode#STREAMING} - Large file operations</li>
     *   <li>{@link ClientMode#HIGH_THROUGHPUT} - Many concurrent requests</li>
     * </ul>
     *
     * @param mode the configuration mode
     * @return configured ApiClient
     */
    public static ApiClient createClient(ClientMode mode) {
        // The client is created before the mode is checked, so every mode starts from the same
        // defaults as createStandardClient.
        ApiClient client = new ApiClient();

        // A null mode throws NullPointerException here, because a switch on a null enum reference
        // fails before any case is tested. STANDARD leaves the new client unchanged.
        switch (mode) {
            case STREAMING:
                configureForStreaming(client);
                break;
            case HIGH_THROUGHPUT:
                configureForHighThroughput(client);
                break;
            case STANDARD:
            default:
                // Default configuration already applied
                break;
        }

        return client;
    }

    /**
     * Applies streaming settings to an existing {@link ApiClient}.
     *
     * <p>This method modifies the client's HTTP configuration for streaming:</p>
     * <ul>
     *   <li>Extends timeouts for large file transfers</li>
     *   <li>Enables HTTP/2 for multiplexing</li>
     *   <li>Sets a connection pool of 10 idle connections</li>
     *   <li>Disables retries (streaming can't replay consumed body)</li>
     * </ul>
     *
     * <p><b>Note:</b> This method replaces the client's internal {@code OkHttpClient} instance.
     * Interceptors of the current client are carried over.</p>
     *
     * @param apiClient the ApiClient to configure for streaming
     * @return the same ApiClient instance (for method chaining)
     */
    public static ApiClient configureForStreaming(ApiClient apiClient) {
        // Get current client
        OkHttpClient currentClient = apiClient.getHttpClient();

        // Build new configured client
        OkHttpClient.Builder builder = currentClient.newBuilder()
                // Extended timeouts for large file transfers
                .connectTimeout(30, TimeUnit.SECONDS)       // Connection establishment
                .readTimeout(5, TimeUnit.MINUTES)           // Socket read timeout
                .writeTimeout(5, TimeUnit.MINUTES)          // Socket write timeout

                // Larger connection pool for streaming
                .connectionPool(new ConnectionPool(
                        10,                                  // Max idle connections
                        5, TimeUnit.MINUTES                  // Keep-alive duration
                ))

                // Enable HTTP/2 for better multiplexing
                .protocols(Arrays.asList(
                        Protocol.HTTP_2,                     // Prefer HTTP/2
                        Protocol.HTTP_1_1                    // Fallback to HTTP/1.1
                ))

                // Disable automatic retries for streaming (can't replay body)
                .retryOnConnectionFailure(false);

        // newBuilder() already holds the current client's interceptors; the lists are emptied so
        // that copying them below registers each one once.
        builder.interceptors().clear();
        builder.networkInterceptors().clear();

        // Apply any interceptors from current client
        currentClient.interceptors().forEach(builder::addInterceptor);
        // OkHttp keeps network interceptors in a separate list from application interceptors, so
        // each list has its own builder method.
        currentClient.networkInterceptors().forEach(builder::addNetworkInterceptor);

        // Replace the client
        apiClient.setHttpClient(builder.build());

        // The same ApiClient is returned with only its OkHttpClient replaced, so references
        // already held elsewhere see the new settings.
        return apiClient;
    }

    /**
     * Applies high-throughput settings for many concurrent requests.
     *
     * <p><b>High Throughput Configuration:</b></p>
     * <ul>
     *   <li>Reduced timeouts for faster failure detection</li>
     *   <li>Large connection pool (50 idle connections, 2-minute keep-alive)</li>
     *   <li>Enabled retries on connection failures</li>
     * </ul>
     *
     * @param apiClient the ApiClient to configure
     * @return the same ApiClient instance (for method chaining)
     */
    public static ApiClient configureForHighThroughput(ApiClient apiClient) {
        // Starts from the current client's settings, so anything not overridden below is kept.
        OkHttpClient currentClient = apiClient.getHttpClient();

        // Compared with streaming, this uses 50 idle connections kept for 2 minutes instead of 10
        // for 5, and shorter timeouts. Retry stays on because these short requests can be sent
        // again, unlike a streamed body that has already been consumed.
        OkHttpClient.Builder builder = currentClient.newBuilder()
                // Shorter timeouts for faster failure detection
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)

                // Large connection pool
                .connectionPool(new ConnectionPool(
                        50,                                  // Max idle connections
                        2, TimeUnit.MINUTES                  // Shorter keep-alive
                ))

                // Enable retries for transient failures
                .retryOnConnectionFailure(true);

        apiClient.setHttpClient(builder.build());
        return apiClient;
    }

    /**
     * Creates an ApiClient with custom timeout and connection pool settings.
     *
     * @param connectTimeoutSeconds    connection timeout in seconds
     * @param readTimeoutSeconds       read timeout in seconds
     * @param writeTimeoutSeconds      write timeout in seconds
     * @param maxIdleConnections       maximum idle connections in pool
     * @param keepAliveDurationMinutes keep-alive duration in minutes
     * @return configured ApiClient
     */
    public static ApiClient createCustomClient(
            int connectTimeoutSeconds,
            int readTimeoutSeconds,
            int writeTimeoutSeconds,
            int maxIdleConnections,
            int keepAliveDurationMinutes) {

        // Timeouts are in seconds and keep-alive is in minutes. For example, (10, 60, 60, 20, 3)
        // gives a 10 s connect timeout, 60 s read and write timeouts, and up to 20 idle
        // connections kept for 3 minutes. OkHttp reads a timeout of 0 as no timeout and rejects
        // negative timeouts, and ConnectionPool rejects a keep-alive of 0 or less, all with
        // IllegalArgumentException.
        ApiClient client = new ApiClient();
        OkHttpClient currentClient = client.getHttpClient();

        OkHttpClient.Builder builder = currentClient.newBuilder()
                .connectTimeout(connectTimeoutSeconds, TimeUnit.SECONDS)
                .readTimeout(readTimeoutSeconds, TimeUnit.SECONDS)
                .writeTimeout(writeTimeoutSeconds, TimeUnit.SECONDS)
                .connectionPool(new ConnectionPool(
                        maxIdleConnections,
                        keepAliveDurationMinutes, TimeUnit.MINUTES
                ));

        // Only timeouts and the pool change; protocols and retry behaviour stay as in the base
        // client.
        client.setHttpClient(builder.build());
        return client;
    }
}
