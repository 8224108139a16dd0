package co.alvovio.ankasecure.openapi.client;

import co.alvovio.ankasecure.sdk.model.warning.CryptoWarning;

import java.util.List;

/**
 * Per-key outcome of a stream operation: the key the caller requested versus the key and algorithm
 * actually used.
 */
public record SingleKeyMeta(
        String keyRequested,           // key-spec string (e.g. "alias:KMS-555")
        String keyUsed,                // resolved key-identifier (e.g. "My KMS Key-555")
        String algorithmUsed,          // algorithm-spec actually applied
        List<CryptoWarning> warnings
) implements StreamOperationMeta {}
