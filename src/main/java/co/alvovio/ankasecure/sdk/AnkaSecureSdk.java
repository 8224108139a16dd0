package co.alvovio.ankasecure.sdk;

import co.alvovio.ankasecure.openapi.client.AnkaSecureOpenApiClient;
import co.alvovio.ankasecure.sdk.exception.AnkaSecureSdkException;
import co.alvovio.ankasecure.sdk.internal.InternalServiceFactory;
import co.alvovio.ankasecure.sdk.internal.RuntimeGuard;
import co.alvovio.ankasecure.sdk.internal.util.TimingMetrics;
import co.alvovio.ankasecure.sdk.internal.util.VersionInfo;
import co.alvovio.secure.client.invoker.ApiException;

import java.text.MessageFormat;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Entry point for authentication.
 * - Authenticates applications or users and returns an AuthenticatedSdk
 * - Clean error messages without HTML content
 */
public class  AnkaSecureSdk {

    static {
        // This runs once, when the class is initialized and before any instance exists. If it
        // throws, class initialization fails and the SDK cannot be used.
        RuntimeGuard.ensure();
    }

    private static final String SDK_VERSION = "3.0.0";

    private static final Logger userLogger = LoggerFactory.getLogger("co.alvovio.cli.user");
    private static final Logger devLogger  = LoggerFactory.getLogger("co.alvovio.cli.dev");

    private final ResourceBundle messages = ResourceBundle.getBundle("messages-sdk");
    private final AnkaSecureOpenApiClient openApiClient;
    private final InternalServiceFactory svc;

    /**
     * Creates a new SDK instance with the temporary client for authentication.
     * @param cliProperties Configuration properties for the client.
     */
    public AnkaSecureSdk(Properties cliProperties) {
        // This client serves the login calls. Each successful login builds a separate client from
        // its properties plus the token, so this instance stays unauthenticated and can be reused.
        this.openApiClient = new AnkaSecureOpenApiClient(messages, cliProperties, true);
        this.svc = new InternalServiceFactory(openApiClient);
        userLogger.debug(VersionInfo.getFullVersionInfo() + " initialized");
        devLogger.debug("Internal services scaffolded");
    }

    /**
     * Authenticates the application and returns an authenticated SDK instance.
     *
     * @param clientId Application client ID
     * @param clientSecret Application client secret
     * @return AuthenticatedSdk instance with appropriate service access
     * @throws AnkaSecureSdkException if authentication fails
     */
    public AuthenticatedSdk authenticateApplication(String clientId, String clientSecret) throws AnkaSecureSdkException {
        // Only the client ID is logged. The secret is never passed to a logger.
        devLogger.debug("authenticateApplication() => clientId={}", clientId);

        // start can return null, hence the null check below. The timer is stopped only on success,
        // so failed logins record no timing.
        TimingMetrics.Timer timer = TimingMetrics.start("authenticateApplication", userLogger,
                openApiClient.isTimingMetricsEnabled());

        try {
            // Authenticate with provided credentials
            String accessToken = openApiClient.authenticateApplication(clientId, clientSecret);

            if (timer != null) {
                timer.stop();
            }

            devLogger.info(MessageFormat.format(messages.getString("sdkApplicationAuthenticated"), clientId));

            // Create authenticated client with the current configuration
            AnkaSecureOpenApiClient authenticatedClient = new AnkaSecureOpenApiClient(
                    messages, openApiClient.getCliProperties(), accessToken);

            return new AuthenticatedSdk(accessToken, authenticatedClient, messages);

        } catch (ApiException e) {
            // handleApiException always throws, so the return below exists only to satisfy the
            // compiler.
            handleApiException("authFailed", e, clientId);
            return null; // Unreachable
        }
    }

    /**
     * Authenticates a user and returns an authenticated SDK instance.
     *
     * @param username User's username
     * @param password User's password
     * @param tenantId User's tenant ID
     * @return AuthenticatedSdk instance with appropriate service access
     * @throws AnkaSecureSdkException if authentication fails
     */
    public AuthenticatedSdk authenticateUser(String username, String password, String tenantId) throws AnkaSecureSdkException {
        // Password and tenant ID are not logged, only the username.
        devLogger.debug("authenticateUser() => username={}", username);

        TimingMetrics.Timer timer = TimingMetrics.start("authenticateUser", userLogger,
                openApiClient.isTimingMetricsEnabled());

        try {
            // Authenticate with provided credentials
            String accessToken = openApiClient.authenticateUser(username, password, tenantId);

            if (timer != null) {
                timer.stop();
            }

            devLogger.info(MessageFormat.format(messages.getString("sdkUserAuthenticated"), username));

            // Create authenticated client with the current configuration
            AnkaSecureOpenApiClient authenticatedClient = new AnkaSecureOpenApiClient(
                    messages, openApiClient.getCliProperties(), accessToken);

            return new AuthenticatedSdk(accessToken, authenticatedClient, messages);

        } catch (ApiException e) {
            handleApiException("authFailed", e, username);
            return null; // Unreachable
        }
    }

    /**
     * Centralized API exception handling with clean error messages.
     * Filters out HTML content and formats meaningful error messages.
     *
     * @param msgKey Base message key for the operation type
     * @param e API exception containing error details
     * @param context Additional context for debugging (client ID, username, etc.)
     * @throws AnkaSecureSdkException with formatted error details
     */
    private void handleApiException(String msgKey, ApiException e, String context) throws AnkaSecureSdkException {
        int status = e.getCode();
        String respBody = e.getResponseBody();

        // Build clean error message
        String errorMsg = buildCleanErrorMessage(status, respBody, e.getMessage());
        // The bundle pattern for msgKey receives the cleaned message as its {0} argument.
        String shortMsg = MessageFormat.format(messages.getString(msgKey), errorMsg);

        // The raw body goes only to the developer log. The thrown exception carries the short
        // message, status, raw body, cause and context.
        devLogger.error("API Error: {} => status={}, context={}, body={}", msgKey, status, context, respBody, e);
        throw new AnkaSecureSdkException(shortMsg, status, respBody, e, Map.of("context", String.valueOf(context)));
    }

    /**
     * Builds a clean error message, filtering out HTML and extracting meaningful content.
     *
     * @param status HTTP status code
     * @param respBody Raw response body (may contain HTML)
     * @param originalMsg Original ApiException message
     * @return Clean, user-friendly error message
     */
    private String buildCleanErrorMessage(int status, String respBody, String originalMsg) {

        // Handle HTML responses
        if (respBody != null && (respBody.contains("<html>") || respBody.contains("<HTML>"))) {
            // HTML bodies, such as a proxy error page, are replaced by the status text. Only the
            // exact tags <html> or <HTML> trigger this.
            return getHttpStatusMessage(status);
        }

        // Handle short, clean error responses
        if (respBody != null && respBody.length() < 200 && !respBody.contains("<")) {
            // Bodies under 200 characters with no '<' are shown verbatim after trimming. For
            // example, status 401 with body " invalid_client\n" gives "HTTP 401: invalid_client".
            // A null or longer body falls through to the status message.
            return "HTTP " + status + ": " + respBody.trim();
        }

        // Use status-based message for longer or unclear responses
        return getHttpStatusMessage(status);
    }

    /**
     * Provides user-friendly messages for common HTTP status codes.
     */
    private String getHttpStatusMessage(int status) {
        return switch (status) {
            // A code of 0 is reported as a connection failure rather than as an HTTP status.
            case 0 -> "Connection failed (check network, SSL certificates, or server availability)";
            case 400 -> "HTTP 400 - Bad Request";
            case 401 -> "HTTP 401 - Unauthorized";
            case 403 -> "HTTP 403 - Forbidden";
            case 404 -> "HTTP 404 - Not Found";
            case 500 -> "HTTP 500 - Internal Server Error";
            case 502 -> "HTTP 502 - Bad Gateway (service may be unavailable)";
            case 503 -> "HTTP 503 - Service Unavailable";
            case 504 -> "HTTP 504 - Gateway Timeout";
            // Unlisted codes get a bare form; for example, 429 yields "HTTP 429".
            default -> "HTTP " + status;
        };
    }

}
