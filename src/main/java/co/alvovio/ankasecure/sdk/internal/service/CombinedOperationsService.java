package co.alvovio.ankasecure.sdk.internal.service;

import co.alvovio.ankasecure.sdk.exception.AnkaSecureSdkException;
import co.alvovio.ankasecure.sdk.model.DecryptVerifyResult;
import co.alvovio.ankasecure.sdk.model.SignEncryptResult;

import java.nio.file.Path;

/**
 * Internal abstraction for combined cryptographic operations.
 * Provides sign-encrypt and decrypt-verify workflows.
 */
public interface CombinedOperationsService {

    /**
     * Signs data then encrypts the result (compact mode).
     * Returns JWE token with details of both operations.
     */
    SignEncryptResult signThenEncrypt(String signKid, String encryptKid, byte[] data)
            throws AnkaSecureSdkException;

    /**
     * Decrypts JWE token then verifies the signature (compact mode).
     * Returns plaintext and verification details.
     */
    DecryptVerifyResult decryptThenVerify(String jweToken)
            throws AnkaSecureSdkException;

    /**
     * Sign-encrypt file operation (compact mode).
     */
    SignEncryptResult signThenEncryptFile(String signKid, String encryptKid, Path input, Path output)
            throws AnkaSecureSdkException;

    /**
     * Decrypt-verify file operation (compact mode).
     */
    DecryptVerifyResult decryptThenVerifyFile(Path input, Path output)
            throws AnkaSecureSdkException;

    /**
     * Sign-encrypt file operation (streaming mode).
     * Not yet implemented - delegates to compact mode.
     */
    SignEncryptResult signThenEncryptFileStream(String signKid, String encryptKid, Path input, Path output)
            throws AnkaSecureSdkException;
}
