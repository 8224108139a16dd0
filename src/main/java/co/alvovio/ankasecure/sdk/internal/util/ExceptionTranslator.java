package co.alvovio.ankasecure.sdk.internal.util;

import co.alvovio.ankasecure.sdk.exception.AnkaSecureSdkException;
import co.alvovio.ankasecure.sdk.exception.SdkErrorCode;
import co.alvovio.secure.client.invoker.ApiException;
import co.alvovio.secure.client.model.ProblemDetails;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.text.MessageFormat;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.stream.Stream;

/** Normalizes internal exceptions into {@link AnkaSecureSdkException} with rich context. */
public final class ExceptionTranslator {

  private ExceptionTranslator () {
    /* not instantiable */ }

  /**
   * The bundle is loaded once when the class initializes. If messages-sdk cannot be found, that
   * initialization fails and no method here can be used.
   */
  private static final ResourceBundle BUNDLE = ResourceBundle.getBundle("messages-sdk");

  /**
   * Internationalized translate - looks up {@code key} in {@code messages-sdk.properties}, fills
   * parameters and delegates.
   */
  public static AnkaSecureSdkException translateI18n (final String key,
                                                      final Exception cause,
                                                      final Map<String, String> ctx,
                                                      final Object ... args) {
    // An unknown key throws MissingResourceException here, before any SDK exception is built.
    final String pattern = BUNDLE.getString(key);
    // The args fill the {0}, {1}, … placeholders by position. A single quote in the pattern starts
    // a quoted section, so a literal quote has to be written as two quotes.
    final String message = MessageFormat.format(pattern, args);
    return translate(message, cause, ctx);
  }

  /**
   * Translate cause into a domain-specific SDK exception. Ensures context is always copied as an
   * immutable map. When the cause is an ApiException with a response body containing ProblemDetails
   * (RFC 7807), uses the server's detail message instead of the generic fallback.
   *
   * @param humanMessage human-readable fallback message (used if server provides no detail)
   * @param cause        root cause exception
   * @param ctx          contextual metadata (may be empty or null)
   * @return new {@link AnkaSecureSdkException}
   */
  public static AnkaSecureSdkException translate (final String humanMessage,
                                                  final Exception cause,
                                                  final Map<String, String> ctx) {
    Objects.requireNonNull(humanMessage, "humanMessage must not be null");
    Objects.requireNonNull(cause, "cause must not be null");

    // A status of -1 marks a cause that did not come from an HTTP call. In that case the body is
    // null as well.
    final int code = (cause instanceof ApiException api) ? api.getCode() : -1;
    final String body = (cause instanceof ApiException api) ? api.getResponseBody() : null;
    // Copying the map keeps later changes by the caller out of the exception. Map.copyOf throws if
    // any key or value is null.
    final Map<String, String> safeCtx = (ctx == null) ? Map.of() : Map.copyOf(ctx);

    // Try to extract a meaningful message from ProblemDetails response body
    String serverDetail = extractDetailFromProblemDetails(body);
    // The server text is used only when it is non-blank. Otherwise the caller's message is kept.
    String finalMessage = (serverDetail != null && !serverDetail.isBlank())
      ? serverDetail
      : humanMessage;

    return new AnkaSecureSdkException(
      finalMessage,
      code,
      body,
      cause,
      safeCtx,
      classify(cause));
  }

  /**
   * Keep this order. SocketTimeoutException is an IOException, so checking IO first would report
   * every timeout as IO.
   */
  private static SdkErrorCode classify (final Exception ex) {
    if (hasCause(ex, SocketTimeoutException.class)) {
      return SdkErrorCode.TIMEOUT;
    }
    if (hasCause(ex, IOException.class)) {
      return SdkErrorCode.IO;
    }
    // HTTP is chosen only for an ApiException with status 400 or above and no IO error anywhere in
    // its cause chain.
    if (ex instanceof ApiException api && api.getCode() >= 400) {
      return SdkErrorCode.HTTP;
    }
    return SdkErrorCode.UNKNOWN;
  }

  /**
   * Extracts the detail message from a RFC 7807 ProblemDetails JSON response body.
   * Attempts to parse the response body as ProblemDetails to retrieve the human-readable error message.
   *
   * @param jsonBody the JSON response body from the server
   * @return the error detail message from ProblemDetails, or null if not parseable
   */
  private static String extractDetailFromProblemDetails(String jsonBody) {
    if (jsonBody == null || jsonBody.isBlank()) {
      return null;
    }

    try {
      ProblemDetails problemDetails = ProblemDetails.fromJson(jsonBody);
      String detail = problemDetails.getDetail();
      if (detail != null && !detail.isBlank()) {
        return detail;
      }
    } catch (Exception e) {
      // Response body is not ProblemDetails format, fall through to generic message
    }

    // Try to extract message field as fallback for non-RFC7807 errors
    try {
      // This is a plain text scan, not JSON parsing. It finds the first "message" text anywhere in
      // the body and returns what lies between the next two quotes after the colon. For example,
      // {"message":"Key not found"} gives Key not found.
      if (jsonBody.contains("\"message\"")) {
        int messageStart = jsonBody.indexOf("\"message\"");
        int colonIdx = jsonBody.indexOf(":", messageStart);
        if (colonIdx > 0) {
          int quoteStart = jsonBody.indexOf("\"", colonIdx);
          int quoteEnd = jsonBody.indexOf("\"", quoteStart + 1);
          if (quoteStart > 0 && quoteEnd > quoteStart) {
            String message = jsonBody.substring(quoteStart + 1, quoteEnd);
            if (!message.isBlank()) {
              return message;
            }
          }
        }
      }
    } catch (Exception ignored) {
      // If extraction fails, return null to use generic message
    }

    return null;
  }

  private static boolean hasCause (final Throwable t,
                                   final Class<? extends Throwable> type) {
    // Walks from t itself through getCause() until it reaches null. isAssignableFrom lets
    // subclasses of type match.
    return Stream.iterate(t, Objects::nonNull, Throwable::getCause)
      .anyMatch(x -> type.isAssignableFrom(x.getClass()));
  }

}
