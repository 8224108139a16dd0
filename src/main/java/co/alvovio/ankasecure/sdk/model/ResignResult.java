/*
 * Mutable holder for the outcome of re-signing a JWS token. For both the old and the new side it
 * records which key was requested, which key was actually used and which algorithm. Every field
 * starts null, and each setter stores its argument without checks and returns void, so calls
 * cannot be chained.
 */
package co.alvovio.ankasecure.sdk.model;

import co.alvovio.ankasecure.sdk.model.warning.CryptoWarning;

import java.util.List;

/**
 * JWS re-signing / migration result
 */
public final class ResignResult {

  private String jwsToken;

  private String oldKeyRequested;
  private String oldKeyUsed;
  private String oldKeyAlgorithmUsed;

  private String newKeyRequested;
  private String newKeyUsed;
  private String newKeyAlgorithmUsed;

  /**
   * The list is kept by reference, because setWarnings neither copies nor wraps it. Later changes
   * to the caller's list, or to the list getWarnings returns, alter this result.
   */
  private List<CryptoWarning> warnings;  // KID fallback warnings

  public String getJwsToken() { return jwsToken; }
  public void setJwsToken(String jwsToken) { this.jwsToken = jwsToken; }

  public String getOldKeyRequested() { return oldKeyRequested; }
  public void setOldKeyRequested(String v) { this.oldKeyRequested = v; }

  public String getOldKeyUsed() { return oldKeyUsed; }
  public void setOldKeyUsed(String v) { this.oldKeyUsed = v; }

  public String getOldKeyAlgorithmUsed() { return oldKeyAlgorithmUsed; }
  public void setOldKeyAlgorithmUsed(String v) { this.oldKeyAlgorithmUsed = v; }

  public String getNewKeyRequested() { return newKeyRequested; }
  public void setNewKeyRequested(String v) { this.newKeyRequested = v; }

  public String getNewKeyUsed() { return newKeyUsed; }
  public void setNewKeyUsed(String v) { this.newKeyUsed = v; }

  public String getNewKeyAlgorithmUsed() { return newKeyAlgorithmUsed; }
  public void setNewKeyAlgorithmUsed(String v) { this.newKeyAlgorithmUsed = v; }

  public List<CryptoWarning> getWarnings() { return warnings; }
  public void setWarnings(List<CryptoWarning> warnings) { this.warnings = warnings; }
}
