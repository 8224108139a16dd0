/*
 * Declares the encryption, decryption and re-encryption operations in three flavors: file to file
 * in compact mode, file to file in stream mode, and in memory with byte arrays and JWE strings.
 * Each method signals failure with AnkaSecureSdkException.
 */
package co.alvovio.ankasecure.sdk.internal.service;

import co.alvovio.ankasecure.sdk.exception.AnkaSecureSdkException;
import co.alvovio.ankasecure.sdk.model.DecryptResultMetadata;
import co.alvovio.ankasecure.sdk.model.EncryptResult;
import co.alvovio.ankasecure.sdk.model.ReencryptResult;

import java.nio.file.Path;

public interface CryptoService {
    // encryption
    EncryptResult encryptFile(String kid, Path input, Path output) throws AnkaSecureSdkException;
    // decryption
    DecryptResultMetadata decryptFile(Path jwe, Path decryptedOut) throws AnkaSecureSdkException;
    // re-encryption
    ReencryptResult reencryptFile(String newKid, Path jwe, Path reencryptedOut) throws AnkaSecureSdkException;
    // Stream-mode versions
    EncryptResult encryptFileStream(String kid, Path input, Path output) throws AnkaSecureSdkException;
    /**
     * Arguments run token file first, then output, the same order as decryptFile.
     */
    DecryptResultMetadata decryptFileStream(Path jwe, Path decryptedOut) throws AnkaSecureSdkException;
    /**
     * Unlike reencryptFile, this also takes an optional source key id, second.
     */
    ReencryptResult reencryptFileStream(String newKid, String sourceKidOverride, Path jwe, Path reencryptedOut) throws AnkaSecureSdkException;
    // Bytes flavors
    EncryptResult encryptBytes(String kid, byte[] data) throws AnkaSecureSdkException;
    /**
     * Pairs the plaintext with its metadata because decryptBytes must return both; the constructor
     * stores the array reference without copying, so changes made through decryptedData() show up
     * in the holder.
     */
    final class DecryptBytesHolder { private final byte[] decryptedData; private final DecryptResultMetadata meta; public DecryptBytesHolder(byte[] decryptedData, DecryptResultMetadata meta){ this.decryptedData=decryptedData; this.meta=meta; } public byte[] decryptedData(){return decryptedData;} public DecryptResultMetadata meta(){return meta;}}
    /**
     * Takes the JWE as a string and returns the holder above.
     */
    DecryptBytesHolder decryptBytes(String jwe) throws AnkaSecureSdkException;
    /**
     * The target key comes first and the token second, as in reencryptFile.
     */
    ReencryptResult reencryptBytes(String newKid, String jwe) throws AnkaSecureSdkException;
}
