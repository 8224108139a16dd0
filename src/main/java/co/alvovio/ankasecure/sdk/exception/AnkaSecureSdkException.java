package co.alvovio.ankasecure.sdk.exception;

import java.util.Map;

/**
 * Typed runtime exception surfaced by AnkaSecure cryptography operations.
 * <p>
 * Holds:
 * <ul>
 *   <li>{@code httpStatus} - HTTP status code from API response.</li>
 *   <li>{@code responseBody} - Raw response body for debugging.</li>
 *   <li>{@code context} - Key/value metadata describing the failed operation.</li>
 *   <li>{@code errorCode} - Classification (HTTP, IO, TIMEOUT, UNKNOWN).</li>
 * </ul>
 * <strong>Error Handling:</strong> Always check both HTTP status and context metadata for debugging.
 * @see SdkErrorCode
 */
@SuppressWarnings({"JavaDoc","deprecation"})
public final class AnkaSecureSdkException extends RuntimeException {
    // No field is null-checked, and the context map is stored as passed, not copied.
    private final int httpStatus;
    private final String responseBody;
    private final Map<String, String> context;
    private final SdkErrorCode errorCode;

    public AnkaSecureSdkException(
            String message,
            int httpStatus,
            String responseBody,
            Throwable cause,
            Map<String, String> context) {
        // Always classifies as UNKNOWN; use the six-argument form to record HTTP, IO or TIMEOUT.
        this(message, httpStatus, responseBody, cause, context, SdkErrorCode.UNKNOWN);
    }

    public AnkaSecureSdkException(
            String message,
            int httpStatus,
            String responseBody,
            Throwable cause,
            Map<String, String> context,
            SdkErrorCode errorCode) {
        super(message, cause);
        this.httpStatus = httpStatus;
        this.responseBody = responseBody;
        this.context = context;
        this.errorCode = errorCode;
    }

    // Returns whatever status the caller passed; no range is enforced.
    public int getHttpStatus() { return httpStatus; }
    public String getResponseBody() { return responseBody; }
    public Map<String, String> getContext() { return context; }
    public SdkErrorCode getErrorCode() { return errorCode; }
}
