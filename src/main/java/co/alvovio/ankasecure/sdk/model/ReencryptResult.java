package co.alvovio.ankasecure.sdk.model;

import co.alvovio.ankasecure.sdk.model.warning.CryptoWarning;

import java.util.List;

/**
 * JWE re-encryption result
 */
public final class ReencryptResult {

  /**
   * Plain mutable holder. Its setters return void, unlike the chaining setters of
   * DecryptVerifyResult, and every field stays null or false until set.
   */
  private String jweToken;  // The resulting re-encrypted token

  private String oldKeyRequested;
  private String oldKeyUsed;
  private String oldKeyAlgorithmUsed;

  private String newKeyRequested;
  private String newKeyUsed;
  private String newKeyAlgorithmUsed;

  /**
   * Stored exactly as given. It may be null, and no copy is made, so the caller's list and this
   * one are the same object.
   */
  private List<CryptoWarning> warnings;  // KID fallback warnings
  private boolean migrationMode;

  /** The resulting re-encrypted JWE token */
  public String getJweToken() {
    return jweToken;
  }

  public void setJweToken(String jweToken) {
    this.jweToken = jweToken;
  }

  /** The old key the server wanted to use for decryption */
  public String getOldKeyRequested() {
    return oldKeyRequested;
  }

  public void setOldKeyRequested(String oldKeyRequested) {
    this.oldKeyRequested = oldKeyRequested;
  }

  /** The older key actually used for decryption */
  public String getOldKeyUsed() {
    return oldKeyUsed;
  }

  public void setOldKeyUsed(String oldKeyUsed) {
    this.oldKeyUsed = oldKeyUsed;
  }

  /** The algorithm used for decryption */
  public String getOldKeyAlgorithmUsed() {
    return oldKeyAlgorithmUsed;
  }

  public void setOldKeyAlgorithmUsed(String oldKeyAlgorithmUsed) {
    this.oldKeyAlgorithmUsed = oldKeyAlgorithmUsed;
  }

  /** The new key the server wanted to use */
  public String getNewKeyRequested() {
    return newKeyRequested;
  }

  public void setNewKeyRequested(String newKeyRequested) {
    this.newKeyRequested = newKeyRequested;
  }

  /** The newer key actually used */
  public String getNewKeyUsed() {
    return newKeyUsed;
  }

  public void setNewKeyUsed(String newKeyUsed) {
    this.newKeyUsed = newKeyUsed;
  }

  /** The algorithm actually used */
  public String getNewKeyAlgorithmUsed() {
    return newKeyAlgorithmUsed;
  }

  public void setNewKeyAlgorithmUsed(String newKeyAlgorithmUsed) {
    this.newKeyAlgorithmUsed = newKeyAlgorithmUsed;
  }

  /** Key fallback warnings */
  public List<CryptoWarning> getWarnings() {
    return warnings;
  }

  public void setWarnings(List<CryptoWarning> warnings) {
    this.warnings = warnings;
  }

  /** Optional migration mode flag */
  public boolean isMigrationMode() {
    // False unless setMigrationMode(true) was called.
    return migrationMode;
  }

  public void setMigrationMode(boolean migrationMode) {
    this.migrationMode = migrationMode;
  }
}
