/*
 * Fixed WARNING-severity record holding the invocations left; message() embeds
 * invocationsRemaining, and record equality on that one field lets lists of warnings be compared
 * directly.
 */
package co.alvovio.ankasecure.sdk.model.warning;

/**
 * The key used is approaching its usage limit.
 */
public record UsageLimitWarning(int invocationsRemaining) implements CryptoWarning {

	@Override
	public WarningSeverity severity() {
		return WarningSeverity.WARNING;
	}

	@Override
	public String message() {
		return "Usage limit reached (" + invocationsRemaining + " invocations remaining)";
	}

	@Override
	public String recommendedAction() {
		return "Rotate the key or raise its usage limit";
	}
}
