package co.alvovio.ankasecure.openapi.client;

/**
 * Common supertype of the metadata a stream operation returns: {@link SingleKeyMeta} for
 * one-key operations, {@link DualKeyMeta} for operations that move data from one key to another.
 */
public interface StreamOperationMeta {}
