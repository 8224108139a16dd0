package co.alvovio.ankasecure.openapi.client;

/**
 * Outcome of a two-key stream operation (re-encrypt, re-sign): the old (current) key and the new
 * (successor) key, each as requested versus used.
 */
public record DualKeyMeta(
        SingleKeyMeta oldKey,          // key the input was protected with
        SingleKeyMeta newKey,          // key the output is protected with
        boolean migrationMode          // server reported the operation as a key migration
) implements StreamOperationMeta {}
