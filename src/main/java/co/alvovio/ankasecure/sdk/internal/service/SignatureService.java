package co.alvovio.ankasecure.sdk.internal.service;

import co.alvovio.ankasecure.sdk.exception.AnkaSecureSdkException;
import co.alvovio.ankasecure.sdk.model.ResignResult;
import co.alvovio.ankasecure.sdk.model.SignResult;
import co.alvovio.ankasecure.sdk.model.VerifySignatureResult;

import java.nio.file.Path;

/**
 * Internal abstraction for signature operations.
 * Provides signing, verification, and re-signing with compact and streaming modes.
 */
public interface SignatureService {
    // Compact JWS signing set
    SignResult signFile(String keyId, Path input, Path output) throws AnkaSecureSdkException;
    /**
     * Only the JWS file is passed; no key id is given.
     */
    VerifySignatureResult verifySignature(Path jwsFile) throws AnkaSecureSdkException;
    ResignResult resignFile(String targetKeyId, Path jwsFile, Path outJws) throws AnkaSecureSdkException;

    // Stream signing
    SignResult signFileStream(String keyId, Path input, Path output) throws AnkaSecureSdkException;
    /**
     * Unlike resignFile, this also takes the original input, third, after the existing JWS.
     */
    ResignResult resignFileStream(Path existingJws, String targetKeyId, Path input, Path outJws) throws AnkaSecureSdkException;

    // Bytes flavors for compact JWS only
    SignResult signBytes(String keyId, byte[] data) throws AnkaSecureSdkException;
    /**
     * Takes the compact JWS as a String, not a file.
     */
    VerifySignatureResult verifySignatureBytes(String jws) throws AnkaSecureSdkException;
    ResignResult resignBytes(String targetKeyId, String jws) throws AnkaSecureSdkException;
}
