/*
 * Fixed WARNING-severity record holding the days left; message() puts daysRemaining into its text,
 * and recommendedAction() returns a constant string.
 */
package co.alvovio.ankasecure.sdk.model.warning;

/**
 * The key used is approaching its expiration date.
 */
public record KeyExpirationWarning(int daysRemaining) implements CryptoWarning {

	@Override
	public WarningSeverity severity() {
		return WarningSeverity.WARNING;
	}

	@Override
	public String message() {
		return "Key is approaching expiration (" + daysRemaining + " days remaining)";
	}

	@Override
	public String recommendedAction() {
		return "Rotate the key or extend its expiration date";
	}
}
