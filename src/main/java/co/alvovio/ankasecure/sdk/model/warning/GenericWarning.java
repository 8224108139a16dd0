package co.alvovio.ankasecure.sdk.model.warning;

/**
 * Generic warning for unrecognized or generic warning messages.
 * 
 * <p>
 * This is used for warnings that don't match specific
 * warning patterns or when the warning type cannot be determined.
 * </p>
 */
public record GenericWarning(String rawMessage) implements CryptoWarning {

	/**
	 * Derived from keywords on every call. Critical terms are checked first, so "critical warning"
	 * is CRITICAL. A null rawMessage throws NullPointerException here.
	 */
	@Override
	public WarningSeverity severity() {
		String lower = rawMessage.toLowerCase();

		if (lower.contains("critical") || lower.contains("urgent") || lower.contains("immediate")) {
			return WarningSeverity.CRITICAL;
		} else if (lower.contains("warning") || lower.contains("caution")) {
			return WarningSeverity.WARNING;
		} else {
			return WarningSeverity.INFO;
		}
	}

	@Override
	public String message() {
		return rawMessage;
	}

	@Override
	public String recommendedAction() {
		return "Review warning details and consult documentation";
	}
}
