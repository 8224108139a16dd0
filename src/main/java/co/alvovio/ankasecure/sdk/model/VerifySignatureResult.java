/*
 * Mutable result of a signature check, filled in through setters after the no-argument constructor
 * runs. equals and hashCode both use all five fields, treat null as a value in its own right, and
 * so agree with each other. The warnings list is stored exactly as passed to setWarnings, so later
 * changes the caller makes to that list show up in toString, equals and hashCode.
 */
package co.alvovio.ankasecure.sdk.model;

import co.alvovio.ankasecure.sdk.model.warning.CryptoWarning;

import java.util.List;

/**
 * Result of signature verification operation with actual algorithm and key
 * used.
 * <p>
 * Contains the verification result along with details about the actual
 * algorithm and key that were used for verification, which may differ from
 * what was requested.
 * </p>
 */
public final class VerifySignatureResult {

	private boolean valid;
	private String keyRequested;
	private String actualKeyUsed;
	private String algorithmUsed;
	private List<CryptoWarning> warnings;

	/**
	 * Leaves valid false and every reference field null until a setter is called.
	 */
	public VerifySignatureResult() {
	}

	public boolean isValid() {
		return valid;
	}

	public String getKeyRequested() {
		return keyRequested;
	}

	public String getActualKeyUsed() {
		return actualKeyUsed;
	}

	public String getAlgorithmUsed() {
		return algorithmUsed;
	}

	public List<CryptoWarning> getWarnings() {
		return warnings;
	}

	public void setValid(boolean valid) {
		this.valid = valid;
	}

	public void setKeyRequested(String keyRequested) {
		this.keyRequested = keyRequested;
	}

	public void setActualKeyUsed(String actualKeyUsed) {
		this.actualKeyUsed = actualKeyUsed;
	}

	public void setAlgorithmUsed(String algorithmUsed) {
		this.algorithmUsed = algorithmUsed;
	}

	public void setWarnings(List<CryptoWarning> warnings) {
		this.warnings = warnings;
	}

	@Override
	public String toString() {
		return "VerifySignatureResult{" + "valid=" + valid + ", keyRequested='" + keyRequested + '\''
				+ ", actualKeyUsed='" + actualKeyUsed + '\'' + ", algorithmUsed='" + algorithmUsed + '\''
				+ ", warnings=" + warnings + '}';
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		// The pattern binds the other object as that, and a non-VerifySignatureResult or null
		// argument returns false here.
		if (!(o instanceof VerifySignatureResult that)) {
			return false;
		}

		if (valid != that.valid) {
			return false;
		}
		// Null-aware comparison: two nulls count as equal, and null against a non-null value
		// counts as unequal; the two fields below use the same form.
		if (keyRequested != null ? !keyRequested.equals(that.keyRequested) : that.keyRequested != null) {
			return false;
		}
		if (actualKeyUsed != null ? !actualKeyUsed.equals(that.actualKeyUsed) : that.actualKeyUsed != null) {
			return false;
		}
		if (algorithmUsed != null ? !algorithmUsed.equals(that.algorithmUsed) : that.algorithmUsed != null) {
			return false;
		}
		// List.equals compares elements pairwise in order, so the same warnings in a different
		// order make the results unequal.
		return warnings != null ? warnings.equals(that.warnings) : that.warnings == null;
	}

	@Override
	public int hashCode() {
		// Seeds with 1 or 0 from valid, then folds in each field with multiplier 31, a null field
		// adding 0; for valid true and all other fields null the result is 1·31⁴ = 923521.
		int result = (valid ? 1 : 0);
		result = 31 * result + (keyRequested != null ? keyRequested.hashCode() : 0);
		result = 31 * result + (actualKeyUsed != null ? actualKeyUsed.hashCode() : 0);
		result = 31 * result + (algorithmUsed != null ? algorithmUsed.hashCode() : 0);
		result = 31 * result + (warnings != null ? warnings.hashCode() : 0);
		return result;
	}
}
