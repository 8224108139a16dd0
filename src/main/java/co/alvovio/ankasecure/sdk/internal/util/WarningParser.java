package co.alvovio.ankasecure.sdk.internal.util;

import co.alvovio.ankasecure.sdk.model.warning.CryptoWarning;
import co.alvovio.ankasecure.sdk.model.warning.GenericWarning;
import co.alvovio.ankasecure.sdk.model.warning.KeyExpirationWarning;
import co.alvovio.ankasecure.sdk.model.warning.UsageLimitWarning;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses API warnings and converts them into structured CryptoWarning instances.
 * <p>
 * The API returns warnings as generic strings in responses (e.g., "Key is approaching expiration (20 days remaining)").
 * This parser extracts structured information from these warnings to enable type-safe warning handling.
 * </p>
 * <p>
 * Supported patterns: - Key expiration: Matches patterns containing "X day(s)" (e.g., "20 days", "1 day remaining") -
 * Usage limit: Matches patterns containing "X invocation(s)" or "X operation(s)" (e.g., "50 invocations") - Generic:
 * Returns GenericWarning for unrecognized patterns (forward compatibility)
 * </p>
 */
public final class WarningParser {

  private WarningParser() {
    throw new AssertionError("Utility class cannot be instantiated");
  }

  // Patterns for extracting structured data from warning messages
  private static final Pattern EXPIRATION_PATTERN = Pattern.compile(
    "(\\d+)\\s*day", Pattern.CASE_INSENSITIVE);

  /**
   * Digits, optional whitespace, then the word, ignoring case. Both "50 invocations" and
   * "50Operations" match.
   */
  private static final Pattern USAGE_PATTERN = Pattern.compile(
    "(\\d+)\\s*(?:invocation|operation)", Pattern.CASE_INSENSITIVE);

  /**
   * Parses a warning message string and returns the appropriate CryptoWarning subtype.
   * <p>
   * Examples:
   * </p>
   * <pre>
   * WarningParser.parse("Key is approaching expiration (20 days remaining)")
   * → KeyExpirationWarning(daysRemaining=20)
   *
   * WarningParser.parse("Usage limit reached (50 invocations remaining)")
   * → UsageLimitWarning(invocationsRemaining=50)
   *
   * WarningParser.parse("Unknown future warning")
   * → GenericWarning("Unknown future warning") // Forward compatibility!
   * </pre>
   *
   * @param warning the warning message string from the API
   * @return a CryptoWarning subtype (KeyExpirationWarning, UsageLimitWarning, or GenericWarning)
   */
  public static CryptoWarning parse(String warning) {
    // Never returns null. Blank input gives a GenericWarning with an empty message.
    if (warning == null || warning.isBlank()) {
      return new GenericWarning("");
    }

    // Try to parse as KeyExpirationWarning
    final Matcher expirationMatcher = EXPIRATION_PATTERN.matcher(warning);
    // Expiration is checked first and find() takes the first match anywhere in the text. So "3
    // days left, 10 operations remaining" becomes KeyExpirationWarning(3).
    if (expirationMatcher.find()) {
      // A digit run beyond the int range, such as "99999999999 days", throws
      // NumberFormatException.
      final int days = Integer.parseInt(expirationMatcher.group(1));
      return new KeyExpirationWarning(days);
    }

    // Try to parse as UsageLimitWarning
    final Matcher usageMatcher = USAGE_PATTERN.matcher(warning);
    if (usageMatcher.find()) {
      final int invocations = Integer.parseInt(usageMatcher.group(1));
      return new UsageLimitWarning(invocations);
    }

    // Unknown pattern - return GenericWarning with original message
    // This ensures forward compatibility: if API adds new warning types,
    // they'll still be captured (as generic warnings) rather than ignored
    return new GenericWarning(warning);
  }

  /**
   * Converts a days remaining value into a KeyExpirationWarning if applicable.
   * <p>
   * This is used when the API provides structured expiration information directly, rather than in a warning string.
   * </p>
   *
   * @param daysRemaining the number of days until key expiration (from API response)
   * @return KeyExpirationWarning if daysRemaining > 0, null otherwise
   */
  public static KeyExpirationWarning fromDays(int daysRemaining) {
    // Zero or negative yields null, so callers must check the result.
    return daysRemaining > 0 ? new KeyExpirationWarning(daysRemaining) : null;
  }

  /**
   * Converts an invocation count into a UsageLimitWarning if applicable.
   * <p>
   * This is used when the API provides structured usage information directly, rather than in a warning string.
   * </p>
   *
   * @param invocationsRemaining the number of invocations remaining (from API response)
   * @return UsageLimitWarning if invocationsRemaining > 0, null otherwise
   */
  public static UsageLimitWarning fromUsage(int invocationsRemaining) {
    // Zero or negative yields null. This differs from parse(), which never returns null.
    return invocationsRemaining > 0 ? new UsageLimitWarning(invocationsRemaining) : null;
  }
}
