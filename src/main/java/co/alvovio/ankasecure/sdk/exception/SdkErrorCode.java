package co.alvovio.ankasecure.sdk.exception;

/**
 * Error classification codes for SDK exceptions. Used by {@link AnkaSecureSdkException#getErrorCode()}
 * to categorize failure types.
 */
@SuppressWarnings({"JavaDoc","deprecation"})
public enum SdkErrorCode {
    /**
     * Request timeout.
     */
    TIMEOUT,
    /**
     * I/O error (file read/write failure).
     */
    IO,
    /**
     * HTTP error (4xx/5xx response).
     */
    HTTP,
    /**
     * Unknown error.
     */
    UNKNOWN
}
