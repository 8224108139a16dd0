package co.alvovio.ankasecure.sdk.model;

import co.alvovio.secure.client.model.KeystoreImportResponse;

/**
 * Result of a keystore import: the server's import summary and per-key details, as returned.
 */
public final class KeystoreImportResult {

    private final KeystoreImportResponse response;

    public KeystoreImportResult(KeystoreImportResponse response) {
        this.response = response;
    }

    /** The server response: detection, summary and the imported keys. */
    public KeystoreImportResponse getResponse() {
        return response;
    }
}
