package co.alvovio.ankasecure.sdk.exception;

/**
 * A client-side cryptographic operation failed: key-pair generation, AES-GCM encryption or
 * decryption, or KEM decapsulation.
 */
public class CryptoOperationException extends RuntimeException {

    public CryptoOperationException(String message) {
        super(message);
    }

    public CryptoOperationException(String message, Throwable cause) {
        super(message, cause);
    }
}
