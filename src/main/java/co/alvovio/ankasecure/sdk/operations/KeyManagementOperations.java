package co.alvovio.ankasecure.sdk.operations;

import co.alvovio.ankasecure.openapi.client.AnkaSecureOpenApiClient;
import co.alvovio.ankasecure.sdk.exception.AnkaSecureSdkException;
import co.alvovio.ankasecure.sdk.internal.InternalServiceFactory;
import co.alvovio.ankasecure.sdk.internal.util.TimingMetrics;
import co.alvovio.ankasecure.sdk.model.ExportedKeySpec;
import co.alvovio.ankasecure.sdk.model.ImportKeySpec;
import co.alvovio.ankasecure.sdk.model.KeyMetadata;
import co.alvovio.ankasecure.sdk.model.KeystoreImportResult;
import co.alvovio.ankasecure.sdk.model.KeystoreImportSpec;
import co.alvovio.ankasecure.sdk.model.PatchKeySpec;
import co.alvovio.secure.client.model.KeyRequest;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.slf4j.Logger;

/**
 * Key management operations facade — delegates all calls to {@link InternalServiceFactory}.
 * <p>
 * Covers: key generation, import, export, listing, metadata, patch, deletion,
 * revocation, archival and rotation.
 */
public final class KeyManagementOperations {

    /**
     * Each public method forwards to a service taken from this factory on every call. This class
     * holds no key state of its own.
     */
    private final InternalServiceFactory svc;
    private final AnkaSecureOpenApiClient openApiClient;
    private final Logger userLogger;

    /**
     * All three collaborators are required, so a missing one fails here at construction instead of
     * on the first operation.
     */
    public KeyManagementOperations(InternalServiceFactory svc, AnkaSecureOpenApiClient openApiClient, Logger userLogger) {
        this.svc = Objects.requireNonNull(svc, "svc");
        this.openApiClient = Objects.requireNonNull(openApiClient, "openApiClient");
        this.userLogger = Objects.requireNonNull(userLogger, "userLogger");
    }

    /**
     * Generates a new key.
     *
     * @param request key generation parameters
     * @return metadata of the newly created key
     * @throws AnkaSecureSdkException if generation fails
     */
    public KeyMetadata generateKey(KeyRequest request) throws AnkaSecureSdkException {
        // Null is rejected before the timer starts or any service is called.
        Objects.requireNonNull(request, "request");
        // The enabled flag is read from the client on every call. The returned timer is treated as
        // possibly null, so every stop below is guarded.
        TimingMetrics.Timer timer = TimingMetrics.start("generateKey", userLogger, openApiClient.isTimingMetricsEnabled());
        try {
            KeyMetadata result = svc.keys().generateKey(request);
            // The timer is stopped only after the service call returns normally. When the call
            // throws, stop is never reached.
            if (timer != null) timer.stop();
            return result;
        } catch (AnkaSecureSdkException ex) {
            // The exception is rethrown unchanged, so callers see exactly what the service threw.
            throw ex;
        }
    }

    /**
     * Imports external key material.
     *
     * @param keyData spec containing key material and metadata
     * @return spec of the imported key
     * @throws AnkaSecureSdkException if import fails
     */
    public ExportedKeySpec importKey(ImportKeySpec keyData) throws AnkaSecureSdkException {
        Objects.requireNonNull(keyData, "keyData");
        TimingMetrics.Timer timer = TimingMetrics.start("importKey", userLogger, openApiClient.isTimingMetricsEnabled());
        try {
            // Import is served by the migration service, not the keys service, and it yields an
            // ExportedKeySpec rather than KeyMetadata.
            ExportedKeySpec result = svc.migration().importKey(keyData);
            if (timer != null) timer.stop();
            return result;
        } catch (AnkaSecureSdkException ex) {
            throw ex;
        }
    }

    /**
     * Imports a keystore into AnkaSecure.
     *
     * @param keystoreSpec keystore and import options
     * @return import result
     * @throws AnkaSecureSdkException if the import operation fails
     */
    public KeystoreImportResult importKeystore(KeystoreImportSpec keystoreSpec) throws AnkaSecureSdkException {
        Objects.requireNonNull(keystoreSpec, "keystoreSpec");
        TimingMetrics.Timer timer = TimingMetrics.start("importKeystore", userLogger, openApiClient.isTimingMetricsEnabled());
        try {
            KeystoreImportResult result = svc.migration().importKeystore(keystoreSpec);
            if (timer != null) timer.stop();
            return result;
        } catch (AnkaSecureSdkException ex) {
            throw ex;
        }
    }

    /**
     * Exports a key to the specified output path.
     *
     * @param kid    key identifier
     * @param output output file path
     * @throws AnkaSecureSdkException if export fails
     */
    public void exportKey(String kid, Path output) throws AnkaSecureSdkException {
        Objects.requireNonNull(kid, "kid");
        Objects.requireNonNull(output, "output");
        // This overload and the in-memory one both record under the timing name "exportKey", so
        // their timings cannot be told apart by name.
        TimingMetrics.Timer timer = TimingMetrics.start("exportKey", userLogger, openApiClient.isTimingMetricsEnabled());
        try {
            // The key is written to the path by the migration service. Nothing is returned, so a
            // failure surfaces only as an exception.
            svc.migration().exportKeyToFile(kid, output);
            if (timer != null) timer.stop();
        } catch (AnkaSecureSdkException ex) {
            throw ex;
        }
    }

    /**
     * Exports a key directly to memory.
     *
     * @param kid key identifier to export
     * @return exported key material DTO
     * @throws AnkaSecureSdkException if export fails
     */
    public ExportedKeySpec exportKey(String kid) throws AnkaSecureSdkException {
        Objects.requireNonNull(kid, "kid");
        TimingMetrics.Timer timer = TimingMetrics.start("exportKey", userLogger, openApiClient.isTimingMetricsEnabled());
        try {
            // Unlike the file overload, the key material comes back in memory and nothing is
            // written to disk here.
            ExportedKeySpec result = svc.migration().exportKey(kid);
            if (timer != null) timer.stop();
            return result;
        } catch (AnkaSecureSdkException ex) {
            throw ex;
        }
    }

    /**
     * Patches key metadata.
     *
     * @param kid       key identifier
     * @param patchSpec typed SDK patch model; converted internally to a merge-patch map
     * @throws AnkaSecureSdkException if the remote patch fails
     */
    public void patchKey(String kid, PatchKeySpec patchSpec) throws AnkaSecureSdkException {
        Objects.requireNonNull(kid, "kid");
        Objects.requireNonNull(patchSpec, "patchSpec");
        TimingMetrics.Timer timer = TimingMetrics.start("patchKey", userLogger, openApiClient.isTimingMetricsEnabled());
        try {
            // The typed spec becomes a merge-patch map before the remote call. The conversion runs
            // after the timer has started, so it is part of the timed span.
            Map<String, Object> mergePatch = patchSpec.toMergePatch();
            svc.keys().patchKey(kid, mergePatch);
            if (timer != null) timer.stop();
        } catch (AnkaSecureSdkException ex) {
            throw ex;
        }
    }

    /**
     * Lists all keys.
     *
     * @return list of key metadata
     * @throws AnkaSecureSdkException if listing fails
     */
    public List<KeyMetadata> listKeys() throws AnkaSecureSdkException {
        // Shares the timing name "listKeys" with the filtered overload.
        TimingMetrics.Timer timer = TimingMetrics.start("listKeys", userLogger, openApiClient.isTimingMetricsEnabled());
        try {
            List<KeyMetadata> result = svc.keys().listKeys();
            if (timer != null) timer.stop();
            return result;
        } catch (AnkaSecureSdkException ex) {
            throw ex;
        }
    }

    /**
     * Lists keys filtered by the given criteria.
     *
     * @param kty       optional key-type filter
     * @param composite optional composite-key flag
     * @param alg       optional algorithm filter
     * @param status    optional status filter
     * @return list of key metadata matching every non-null filter
     * @throws AnkaSecureSdkException if listing fails
     */
    public List<KeyMetadata> listKeys(String kty, Boolean composite, String alg, String status) throws AnkaSecureSdkException {
        // A null filter matches every key. kty and status are sent as the server query (origin and
        // restricted left unset); the server has no composite or alg filter, so those two are
        // applied here to the returned metadata.
        TimingMetrics.Timer timer = TimingMetrics.start("listKeys", userLogger, openApiClient.isTimingMetricsEnabled());
        try {
            List<KeyMetadata> result = svc.keys().listKeys(null, null, kty, status).stream()
                    .filter(k -> composite == null || composite == k.isComposite())
                    .filter(k -> alg == null || alg.equals(k.getAlg()))
                    .collect(Collectors.toList());
            if (timer != null) timer.stop();
            return result;
        } catch (AnkaSecureSdkException ex) {
            throw ex;
        }
    }

    /**
     * Retrieves metadata for a specific key.
     *
     * @param kid key identifier
     * @return key metadata
     * @throws AnkaSecureSdkException if the key is not found or an error occurs
     */
    public KeyMetadata getKeyMetadata(String kid) throws AnkaSecureSdkException {
        Objects.requireNonNull(kid, "kid");
        TimingMetrics.Timer timer = TimingMetrics.start("getKeyMetadata", userLogger, openApiClient.isTimingMetricsEnabled());
        try {
            KeyMetadata result = svc.keys().getKeyMetadata(kid);
            if (timer != null) timer.stop();
            return result;
        } catch (AnkaSecureSdkException ex) {
            throw ex;
        }
    }

    /**
     * Deletes a key.
     *
     * @param kid key identifier
     * @throws AnkaSecureSdkException if deletion fails
     */
    public void deleteKey(String kid) throws AnkaSecureSdkException {
        Objects.requireNonNull(kid, "kid");
        TimingMetrics.Timer timer = TimingMetrics.start("deleteKey", userLogger, openApiClient.isTimingMetricsEnabled());
        try {
            svc.keys().deleteKey(kid);
            if (timer != null) timer.stop();
        } catch (AnkaSecureSdkException ex) {
            throw ex;
        }
    }

    /**
     * Revokes a key.
     *
     * @param kid key identifier
     * @throws AnkaSecureSdkException if revocation fails
     */
    public void revokeKey(String kid) throws AnkaSecureSdkException {
        Objects.requireNonNull(kid, "kid");
        TimingMetrics.Timer timer = TimingMetrics.start("revokeKey", userLogger, openApiClient.isTimingMetricsEnabled());
        try {
            svc.keys().revokeKey(kid);
            if (timer != null) timer.stop();
        } catch (AnkaSecureSdkException ex) {
            throw ex;
        }
    }

    /**
     * Transitions a key to archived state.
     *
     * @param kid key identifier
     * @throws AnkaSecureSdkException if archival fails
     */
    public void archiveKey(String kid) throws AnkaSecureSdkException {
        Objects.requireNonNull(kid, "kid");
        TimingMetrics.Timer timer = TimingMetrics.start("archiveKey", userLogger, openApiClient.isTimingMetricsEnabled());
        try {
            svc.keys().archiveKey(kid);
            if (timer != null) timer.stop();
        } catch (AnkaSecureSdkException ex) {
            throw ex;
        }
    }

    /**
     * Rotates an existing key into a successor generated from the supplied request.
     *
     * @param baseKid identifier of the key to rotate
     * @param successor key-generation request for the successor key
     * @param acknowledgeCapabilityReduction whether the caller accepts a successor with reduced capabilities
     * @return metadata for the successor key
     * @throws AnkaSecureSdkException if rotation fails
     */
    public KeyMetadata rotateKey(String baseKid, KeyRequest successor, boolean acknowledgeCapabilityReduction)
            throws AnkaSecureSdkException {
        // acknowledgeCapabilityReduction is a primitive and cannot be null, so only the two
        // references are validated.
        Objects.requireNonNull(baseKid, "baseKid");
        Objects.requireNonNull(successor, "successor");
        TimingMetrics.Timer timer = TimingMetrics.start("rotateKey", userLogger, openApiClient.isTimingMetricsEnabled());
        try {
            // The acknowledgement flag is forwarded untouched. Whether a reduced-capability
            // successor is accepted is decided by the keys service, not here.
            KeyMetadata result = svc.keys().rotateKey(baseKid, successor, acknowledgeCapabilityReduction);
            if (timer != null) timer.stop();
            return result;
        } catch (AnkaSecureSdkException ex) {
            throw ex;
        }
    }
}
