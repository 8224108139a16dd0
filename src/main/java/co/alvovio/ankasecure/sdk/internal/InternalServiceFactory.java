/*
 * Builds one implementation of each of the five internal services from a single
 * AnkaSecureOpenApiClient when constructed, and hands out those same instances through its
 * accessors. Every service receives the same client reference, so they share whatever connection
 * and configuration that client holds.
 */
package co.alvovio.ankasecure.sdk.internal;

import co.alvovio.ankasecure.openapi.client.AnkaSecureOpenApiClient;
import co.alvovio.ankasecure.sdk.internal.service.CombinedOperationsService;
import co.alvovio.ankasecure.sdk.internal.service.CryptoService;
import co.alvovio.ankasecure.sdk.internal.service.KeyManagementService;
import co.alvovio.ankasecure.sdk.internal.service.MigrationService;
import co.alvovio.ankasecure.sdk.internal.service.SignatureService;
import co.alvovio.ankasecure.sdk.internal.service.impl.CombinedOperationsServiceImpl;
import co.alvovio.ankasecure.sdk.internal.service.impl.CryptoServiceImpl;
import co.alvovio.ankasecure.sdk.internal.service.impl.KeyManagementServiceImpl;
import co.alvovio.ankasecure.sdk.internal.service.impl.MigrationServiceImpl;
import co.alvovio.ankasecure.sdk.internal.service.impl.SignatureServiceImpl;

/**
 * Internal factory for service implementations. Centralizes construction to simplify wiring of {@code api}.
 */
public final class InternalServiceFactory {
    /**
     * Final and assigned once in the constructor, so each accessor returns the same object on
     * every call.
     */
    private final CryptoService crypto;
    private final KeyManagementService keys;
    private final SignatureService signature;
    private final MigrationService migration;
    private final CombinedOperationsService combinedOps;

    /**
     * CombinedOperationsServiceImpl, built last, rejects a null client with a
     * NullPointerException, so passing null never yields a usable factory.
     */
    public InternalServiceFactory(AnkaSecureOpenApiClient api) {
        this.crypto = new CryptoServiceImpl(api);
        this.keys = new KeyManagementServiceImpl(api);
        this.signature = new SignatureServiceImpl(api);
        this.migration = new MigrationServiceImpl(api);
        this.combinedOps = new CombinedOperationsServiceImpl(api);
    }

    public CryptoService crypto() { return crypto; }
    public KeyManagementService keys() { return keys; }
    /**
     * The accessor is named sig while the field is named signature, so callers reach the signature
     * service through sig().
     */
    public SignatureService sig() { return signature; }
    public MigrationService migration() { return migration; }
    public CombinedOperationsService combinedOperations() { return combinedOps; }
}
