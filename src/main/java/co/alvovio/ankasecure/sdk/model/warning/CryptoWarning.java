package co.alvovio.ankasecure.sdk.model.warning;

/**
 * A typed warning attached to the result of a cryptographic operation. The operation itself
 * succeeded; the warning tells about the key used (nearing expiry, nearing its usage limit, ...).
 *
 * <pre>
 * if (result.getWarnings() != null) {
 *     for (CryptoWarning w : result.getWarnings()) {
 *         System.out.println(w.severity() + ": " + w.message());
 *     }
 * }
 * </pre>
 */
public interface CryptoWarning {

    /** How urgent the warning is. */
    WarningSeverity severity();

    /** Human-readable description of the warning. */
    String message();

    /** What the caller should do about it. */
    String recommendedAction();
}
