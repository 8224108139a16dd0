package co.alvovio.ankasecure.sdk.model;

import co.alvovio.ankasecure.sdk.model.warning.CryptoWarning;

import java.util.List;

/**
 * Key and algorithm details of a decryption: the key requested versus the key and algorithm
 * actually used, plus any key warnings.
 */
public final class DecryptResultMetadata {

    private String keyRequested;
    private String actualKeyUsed;
    private String algorithmUsed;
    /**
     * Null when there were no warnings. Stored as given, without copying.
     */
    private List<CryptoWarning> warnings;

    public DecryptResultMetadata() {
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
}
