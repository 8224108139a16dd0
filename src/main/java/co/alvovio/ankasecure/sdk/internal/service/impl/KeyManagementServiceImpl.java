package co.alvovio.ankasecure.sdk.internal.service.impl;

import co.alvovio.ankasecure.openapi.client.AnkaSecureOpenApiClient;
import co.alvovio.ankasecure.sdk.exception.AnkaSecureSdkException;
import co.alvovio.ankasecure.sdk.internal.service.KeyManagementService;
import co.alvovio.ankasecure.sdk.internal.util.ExceptionTranslator;
import co.alvovio.ankasecure.sdk.internal.util.SdkCall;
import co.alvovio.ankasecure.sdk.model.AlgorithmFilter;
import co.alvovio.ankasecure.sdk.model.AlgorithmInfo;
import co.alvovio.ankasecure.sdk.model.ExportedKeySpec;
import co.alvovio.ankasecure.sdk.model.KeyMetadata;
import co.alvovio.ankasecure.sdk.model.KeyOrigin;
import co.alvovio.secure.client.invoker.ApiException;
import co.alvovio.secure.client.model.KeyExportResponse;
import co.alvovio.secure.client.model.KeyRequest;
import co.alvovio.secure.client.model.KeySummaryResponse;
import co.alvovio.secure.client.model.ListKeysResponse;
import co.alvovio.secure.client.model.RotationRequest;
import co.alvovio.secure.client.model.SupportedAlgorithm;

import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of {@link KeyManagementService} that uses the AnkaSecure OpenAPI client to manage keys.
 * It provides methods for generating, deleting, archiving, revoking, listing, retrieving metadata,
 * rotating, and patching keys.
 */
public final class KeyManagementServiceImpl implements KeyManagementService {

    private static final Logger log = LoggerFactory.getLogger(KeyManagementServiceImpl.class);
    /**
     * The bundle is looked up once per instance. If "messages-sdk" cannot be found, construction
     * fails with MissingResourceException.
     */
    private final ResourceBundle msg = ResourceBundle.getBundle("messages-sdk");
    private final AnkaSecureOpenApiClient api;

    /**
     * Constructs a new KeyManagementServiceImpl with the specified OpenAPI client.
     *
     * @param api The AnkaSecure OpenAPI client to use for key management operations.
     */
    public KeyManagementServiceImpl(AnkaSecureOpenApiClient api) {
        // The client is checked at construction, so service calls never meet a null api.
        this.api = Objects.requireNonNull(api, "api");
    }

    /**
     * Generates a new key with the specified parameters.
     *
     * @param request The key generation request containing key parameters
     * @return The metadata of the generated key
     * @throws AnkaSecureSdkException If there is an error generating the key
     * @throws NullPointerException   If request is null or any of its required fields are null
     */
    @Override
    public KeyMetadata generateKey(KeyRequest request) throws AnkaSecureSdkException {
        // These checks fail before any network call. kid and kty must also be non-null because
        // Map.of below rejects null values.
        Objects.requireNonNull(request, "request");
        Objects.requireNonNull(request.getKid(), "request.kid");
        Objects.requireNonNull(request.getKty(), "request.kty");
        Objects.requireNonNull(request.getAlg(), "request.alg");

        log.debug("generateKey ⇒ kid={}, kty={}, alg={}",
                request.getKid(), request.getKty(), request.getAlg());

        return SdkCall.of(
                "generateKeyError",
                Map.of("kid", request.getKid(), "kty", request.getKty()),
                () -> mapToKeyMetadata(api.generateKey(request)),
                request.getKid(), request.getKty()
        );
    }

    /**
     * Deletes a key with the specified ID.
     *
     * @param kid The key ID to delete
     * @throws AnkaSecureSdkException If there is an error deleting the key
     */
    @Override
    public void deleteKey(String kid) throws AnkaSecureSdkException {
        // The error arguments go through Map.of, which rejects null values, so translation needs a
        // non-null kid. The same holds for archiveKey, revokeKey, getKeyMetadata and patchKey.
        try {
            api.deleteKey(kid);
            // The log line is written only after the call returns. A failed delete is reported
            // only through the thrown exception.
            log.info("Key deleted ⇒ kid='{}'", kid);
        } catch (ApiException ex) {
            throw ExceptionTranslator.translateI18n(
                    "deleteKeyError", ex,
                    Map.of("kid", kid),
                    kid, ex.getMessage());
        }
    }

    /**
     * Archives a key with the specified ID.
     *
     * @param kid The key ID to archive
     * @throws AnkaSecureSdkException If there is an error archiving the key
     */
    @Override
    public void archiveKey(String kid) throws AnkaSecureSdkException {
        try {
            api.archiveKey(kid);
            log.info("Key archived ⇒ kid='{}'", kid);
        } catch (ApiException ex) {
            throw ExceptionTranslator.translateI18n(
                    "archiveKeyError", ex,
                    Map.of("kid", kid),
                    kid, ex.getMessage());
        }
    }

    /**
     * Revokes a key with the specified ID.
     *
     * @param kid The key ID to revoke
     * @throws AnkaSecureSdkException If there is an error revoking the key
     */
    @Override
    public void revokeKey(String kid) throws AnkaSecureSdkException {
        try {
            api.revokeKey(kid);
            log.info("Key revoked ⇒ kid='{}'", kid);
        } catch (ApiException ex) {
            throw ExceptionTranslator.translateI18n(
                    "revokeKeyError", ex,
                    Map.of("kid", kid),
                    kid, ex.getMessage());
        }
    }

    /**
     * Lists all keys available.
     *
     * @return A list of key metadata
     * @throws AnkaSecureSdkException If there is an error listing the keys
     */
    @Override
    public List<KeyMetadata> listKeys() throws AnkaSecureSdkException {
        // Usar el método sobrecargado con parámetros nulos
        return listKeys(null, null, null, null);
    }

    /**
     * Lists all keys available with filtering.
     *
     * @param origin     Filter by key origin (GENERATED, IMPORTED)
     * @param restricted Filter by key restriction status
     * @param kty        Filter by key type
     * @param status     Filter by key status
     * @return A list of key metadata
     * @throws AnkaSecureSdkException If there is an error listing the keys
     */
    @Override
    public List<KeyMetadata> listKeys(String origin, Boolean restricted, String kty, String status) throws AnkaSecureSdkException {
        try {
            // Llamar al endpoint para obtener los datos de la API
            ListKeysResponse rsp = api.listKeys(origin, restricted, kty, status);
            // Si no hay datos, devolver una lista vacía
            if (rsp.getKeys() == null || rsp.getKeys().isEmpty()) {
                return Collections.emptyList();
            }
            return rsp.getKeys()
                    .stream()
                    .map(this::mapToKeyMetadata)
                    .collect(Collectors.toList());
        } catch (ApiException ex) {
            // Listing has no kid, so the placeholder map is empty and only the client message is
            // passed as an argument.
            throw ExceptionTranslator.translateI18n(
                    "listKeysError", ex,
                    Collections.emptyMap(),
                    ex.getMessage());
        }
    }

    /**
     * Fetches one key's metadata. A null response maps to null instead of throwing.
     */
    @Override
    public KeyMetadata getKeyMetadata(String kid) throws AnkaSecureSdkException {
        try {
            KeySummaryResponse response = api.getKeyMetadata(kid);
            return mapToKeyMetadata(response);
        } catch (ApiException ex) {
            throw ExceptionTranslator.translateI18n(
                    "getKeyMetadataError", ex,
                    Map.of("kid", kid),
                    kid, ex.getMessage());
        }
    }

    /**
     * Rotates a key with the specified ID.
     *
     * @param baseKid The base key ID to rotate
     * @param successor           The key properties for the successor key
     * @param acknowledgeCapabilityReduction Whether to acknowledge capability reduction during rotation
     * @return The metadata of the rotated key
     * @throws AnkaSecureSdkException If there is an error rotating the key
     * @throws NullPointerException   If baseKid, successor, or successor.kid is null
     */
    @Override
    public KeyMetadata rotateKey(String baseKid,
                                 KeyRequest successor,
                                 boolean acknowledgeCapabilityReduction) throws AnkaSecureSdkException {
        // baseKid must be non-null for Map.of below. successor.kty is only logged and may be null.
        Objects.requireNonNull(baseKid, "baseKid");
        Objects.requireNonNull(successor, "successor");
        Objects.requireNonNull(successor.getKid(), "successor.kid");

        log.debug("rotateKey ⇒ baseKid={}, newKid={}, kty={}, ackCapReduction={}",
                baseKid, successor.getKid(), successor.getKty(),
                acknowledgeCapabilityReduction);

        // The acknowledgement is a primitive, so false is sent explicitly and never left unset.
        RotationRequest request =
                new RotationRequest()
                        .newKey(successor)
                        .acknowledgeCapabilityReduction(acknowledgeCapabilityReduction);

        // Error placeholders refer to the base key, not the successor.
        return SdkCall.of(
                "rotateKeyError",
                Map.of("kid", baseKid),
                () -> mapToKeyMetadata(api.createRotation(baseKid, request)),
                baseKid
        );
    }

    /**
     * Patches a key with the specified merge patch document.
     *
     * @param kid      The key ID to patch
     * @param mergePatch The merge patch document containing the fields to update
     * @throws AnkaSecureSdkException If there is an error patching the key
     */
    @Override
    public void patchKey(String kid, Object mergePatch) throws AnkaSecureSdkException {
        try {
            // mergePatch is passed to the client unchanged, and the success line is logged only
            // after the call returns.
            api.patchKey(kid, mergePatch);
            log.info("Key patched ⇒ kid='{}'", kid);
        } catch (ApiException ex) {
            throw ExceptionTranslator.translateI18n(
                    "patchKeyError", ex,
                    Map.of("kid", kid),
                    kid, ex.getMessage());
        }
    }

    private static final class Time {
        private static ZonedDateTime safe(OffsetDateTime odt) {
            return odt == null ? null : odt.atZoneSameInstant(ZoneOffset.UTC);
        }
    }

    /**
     * Gets information about supported cryptographic algorithms.
     *
     * @return A list of algorithm information objects for all supported algorithms
     * @throws AnkaSecureSdkException If there is an error retrieving the algorithms
     */
    @Override
    public List<AlgorithmInfo> getSupportedAlgorithms() throws AnkaSecureSdkException {
        // A null filter means every supported algorithm is requested.
        return getSupportedAlgorithms(null);
    }
    
    /**
     * Gets information about supported cryptographic algorithms with optional filtering.
     *
     * @param filter Optional filter to apply to the results (can be null for no filtering)
     * @return A list of algorithm information objects matching the filter criteria
     * @throws AnkaSecureSdkException If there is an error retrieving the algorithms
     */
    @Override
    public List<AlgorithmInfo> getSupportedAlgorithms(AlgorithmFilter filter) throws AnkaSecureSdkException {
        try {
            // Extract filter parameters
            String category = null;
            String status = null;
            Integer minLevel = null;
            Integer maxLevel = null;
            Set<String> keyOps = null;
            Set<String> standards = null;
            Set<String> kty = null;
            Set<String> alg = null;
            
            if (filter != null) {
                // Enum filters are sent by name(). A null filter, or a null field in it, leaves
                // the matching parameter null.
                category = filter.getCategory() != null ? filter.getCategory().name() : null;
                status = filter.getStatus() != null ? filter.getStatus().name() : null;
                minLevel = filter.getMinSecurityLevel();
                maxLevel = filter.getMaxSecurityLevel();
                keyOps = filter.getKeyOps();
                standards = filter.getStandards();
                kty = filter.getKty();
                alg = filter.getAlg();
            }
            
            List<SupportedAlgorithm> svc = api.getSupportedAlgorithms(
                category, status, minLevel, maxLevel, keyOps, standards, kty, alg);
            // The capacity is sized to the response, and the output keeps the service's order.
            List<AlgorithmInfo> out = new ArrayList<>(svc.size());
            // Each element goes through mapToAlgorithmInfo, so its status and category name rules
            // apply to every entry.
            for (SupportedAlgorithm s : svc) out.add(mapToAlgorithmInfo(s));
            return out;
        } catch (ApiException ex) {
            // As with listing, there is no kid, so the placeholder map is empty.
            throw ExceptionTranslator.translateI18n(
                    "getSupportedAlgorithmsError", ex,
                    Collections.emptyMap(),
                    ex.getMessage());
        }
    }


    /**
     * Mapea de SupportedAlgorithm (OpenAPI) a AlgorithmInfo (dominio) sin usar reflexión.
     */
    private AlgorithmInfo mapToAlgorithmInfo(SupportedAlgorithm s) {
        AlgorithmInfo ai = new AlgorithmInfo();
        ai.setKty(s.getKty());
        ai.setAlg(s.getAlg());
        ai.setKeyOps(s.getKeyOps());
        // Status has no null guard, unlike category. getValue() must equal an AlgorithmInfo.Status
        // constant name exactly, or valueOf throws IllegalArgumentException.
        ai.setStatus(AlgorithmInfo.Status.valueOf(s.getStatus().getValue())); // enums distintos -> usar getValue()
        ai.setSunsetDate(s.getSunsetDate());
        ai.setAdvisory(s.getAdvisory());
        ai.setSecurityLevel(s.getSecurityLevel());
        ai.setStandards(s.getStandards());
        ai.setCategory(
                s.getCategory() != null
                        ? AlgorithmInfo.Category.valueOf(s.getCategory().getValue()) // nombres de enum coinciden
                        : null
        );
        return ai;
    }

    /**
     * Maps a KeyExportResponse to an ExportedKeySpec.
     * <p>
     * This method handles the conversion of timestamp strings to ZonedDateTime objects
     * and copies all relevant fields from the response to the specification object.
     * </p>
     *
     * @param dto The KeyExportResponse to map
     * @return An ExportedKeySpec containing the mapped data
     */
    private ExportedKeySpec mapExport(KeyExportResponse dto) {
        ExportedKeySpec r = new ExportedKeySpec();
        r.setKid(dto.getKid());
        r.setKty(dto.getKty());
        r.setAlg(dto.getAlg());
        r.setPublicKey(dto.getPublicKey());
        r.setKeyOps(dto.getKeyOps());
        r.setExportable(dto.getExportable());
        r.setUsageCount(dto.getUsageCount());
        r.setSoftUsageLimit(dto.getSoftUsageLimit());
        r.setMaxUsageLimit(dto.getMaxUsageLimit());
        r.setStatus(dto.getStatus());
        r.setNextKid(dto.getNextKid());
        r.setPreviousKid(dto.getPreviousKid());
        
        // Handle date fields - parse ISO strings to ZonedDateTime
        if (isNotBlank(dto.getCreatedAt()))        r.setCreatedAt(ZonedDateTime.parse(dto.getCreatedAt()));
        if (isNotBlank(dto.getExpiresAt()))        r.setExpiresAt(ZonedDateTime.parse(dto.getExpiresAt()));
        if (isNotBlank(dto.getSoftLimitExpiration())) r.setSoftLimitExpiration(ZonedDateTime.parse(dto.getSoftLimitExpiration()));
        if (isNotBlank(dto.getLastUsedAt()))       r.setLastUsedAt(ZonedDateTime.parse(dto.getLastUsedAt()));
        
        return r;
    }

    /**
     * Maps a KeySummaryResponse to a KeyMetadata object.
     * <p>
     * This method handles the conversion of timestamp strings to ZonedDateTime objects
     * and copies all relevant fields from the response to the KeyMetadata object.
     * </p>
     *
     * @param dto The KeySummaryResponse to map
     * @return A KeyMetadata object containing the mapped data
     */
    private KeyMetadata mapToKeyMetadata(KeySummaryResponse dto) {
        // A null summary gives null metadata. In listKeys a null entry becomes a null element of
        // the returned list.
        if (dto == null) {
            return null;
        }

        // Convert date strings to ZonedDateTime
        ZonedDateTime createdAt = isNotBlank(dto.getCreatedAt()) ? ZonedDateTime.parse(dto.getCreatedAt()) : null;
        ZonedDateTime expiresAt = isNotBlank(dto.getExpiresAt()) ? ZonedDateTime.parse(dto.getExpiresAt()) : null;
        ZonedDateTime softLimitExpiration = isNotBlank(dto.getSoftLimitExpiration()) ? ZonedDateTime.parse(dto.getSoftLimitExpiration()) : null;
        
        // Map KeySummaryResponse.OriginEnum to KeyOrigin
        KeyOrigin origin = mapOrigin(dto.getOrigin());

        // The arguments are positional and several share a type (kid, kty, alg, nextKid,
        // previousKid are passed as-is). A swap would still compile, so keep this order in step
        // with the KeyMetadata constructor.
        return new KeyMetadata(
                dto.getKid(),
                dto.getKty(),
                dto.getAlg(),
                dto.getKdf(),
                dto.getKeyOps(),
                dto.getExportable(),
                origin,
                dto.getRestricted(),
                dto.getStatus(),
                createdAt,
                expiresAt,
                softLimitExpiration,
                dto.getUsageCount(),
                dto.getSoftUsageLimit(),
                dto.getMaxUsageLimit(),
                dto.getNextKid(),
                dto.getPreviousKid()
        );
    }
    
    /**
     * Maps a KeySummaryResponse.OriginEnum to the appropriate KeyOrigin enum value.
     * <p>
     * This method converts the OriginEnum from the API response to the KeyOrigin enum
     * used in the SDK domain model.
     * </p>
     *
     * @param origin The KeySummaryResponse.OriginEnum to map
     * @return The corresponding KeyOrigin enum value, or null if origin is null
     */
    private KeyOrigin mapOrigin(KeySummaryResponse.OriginEnum origin) {
        if (origin == null) {
            return null;
        }
        // Only the two known origins map. Null was already returned above.
        switch (origin) {
            case GENERATED:
                return KeyOrigin.GENERATED;
            case IMPORTED:
                return KeyOrigin.IMPORTED;
            default:
                // This is reached only if OriginEnum holds a constant other than GENERATED or
                // IMPORTED at run time. The mapping then fails loudly instead of returning null,
                // which would be confused with an absent origin.
                throw new IncompatibleClassChangeError();
        }
    }

    /**
     * Maps a KeyExportResponse.OriginEnum to the appropriate KeyOrigin enum value.
     * <p>
     * This method converts the OriginEnum from the API response to the KeyOrigin enum
     * used in the SDK domain model.
     * </p>
     *
     * @param origin The KeyExportResponse.OriginEnum to map
     * @return The corresponding KeyOrigin enum value, or null if origin is null
     */
    private KeyOrigin mapOrigin(KeyExportResponse.OriginEnum origin) {
        if (origin == null) {
            return null;
        }
        switch (origin) {
            case GENERATED:
                return KeyOrigin.GENERATED;
            case IMPORTED:
                return KeyOrigin.IMPORTED;
            default:
                throw new IncompatibleClassChangeError();
        }
    }

    /**
     * Checks if a string is not null and not blank (empty or containing only whitespace).
     *
     * @param s The string to check
     * @return true if the string is not null and not blank, false otherwise
     */
    private static boolean isNotBlank(String s) {
        // Whitespace-only strings count as absent, so parse never sees text made only of blanks.
        return s != null && !s.isBlank();
    }
}
