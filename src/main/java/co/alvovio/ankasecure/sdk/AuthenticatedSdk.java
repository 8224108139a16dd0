/*
 * Exposes every client-side cryptographic call (encrypt, sign, key management, combined flows,
 * PKCS#7 utilities and the algorithm catalog) behind one object built from a bearer token and an
 * API client. The constructor creates a single InternalServiceFactory and six operation objects,
 * and each of them receives that factory, the same client and the user-facing logger; almost every
 * public method forwards its arguments unchanged to one of them. Three file methods pick a compact
 * or a streaming variant: encryptFile and signFile ask StreamingThresholdHelper, while decryptFile
 * and reencryptFile inspect the envelope format. Token expiry is read locally from the token's
 * payload, without any network call.
 */
package co.alvovio.ankasecure.sdk;

import co.alvovio.ankasecure.openapi.client.AnkaSecureOpenApiClient;
import co.alvovio.ankasecure.sdk.exception.AnkaSecureSdkException;
import co.alvovio.ankasecure.sdk.internal.InternalServiceFactory;
import co.alvovio.ankasecure.sdk.internal.util.EnvelopeFormatDetector;
import co.alvovio.ankasecure.sdk.internal.util.StreamingThresholdHelper;
import co.alvovio.ankasecure.sdk.model.AlgorithmFilter;
import co.alvovio.ankasecure.sdk.model.AlgorithmInfo;
import co.alvovio.ankasecure.sdk.model.DecryptResult;
import co.alvovio.ankasecure.sdk.model.DecryptResultMetadata;
import co.alvovio.ankasecure.sdk.model.DecryptVerifyResult;
import co.alvovio.ankasecure.sdk.model.EncryptResult;
import co.alvovio.ankasecure.sdk.model.ExportedKeySpec;
import co.alvovio.ankasecure.sdk.model.ImportKeySpec;
import co.alvovio.ankasecure.sdk.model.KeyMetadata;
import co.alvovio.ankasecure.sdk.model.KeystoreImportResult;
import co.alvovio.ankasecure.sdk.model.KeystoreImportSpec;
import co.alvovio.ankasecure.sdk.model.MigrationWorkflowResult;
import co.alvovio.ankasecure.sdk.model.PatchKeySpec;
import co.alvovio.ankasecure.sdk.model.ReencryptResult;
import co.alvovio.ankasecure.sdk.model.ResignResult;
import co.alvovio.ankasecure.sdk.model.SignEncryptResult;
import co.alvovio.ankasecure.sdk.model.SignResult;
import co.alvovio.ankasecure.sdk.model.VerifySignatureResult;
import co.alvovio.ankasecure.sdk.operations.AlgorithmCatalogOperations;
import co.alvovio.ankasecure.sdk.operations.CombinedOperations;
import co.alvovio.ankasecure.sdk.operations.EncryptionOperations;
import co.alvovio.ankasecure.sdk.operations.KeyManagementOperations;
import co.alvovio.ankasecure.sdk.operations.SignatureOperations;
import co.alvovio.ankasecure.sdk.operations.UtilityOperations;
import co.alvovio.secure.client.model.KeyRequest;
import co.alvovio.secure.client.model.Pkcs7AnalysisRequest;
import co.alvovio.secure.client.model.Pkcs7AnalysisResponse;
import co.alvovio.secure.client.model.Pkcs7AnalysisStreamRequest;
import co.alvovio.secure.client.model.Pkcs7ConversionRequest;
import co.alvovio.secure.client.model.Pkcs7ConversionResponse;
import co.alvovio.secure.client.model.Pkcs7ConversionStreamRequest;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.Base64;
import java.util.List;
import java.util.Objects;
import java.util.ResourceBundle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Authenticated SDK implementation with all cryptographic operations.
 * Provides encrypt/decrypt, sign/verify, and key management operations.
 * <p>
 * This implementation delegates to specialized operation classes:
 * <ul>
 *   <li>{@link EncryptionOperations} - Encrypt, decrypt, file encryption</li>
 *   <li>{@link SignatureOperations} - Sign, verify signatures</li>
 *   <li>{@link KeyManagementOperations} - Generate, import, export, rotate keys</li>
 *   <li>{@link CombinedOperations} - Composite operations (reencrypt, resign, etc.)</li>
 *   <li>{@link UtilityOperations} - PKCS#7 analysis, migration workflows</li>
 *   <li>{@link AlgorithmCatalogOperations} - Supported algorithm catalog</li>
 * </ul>
 */
public final class AuthenticatedSdk {


    // User-facing logger
    private static final Logger userLogger = LoggerFactory.getLogger("co.alvovio.cli.user");

    // Developer logger
    private static final Logger devLogger = LoggerFactory.getLogger("co.alvovio.cli.dev");

    /**
     * Within this class it is read only by getTokenExpiration; it is not passed to the service
     * factory or to any operation object.
     */
    private final String accessToken;
    private final ResourceBundle messages;
    /**
     * Shared by reference with the service factory and all six operation objects, so they all send
     * requests through this one client.
     */
    private final AnkaSecureOpenApiClient openApiClient;

    // Internal service factory
    private final InternalServiceFactory svc;

    // Specialized operation classes
    private final EncryptionOperations encryption;
    /**
     * Each operation object is built once in the constructor and reused for every call on this
     * instance.
     */
    private final SignatureOperations signature;
    private final KeyManagementOperations keyManagement;
    private final CombinedOperations combined;
    private final UtilityOperations utility;
    private final AlgorithmCatalogOperations algorithmCatalog;

    /**
     * Package-private, so instances are created only from inside this package; a null argument
     * fails at once with a NullPointerException naming the parameter, before any operation object
     * exists.
     */
    AuthenticatedSdk(String accessToken, AnkaSecureOpenApiClient openApiClient, ResourceBundle messages) {
        this.accessToken = Objects.requireNonNull(accessToken, "accessToken");
        this.openApiClient = Objects.requireNonNull(openApiClient, "openApiClient");
        this.messages = Objects.requireNonNull(messages, "messages");

        // Initialize internal service factory
        this.svc = new InternalServiceFactory(openApiClient);

        // Initialize specialized operation classes
        this.encryption = new EncryptionOperations(svc, openApiClient, userLogger);
        this.signature = new SignatureOperations(svc, openApiClient, userLogger);
        this.keyManagement = new KeyManagementOperations(svc, openApiClient, userLogger);
        this.combined = new CombinedOperations(svc, openApiClient, userLogger);
        this.utility = new UtilityOperations(svc, openApiClient, userLogger);
        this.algorithmCatalog = new AlgorithmCatalogOperations(svc, openApiClient, userLogger);

        // getTokenExpiration catches its own exceptions and returns null, so a malformed token
        // only logs null here and never stops construction; the value is computed even when debug
        // logging is off.
        devLogger.debug("AuthenticatedSdk created with token expiring at: {}", getTokenExpiration());
    }

    /**
     * Checks if the OAuth access token is expired.
     *
     * @return true if token is expired or unparseable
     */
    public boolean isTokenExpired() {
        try {
            Instant expiration = getTokenExpiration();
            // A token with no readable expiry counts as expired, so callers will treat it as
            // unusable rather than valid forever.
            if (expiration == null) {
                return true;
            }
            // isAfter is strict and no leeway is applied: at the exact expiry instant the token
            // still reports as not expired, and it reports as expired one nanosecond later.
            return Instant.now().isAfter(expiration);
        } catch (Exception e) {
            // Any failure while reading the expiry is logged and treated as expired, so this
            // method itself never throws.
            devLogger.warn("Failed to parse token expiration, treating as expired", e);
            return true;
        }
    }

    /**
     * Gets the token expiration timestamp.
     *
     * @return expiration instant, or null if not parseable
     */
    public Instant getTokenExpiration() {
        try {
            // The argument is a regex, so the dot must be escaped; String.split also drops
            // trailing empty segments, so a token such as "a.b." yields two parts and is rejected
            // below.
            String[] parts = accessToken.split("\\.");
            // Only a three-segment token is accepted, and the middle segment is taken as the
            // claims payload; a five-segment token or a plain opaque string returns null.
            if (parts.length != 3) {
                return null;
            }

            // The URL-safe Base64 alphabet is used, and the decoder accepts an unpadded segment;
            // characters outside that alphabet throw IllegalArgumentException, which the catch
            // below turns into null.
            byte[] payloadBytes = Base64.getUrlDecoder().decode(parts[1]);
            String payload = new String(payloadBytes);

            // A payload that is not a JSON object makes getAsJsonObject throw, and that also ends
            // in null.
            JsonObject json = JsonParser.parseString(payload).getAsJsonObject();
            if (!json.has("exp")) {
                return null;
            }

            // The exp value is read as whole seconds since the epoch; for example exp = 3600 gives
            // an instant one hour after the epoch. A non-numeric value throws and yields null.
            long expSeconds = json.get("exp").getAsLong();
            return Instant.ofEpochSecond(expSeconds);
        } catch (Exception e) {
            devLogger.debug("Failed to extract token expiration", e);
            return null;
        }
    }

    // ==================== Encryption Operations ====================

    public EncryptResult encrypt(String kid, byte[] plaintext) throws AnkaSecureSdkException {
        return encryption.encrypt(kid, plaintext);
    }

    public EncryptResult encryptFileCompact(String kid, Path input, Path output) throws AnkaSecureSdkException {
        return encryption.encryptFileCompact(kid, input, output);
    }

    public EncryptResult encryptFile(String kid, Path input, Path output) throws AnkaSecureSdkException, IOException {
        // The choice depends only on what StreamingThresholdHelper decides for the input path;
        // both branches produce an EncryptResult, so callers need not know which mode ran.
        if (StreamingThresholdHelper.shouldUseStreaming(input)) {
            // Files.size can throw IOException, for example if the file is removed after the
            // check, which is why this method declares IOException as well as the SDK exception.
            devLogger.debug("Auto-streaming: {} bytes, using streaming mode", Files.size(input));
            return encryptFileStream(kid, input, output);
        } else {
            devLogger.debug("Auto-streaming: {} bytes, using compact mode", Files.size(input));
            return encryptFileCompact(kid, input, output);
        }
    }

    public EncryptResult encryptFileStream(String kid, Path input, Path output) throws AnkaSecureSdkException {
        return encryption.encryptFileStream(kid, input, output);
    }

    public DecryptResult decrypt(String ciphertextJwe) throws AnkaSecureSdkException {
        return encryption.decrypt(ciphertextJwe);
    }

    public DecryptResultMetadata decryptFileCompact(Path input, Path output) throws AnkaSecureSdkException {
        return encryption.decryptFileCompact(input, output);
    }

    public DecryptResultMetadata decryptFile(Path input, Path output) throws AnkaSecureSdkException, IOException {
        // The envelope's format decides, not its size: a streamed JWET multipart starts with "--",
        // anything else is read as a compact JWE.
        if (EnvelopeFormatDetector.isStreamingArtifact(input)) {
            // The log line reports the size, but here the size did not drive the choice; only the
            // format detector did.
            devLogger.debug("Auto-streaming: {} bytes, using streaming mode", Files.size(input));
            return decryptFileStream(input, output);
        } else {
            devLogger.debug("Auto-streaming: {} bytes, using compact mode", Files.size(input));
            return decryptFileCompact(input, output);
        }
    }

    public DecryptResultMetadata decryptFileStream(Path input, Path output) throws AnkaSecureSdkException {
        return encryption.decryptFileStream(input, output);
    }

    // ==================== Signature Operations ====================

    public SignResult sign(String kid, byte[] data) throws AnkaSecureSdkException {
        return signature.sign(kid, data);
    }

    public SignResult signFileCompact(String kid, Path input, Path output) throws AnkaSecureSdkException {
        return signature.signFileCompact(kid, input, output);
    }

    /**
     * Uses the same helper and fallback rule as encryptFile, so a given input file takes the same
     * mode for signing as for encryption.
     */
    public SignResult signFile(String kid, Path input, Path output) throws AnkaSecureSdkException, IOException {
        if (StreamingThresholdHelper.shouldUseStreaming(input)) {
            devLogger.debug("Auto-streaming: {} bytes, using streaming mode", Files.size(input));
            return signFileStream(kid, input, output);
        } else {
            devLogger.debug("Auto-streaming: {} bytes, using compact mode", Files.size(input));
            return signFileCompact(kid, input, output);
        }
    }

    public SignResult signFileStream(String kid, Path input, Path output) throws AnkaSecureSdkException {
        return signature.signFileStream(kid, input, output);
    }

    /**
     * Verifies a JWS read from a file, whereas verifySignature takes the token as a string and
     * verifySignatureStream checks a data file against a separate signature file.
     */
    public VerifySignatureResult verifySignatureCompact(Path jwsFile) throws AnkaSecureSdkException {
        return signature.verifySignatureCompact(jwsFile);
    }

    public VerifySignatureResult verifySignature(String jws) throws AnkaSecureSdkException {
        return signature.verifySignature(jws);
    }

    public VerifySignatureResult verifySignatureStream(Path dataFile, Path signatureFile) throws AnkaSecureSdkException {
        return signature.verifySignatureStream(dataFile, signatureFile);
    }

    // ==================== Key Management Operations ====================

    public KeyMetadata generateKey(KeyRequest request) throws AnkaSecureSdkException {
        return keyManagement.generateKey(request);
    }

    public ExportedKeySpec importKey(ImportKeySpec keyData) throws AnkaSecureSdkException {
        return keyManagement.importKey(keyData);
    }

    /**
     * This overload writes the exported key to the given path and returns nothing; the overload
     * below returns the exported spec to the caller instead.
     */
    public void exportKey(String kid, Path output) throws AnkaSecureSdkException {
        keyManagement.exportKey(kid, output);
    }

    public ExportedKeySpec exportKey(String kid) throws AnkaSecureSdkException {
        return keyManagement.exportKey(kid);
    }

    public KeystoreImportResult importKeystore(KeystoreImportSpec keystoreSpec) throws AnkaSecureSdkException {
        return keyManagement.importKeystore(keystoreSpec);
    }

    public void patchKey(String kid, PatchKeySpec patchSpec) throws AnkaSecureSdkException {
        keyManagement.patchKey(kid, patchSpec);
    }

    public List<KeyMetadata> listKeys() throws AnkaSecureSdkException {
        return keyManagement.listKeys();
    }

    /**
     * All four filters are forwarded exactly as given; any handling of null filters is left to
     * KeyManagementOperations.
     */
    public List<KeyMetadata> listKeys(String kty, Boolean composite, String alg, String status) throws AnkaSecureSdkException {
        return keyManagement.listKeys(kty, composite, alg, status);
    }

    public KeyMetadata getKeyMetadata(String kid) throws AnkaSecureSdkException {
        return keyManagement.getKeyMetadata(kid);
    }

    public void deleteKey(String kid) throws AnkaSecureSdkException {
        keyManagement.deleteKey(kid);
    }

    public void revokeKey(String kid) throws AnkaSecureSdkException {
        keyManagement.revokeKey(kid);
    }

    public void archiveKey(String kid) throws AnkaSecureSdkException {
        keyManagement.archiveKey(kid);
    }

    /**
     * The acknowledgement flag is passed through untouched; this class does not inspect it or
     * compare the successor request with the base key.
     */
    public KeyMetadata rotateKey(String baseKid, KeyRequest successor, boolean acknowledgeCapabilityReduction) throws AnkaSecureSdkException {
        return keyManagement.rotateKey(baseKid, successor, acknowledgeCapabilityReduction);
    }

    // ==================== Combined Operations ====================

    public ReencryptResult reencrypt(String newKid, String jweToken) throws AnkaSecureSdkException {
        return combined.reencrypt(newKid, jweToken);
    }

    public ReencryptResult reencryptFileCompact(String newKid, Path input, Path output) throws AnkaSecureSdkException {
        return combined.reencryptFileCompact(newKid, input, output);
    }

    public ReencryptResult reencryptFile(String newKid, Path input, Path output) throws AnkaSecureSdkException, IOException {
        // The same format-based dispatch as decryptFile.
        if (EnvelopeFormatDetector.isStreamingArtifact(input)) {
            devLogger.debug("Auto-streaming: {} bytes, using streaming mode", Files.size(input));
            // Auto-dispatch never supplies a source key override, so the streaming path must work
            // out the source key without one; callers who need an override must call
            // reencryptFileStream directly.
            return reencryptFileStream(newKid, null, input, output);
        } else {
            devLogger.debug("Auto-streaming: {} bytes, using compact mode", Files.size(input));
            return reencryptFileCompact(newKid, input, output);
        }
    }

    /**
     * Unlike reencryptFile, this entry point lets the caller name the source key explicitly; null
     * means no override.
     */
    public ReencryptResult reencryptFileStream(String newKid, String sourceKidOverride, Path input, Path output) throws AnkaSecureSdkException {
        return combined.reencryptFileStream(newKid, sourceKidOverride, input, output);
    }

    public ResignResult resign(String newKid, String jws) throws AnkaSecureSdkException {
        return combined.resign(newKid, jws);
    }

    public ResignResult resignFileCompact(String newKid, Path input, Path output) throws AnkaSecureSdkException {
        return combined.resignFileCompact(newKid, input, output);
    }

    /**
     * Streaming re-signing takes the previous JWS header from its own file, first in the argument
     * list, separate from the data being re-signed.
     */
    public ResignResult resignFileStream(Path oldJwsHeader, String newKid, Path input, Path output) throws AnkaSecureSdkException {
        return combined.resignFileStream(oldJwsHeader, newKid, input, output);
    }

    /**
     * Signs with signKid and then encrypts with encryptKid, so the two key IDs may refer to
     * different keys; decryptThenVerify below is the matching inverse.
     */
    public SignEncryptResult signThenEncrypt(String signKid, String encryptKid, byte[] data) throws AnkaSecureSdkException {
        return combined.signThenEncrypt(signKid, encryptKid, data);
    }

    public DecryptVerifyResult decryptThenVerify(String jweToken) throws AnkaSecureSdkException {
        return combined.decryptThenVerify(jweToken);
    }

    public SignEncryptResult signThenEncryptFileCompact(String signKid, String encryptKid, Path input, Path output) throws AnkaSecureSdkException {
        return combined.signThenEncryptFileCompact(signKid, encryptKid, input, output);
    }

    public DecryptVerifyResult decryptThenVerifyFileCompact(Path input, Path output) throws AnkaSecureSdkException {
        return combined.decryptThenVerifyFileCompact(input, output);
    }

    // ==================== Utility Operations ====================

    public Pkcs7AnalysisResponse analyzePkcs7(Pkcs7AnalysisRequest request) throws AnkaSecureSdkException {
        // The in-memory request and response models come from the generated client and are
        // forwarded without conversion to SDK model types.
        return utility.analyzePkcs7(request);
    }

    public Pkcs7AnalysisResponse analyzePkcs7Stream(Pkcs7AnalysisStreamRequest metadata, File file) throws AnkaSecureSdkException {
        return utility.analyzePkcs7Stream(metadata, file);
    }

    public Pkcs7ConversionResponse convertPkcs7ToJose(Pkcs7ConversionRequest request) throws AnkaSecureSdkException {
        return utility.convertPkcs7ToJose(request);
    }

    /**
     * The returned File comes from UtilityOperations; this method adds no check that it matches
     * outputFile.
     */
    public File convertPkcs7ToJoseStream(Pkcs7ConversionStreamRequest metadata, File inputFile, File outputFile) throws AnkaSecureSdkException {
        return utility.convertPkcs7ToJoseStream(metadata, inputFile, outputFile);
    }

    public MigrationWorkflowResult performMigrationWorkflow(File pkcs7File, Pkcs7ConversionStreamRequest conversionRequest, File outputFile) throws AnkaSecureSdkException {
        return utility.performMigrationWorkflow(pkcs7File, conversionRequest, outputFile);
    }

    /**
     * Listed with the utility methods, yet it delegates to CombinedOperations; it takes the key
     * type, algorithm and a Base64 public key directly rather than a stored key ID.
     */
    public EncryptResult encryptFileUtilityStream(String kty, String alg, String publicKeyB64, Path input, Path output) throws AnkaSecureSdkException {
        return combined.encryptFileUtilityStream(kty, alg, publicKeyB64, input, output);
    }

    /**
     * Also delegates to CombinedOperations, verifying a file against a Base64 signature using a
     * caller-supplied public key, not a stored key.
     */
    public VerifySignatureResult verifySignatureUtilityStream(String kty, String alg, String publicKeyB64, String signatureB64, Path dataFile) throws AnkaSecureSdkException {
        return combined.verifySignatureUtilityStream(kty, alg, publicKeyB64, signatureB64, dataFile);
    }

    public List<AlgorithmInfo> getSupportedAlgorithms() throws AnkaSecureSdkException {
        return algorithmCatalog.getSupportedAlgorithms();
    }

    /**
     * The filter is forwarded as-is to AlgorithmCatalogOperations; the overload above returns the
     * catalog without a filter.
     */
    public List<AlgorithmInfo> getSupportedAlgorithms(AlgorithmFilter filter) throws AnkaSecureSdkException {
        return algorithmCatalog.getSupportedAlgorithms(filter);
    }

}
