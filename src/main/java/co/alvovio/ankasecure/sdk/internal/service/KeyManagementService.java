package co.alvovio.ankasecure.sdk.internal.service;

import co.alvovio.ankasecure.sdk.exception.AnkaSecureSdkException;
import co.alvovio.ankasecure.sdk.model.AlgorithmFilter;
import co.alvovio.ankasecure.sdk.model.AlgorithmInfo;
import co.alvovio.ankasecure.sdk.model.KeyMetadata;
import co.alvovio.secure.client.model.KeyRequest;

import java.util.List;

/**
 * Internal abstraction for key management operations.
 * Provides CRUD, rotation, patching, and algorithm discovery.
 */
public interface KeyManagementService {
    KeyMetadata generateKey(KeyRequest req) throws AnkaSecureSdkException;
    void deleteKey(String keyId) throws AnkaSecureSdkException;
    void revokeKey(String keyId) throws AnkaSecureSdkException;
    void archiveKey(String keyId) throws AnkaSecureSdkException;
    List<KeyMetadata> listKeys() throws AnkaSecureSdkException;
    /**
     * The server's filters, in its query order. The restricted flag is a boxed Boolean, so null
     * is a value distinct from true and false.
     */
    List<KeyMetadata> listKeys(String origin, Boolean restricted, String kty, String status) throws AnkaSecureSdkException;
    KeyMetadata getKeyMetadata(String keyId) throws AnkaSecureSdkException;
    KeyMetadata rotateKey(String keyId, KeyRequest req, boolean acknowledgeCapabilityReduction) throws AnkaSecureSdkException;
    /**
     * The request is typed as Object, so the compiler checks nothing about its shape.
     */
    void patchKey(String keyId, Object patchRequest) throws AnkaSecureSdkException;
    List<AlgorithmInfo> getSupportedAlgorithms() throws AnkaSecureSdkException;
    /**
     * Filtered form of the no-argument call above.
     */
    List<AlgorithmInfo> getSupportedAlgorithms(AlgorithmFilter filter) throws AnkaSecureSdkException;
}
