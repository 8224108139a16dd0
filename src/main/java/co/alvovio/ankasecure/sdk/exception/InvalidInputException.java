package co.alvovio.ankasecure.sdk.exception;

/**
 * Input given to a client-side operation is unusable: an unsupported algorithm, malformed or
 * incomplete ciphertext, a wrong IV length or key type, or data that does not decrypt under the
 * given key.
 */
public class InvalidInputException extends RuntimeException {

    public InvalidInputException(String message) {
        super(message);
    }

    public InvalidInputException(String message, Throwable cause) {
        super(message, cause);
    }
}
