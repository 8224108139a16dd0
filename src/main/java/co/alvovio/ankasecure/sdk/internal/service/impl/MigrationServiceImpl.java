package co.alvovio.ankasecure.sdk.internal.service.impl;

import co.alvovio.ankasecure.openapi.client.AnkaSecureOpenApiClient;
import co.alvovio.ankasecure.openapi.client.SingleKeyMeta;
import co.alvovio.ankasecure.sdk.exception.AnkaSecureSdkException;
import co.alvovio.ankasecure.sdk.internal.service.MigrationService;
import co.alvovio.ankasecure.sdk.internal.util.ExceptionTranslator;
import co.alvovio.ankasecure.sdk.internal.util.FileValidator;
import co.alvovio.ankasecure.sdk.internal.util.JsonUtils;
import co.alvovio.ankasecure.sdk.internal.util.Util;
import co.alvovio.ankasecure.sdk.internal.util.WarningParser;
import co.alvovio.ankasecure.sdk.model.EncryptResult;
import co.alvovio.ankasecure.sdk.model.ExportedKeySpec;
import co.alvovio.ankasecure.sdk.model.ImportKeySpec;
import co.alvovio.ankasecure.sdk.model.KeyComponent;
import co.alvovio.ankasecure.sdk.model.KeyComponentImportSpec;
import co.alvovio.ankasecure.sdk.model.KeystoreImportResult;
import co.alvovio.ankasecure.sdk.model.KeystoreImportSpec;
import co.alvovio.ankasecure.sdk.model.MigrationWorkflowResult;
import co.alvovio.ankasecure.sdk.model.VerifySignatureResult;
import co.alvovio.ankasecure.sdk.util.FileIO;
import co.alvovio.secure.client.invoker.ApiException;
import co.alvovio.secure.client.model.CryptoUtilityApi;
import co.alvovio.secure.client.model.EncryptJweResponse;
import co.alvovio.secure.client.model.KeyComponentImportRequest;
import co.alvovio.secure.client.model.KeyComponentResponse;
import co.alvovio.secure.client.model.KeyExportResponse;
import co.alvovio.secure.client.model.KeyImportRequest;
import co.alvovio.secure.client.model.KeystoreImportRequest;
import co.alvovio.secure.client.model.KeystoreImportResponse;
import co.alvovio.secure.client.model.Pkcs7AnalysisRequest;
import co.alvovio.secure.client.model.Pkcs7AnalysisResponse;
import co.alvovio.secure.client.model.Pkcs7AnalysisStreamRequest;
import co.alvovio.secure.client.model.Pkcs7ConversionRequest;
import co.alvovio.secure.client.model.Pkcs7ConversionResponse;
import co.alvovio.secure.client.model.Pkcs7ConversionStreamRequest;
import co.alvovio.secure.client.model.SignatureUtilityApi;
import co.alvovio.secure.client.model.VerifyDetachedJwsStreamRequest;
import co.alvovio.secure.client.model.VerifySignatureResponse;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of the migration service.
 * This service uses the internal AnkaSecureOpenApiClient facade
 * for all API interactions.
 */
public final class MigrationServiceImpl implements MigrationService {

    private static final Logger log = LoggerFactory.getLogger(MigrationServiceImpl.class);

    private final ResourceBundle msg = ResourceBundle.getBundle("messages-sdk");
    private final AnkaSecureOpenApiClient api;

    /**
     * Constructs the service with a dependency on the AnkaSecureOpenApiClient facade.
     *
     * @param api The API client facade.
     */
    public MigrationServiceImpl(AnkaSecureOpenApiClient api) {
        // Fails at construction, so every method can use api without a null check.
        this.api = Objects.requireNonNull(api, "api");
    }


    /* ────────────────────────────── Stateless Crypto/Sig ───────────────────────────────── */

    @Override
    public EncryptResult encryptWithExternalPublicKey(String kty, String alg, String pubKeyB64,
            Path input, Path output) throws AnkaSecureSdkException {

        // Map.of rejects null values, so a null kty, alg or input throws NullPointerException
        // here, before any request is sent.
        FileValidator.ensureReadable(input, "Input file",
                Map.of("kty", kty, "alg", alg, "inputFile", input.toString()));
        FileValidator.ensureWritable(output, "Output file",
                Map.of("outputFile", output.toString()));

        CryptoUtilityApi meta =
                new CryptoUtilityApi().kty(kty).alg(alg).publicKey(pubKeyB64);
        try {
            SingleKeyMeta svc = api.encryptUtilityStream(meta, input, output);
            log.info("Utility-encrypt finished -> {}", output);
            return mapSingleMetaToEncrypt(svc, output);
        } catch (ApiException | IOException ex) {
            throw ExceptionTranslator.translateI18n(
                    "encryptUtilityStreamError", ex, Map.of("kty", kty, "alg", alg),
                    kty, alg, ex.getMessage());
        }
    }

    @Override
    public VerifySignatureResult verifyWithExternalPublicKey(String kty, String alg,
            String pubKeyB64, String sigB64, Path input) throws AnkaSecureSdkException {

        // Only the input file is validated. The key and the signature strings are passed on to the
        // server unchecked.
        FileValidator.ensureReadable(input, "Input file",
                Map.of("kty", kty, "alg", alg, "inputFile", input.toString()));

        SignatureUtilityApi meta = new SignatureUtilityApi()
                .kty(kty).alg(alg).publicKey(pubKeyB64).signatureBase64(sigB64);
        try {
            // The facade already returns the SDK result type, so no mapping is needed.
            return api.verifySignatureUtilityStream(meta, input);
        } catch (ApiException | IOException ex) {
            throw ExceptionTranslator.translateI18n(
                    "verifySignatureUtilityStreamError", ex,
                    Map.of("kty", kty, "alg", alg), kty, alg, ex.getMessage());
        }
    }

    /* ────────────────────────────── Key import ───────────────────────────────────────── */

    @Override
    public ExportedKeySpec importKey(ImportKeySpec s) throws AnkaSecureSdkException {
        // Logs identifiers only. The public key and the components are left out of the log.
        log.debug("importKey ⇒ kid={}, kty={}, alg={}, type={}",
                s.getKid(), s.getKty(), s.getAlg(), s.getType());

        KeyImportRequest rq = new KeyImportRequest()
                .kid(s.getKid())
                .kty(s.getKty())
                .alg(s.getAlg())
                .publicKey(s.getPublicKey())
                .keyOps(s.getKeyOps())
                .exportable(s.getExportable())
                .maxUsageLimit(s.getMaxUsageLimit())
                .softUsageLimit(s.getSoftUsageLimit());

        // Each string is converted to the generated enum only when present. An absent value leaves
        // the field unset instead of calling fromValue with null.
        if (s.getType() != null) {
            rq.setType(KeyImportRequest.TypeEnum.fromValue(s.getType()));
        }
        rq.setKdf(s.getKdf());
        if (s.getVerificationPolicy() != null) {
            rq.setVerificationPolicy(
                    KeyImportRequest.VerificationPolicyEnum.fromValue(s.getVerificationPolicy()));
        }
        // An empty component list is treated like null, and the field is left unset on the
        // request.
        if (s.getComponents() != null && !s.getComponents().isEmpty()) {
            rq.setComponents(mapComponentsForImport(s.getComponents()));
        }
        // ISO_OFFSET_DATE_TIME keeps only the offset. A zone region ID on the ZonedDateTime is
        // dropped, so a value in a named zone is sent as its offset at that instant.
        if (s.getExpiresAt() != null) {
            rq.setExpiresAt(s.getExpiresAt().format(DateTimeFormatter.ISO_OFFSET_DATE_TIME));
        }
        if (s.getSoftLimitExpiration() != null) {
            rq.setSoftLimitExpiration(s.getSoftLimitExpiration().format(DateTimeFormatter.ISO_OFFSET_DATE_TIME));
        }

        try {
            KeyExportResponse response = api.importKey(rq);
            log.info("Key imported ⇒ kid='{}', type='{}'", s.getKid(), s.getType());
            return mapExport(response);
        } catch (ApiException ex) {
            throw ExceptionTranslator.translateI18n(
                    "importKeyError", ex, Map.of("kid", s.getKid()), s.getKid(), ex.getMessage());
        }
    }

    /**
     * Import keys from a keystore.
     *
     * @param s the keystore import specification
     * @return the typed response containing import summary and key details
     * @throws AnkaSecureSdkException if the API call fails
     */
    @Override
    public KeystoreImportResult importKeystore(KeystoreImportSpec s) throws AnkaSecureSdkException {
        log.debug("importKeystore ⇒ kid='{}', strategy={}, validationMode={}",
                s.getKid(), s.getKidStrategy(), s.getValidationMode());

        KeystoreImportRequest request = new KeystoreImportRequest()
                .kid(s.getKid())
                .keystoreContent(s.getKeystoreContent())
                .password(s.getPassword())
                .kidMappings(s.getKidMappings());

        if (s.getKidStrategy() != null) {
            request.kidStrategy(KeystoreImportRequest.KidStrategyEnum.fromValue(s.getKidStrategy()));
        }
        if (s.getValidationMode() != null) {
            request.validationMode(KeystoreImportRequest.ValidationModeEnum.fromValue(s.getValidationMode()));
        }

        try {
            KeystoreImportResponse apiResponse = api.importKeystore(request);
            // The log line reads the detection and summary sections of the response directly, so
            // it relies on both being present.
            log.info("Keystore imported ⇒ format={}, totalKeys={}, totalFailed={}",
                    apiResponse.getDetection().getDetectedFormat(),
                    apiResponse.getSummary().getTotalKeys(),
                    apiResponse.getSummary().getTotalFailed());
            // The raw response is wrapped as it is, and failed entries are counted in the summary
            // instead of raising an exception.
            return new KeystoreImportResult(apiResponse);
        } catch (ApiException ex) {
            throw ExceptionTranslator.translateI18n(
                    "importKeystoreError", ex, Map.of("kid", String.valueOf(s.getKid())), s.getKid(), ex.getMessage());
        }
    }

    /* ────────────────────────────── Key export ───────────────────────────────────────── */

    @Override
    public ExportedKeySpec exportKey(String kid) throws AnkaSecureSdkException {
        try {
            return mapExport(api.exportKey(kid));
        } catch (ApiException ex) {
            throw ExceptionTranslator.translateI18n(
                    "exportPublicKeyError", ex, Map.of("kid", kid), kid, ex.getMessage());
        }
    }

    /**
     * Copies the response field by field. Enum fields become their wire string values, and a null
     * enum stays null.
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

        // Enum to String (Key Management Method)
        r.setType(dto.getType() != null ? dto.getType().getValue() : null);
        r.setKdf(dto.getKdf());
        r.setVerificationPolicy(dto.getVerificationPolicy() != null ? dto.getVerificationPolicy().getValue() : null);

        // Composite Key fields
        r.setOrigin(dto.getOrigin() != null ? dto.getOrigin().getValue() : null);
        r.setRestricted(dto.getRestricted());
        r.setComponents(mapComponents(dto.getComponents()));

        // Date-time strings to ZonedDateTime
        if (isNotBlank(dto.getCreatedAt()))            r.setCreatedAt(ZonedDateTime.parse(dto.getCreatedAt()));
        if (isNotBlank(dto.getExpiresAt()))            r.setExpiresAt(ZonedDateTime.parse(dto.getExpiresAt()));
        if (isNotBlank(dto.getSoftLimitExpiration()))  r.setSoftLimitExpiration(ZonedDateTime.parse(dto.getSoftLimitExpiration()));
        if (isNotBlank(dto.getLastUsedAt()))           r.setLastUsedAt(ZonedDateTime.parse(dto.getLastUsedAt()));

        return r;
    }

    /**
     * Converts component responses from API to SDK models.
     */
    private List<KeyComponent> mapComponents(List<KeyComponentResponse> components) {
        // Null and empty lists both map to null, so callers cannot tell "no components" apart from
        // "components not returned".
        if (components == null || components.isEmpty()) {
            return null;
        }
        return components.stream()
                .map(c -> new KeyComponent(
                        c.getRole(),
                        c.getAlgorithm(),
                        c.getFamily(),
                        c.getPublicKey()
                ))
                .collect(Collectors.toList());
    }

    /**
     * Converts component specs from SDK to API import requests.
     */
    private List<KeyComponentImportRequest> mapComponentsForImport(List<KeyComponentImportSpec> specs) {
        return specs.stream()
                .map(c -> {
                    KeyComponentImportRequest req = new KeyComponentImportRequest()
                            .role(c.getRole())
                            .algorithm(c.getAlgorithm())
                            .publicKey(c.getPublicKey());

                    // Set optional family field if provided
                    if (c.getFamily() != null) {
                        req.setFamily(KeyComponentImportRequest.FamilyEnum.fromValue(c.getFamily()));
                    }

                    return req;
                })
                .collect(Collectors.toList());
    }

    /**
     * A string of only whitespace counts as blank.
     */
    private static boolean isNotBlank(String s) {
        return s != null && !s.isBlank();
    }

    @Override
    public void exportKeyToFile(String kid, Path output) throws AnkaSecureSdkException {
        Objects.requireNonNull(kid,    "kid");
        Objects.requireNonNull(output, "output");

        // Built after the null checks because Map.of would throw on a null kid or path.
        var ctx = Map.of("kid", kid, "outputFile", output.toString());
        // The destination is checked before the export request, so an unwritable path fails
        // without contacting the server.
        FileValidator.ensureWritable(output, "Output file", ctx);

        try {
            // Writes the raw export response as JSON, not the mapped ExportedKeySpec, so the file
            // keeps the server's field names and string timestamps.
            KeyExportResponse dto = api.exportKey(kid);
            FileIO.writeUtf8(output, JsonUtils.toJson(dto));
            log.info("Key exported ⇒ kid='{}' -> '{}'", kid, output);
        } catch (ApiException | IOException ex) {
            throw ExceptionTranslator.translateI18n(
                    "exportPublicKeyError", ex, ctx, kid, ex.getMessage());
        }
    }
    /* ────────────────────────────── Signature verification ───────────────────────────── */

    @Override
    public VerifySignatureResult verifySignatureStream(Path input, Path jwsHdr)
            throws AnkaSecureSdkException {

        // Both paths must be non-null: Map.of and toString() throw before either file is
        // validated.
        var ctx = Map.of("inputFile", input.toString(), "detachedJwsHeader", jwsHdr.toString());
        FileValidator.ensureReadable(input, "Input file", ctx);
        FileValidator.ensureReadable(jwsHdr, "JWS header", ctx);

        try {
            // 1. Ler o conteúdo do ficheiro de cabeçalho (que é uma String)
            String header = FileIO.readUtf8(jwsHdr);

            // 2. Criar o objeto de metadados que o cliente OpenAPI espera
            VerifyDetachedJwsStreamRequest meta = new VerifyDetachedJwsStreamRequest()
                    .detachedJws(header);

            // 3. Chamar a API com os argumentos (meta, inputFile)
            return api.verifyFileStream(meta, input);

        } catch (ApiException | IOException ex) {
            throw ExceptionTranslator.translateI18n(
                    "errorVerifySignatureStream", ex, ctx, ex.getMessage());
        }
    }

    @Override
    public VerifySignatureResult verifySignatureUtilityStream(String kty, String alg,
            String pubKeyB64, String sigB64, Path input) throws AnkaSecureSdkException {

        // A null kty or alg fails here, since Map.of does not accept null values.
        var ctx = Map.of("kty", kty, "alg", alg, "inputFile", input.toString());
        FileValidator.ensureReadable(input, "Input file", ctx);

        try {
            SignatureUtilityApi meta = new SignatureUtilityApi()
                    .kty(kty).alg(alg).publicKey(pubKeyB64).signatureBase64(sigB64);
            return api.verifySignatureUtilityStream(meta, input);

        } catch (ApiException | IOException ex) {
            throw ExceptionTranslator.translateI18n(
                    "verifySignatureUtilityStreamError", ex, ctx, kty, alg, ex.getMessage());
        }
    }

    /* ────────────────────────────── Encryption (utility) ─────────────────────────────── */

    @Override
    public EncryptResult encryptFileUtilityStream(String kty, String alg, String pubB64,
            Path input, Path output) throws AnkaSecureSdkException {

        // The output path goes into the error context, but only the input file is checked before
        // the call.
        var ctx = Map.of("kty", kty, "alg", alg, "inputFile", input.toString(), "outputFile", output.toString());
        FileValidator.ensureReadable(input, "Input file", ctx);

        try {
            CryptoUtilityApi meta = new CryptoUtilityApi().kty(kty).alg(alg).publicKey(pubB64);
            SingleKeyMeta svc = api.encryptUtilityStream(meta, input, output);
            return mapSingleMetaToEncrypt(svc, output);

        } catch (ApiException | IOException ex) {
            throw ExceptionTranslator.translateI18n(
                    "encryptFileUtilityStreamError", ex, ctx, kty, alg, ex.getMessage());
        }
    }

    /**
     * Reads the whole output file back as the JWE token, so the token must fit in memory as a
     * string. A read failure is only logged and leaves the token null, because the encryption
     * itself has already succeeded and should not be reported as failed.
     */
    private EncryptResult mapSingleMetaToEncrypt(SingleKeyMeta m, Path output) {
        String jweToken = null;
        try {
            jweToken = FileIO.readUtf8(output);
        } catch (IOException e) {
            log.warn("Failed to read jweToken from output file: {}", output, e);
        }

        return EncryptResult.builder()
                .jweToken(jweToken)
                .keyRequested(m.keyRequested())
                .actualKeyUsed(m.keyUsed())
                .algorithmUsed(m.algorithmUsed())
                .warnings(Util.collectWarnings(m))
                .build();
    }

    private EncryptResult mapEncrypt(EncryptJweResponse dto) {
        return EncryptResult.builder()
                .jweToken((String) dto.getJweToken())
                .algorithmUsed(dto.getAlgorithmUsed())
                .warnings(dto.getWarnings() == null ? null
                        : dto.getWarnings().stream().map(WarningParser::parse).collect(Collectors.toList()))
                .build();
    }

    /* ────────────────────────────── Verify-result mapper ─────────────────────────────── */

    private VerifySignatureResult mapVerify(VerifySignatureResponse dto) {
        VerifySignatureResult r = new VerifySignatureResult();
        // A missing valid flag counts as invalid, never as valid.
        r.setValid(Boolean.TRUE.equals(dto.getValid()));
        r.setAlgorithmUsed(dto.getAlgorithmUsed());
        r.setWarnings(dto.getWarnings() == null ? null
                : dto.getWarnings().stream().map(WarningParser::parse).collect(Collectors.toList()));
        return r;
    }

    /* ────────────────────────────── PKCS#7 Analysis & Conversion (Inner Client) ────────────────── */

    /**
     * Analyzes a PKCS#7 envelope to extract metadata.
     * <p>
     * This method delegates directly to the internal API facade.
     * </p>
     *
     * @param request the analysis request
     * @return the analysis response containing detected format and metadata
     * @throws AnkaSecureSdkException if the API call fails
     */
    @Override
    public Pkcs7AnalysisResponse analyzePkcs7(Pkcs7AnalysisRequest request)
            throws AnkaSecureSdkException {
        try {
            return api.analyzePkcs7(request);
        } catch (ApiException e) {
            // No request fields are added to the error context for this call.
            throw ExceptionTranslator.translateI18n("pkcs7AnalysisError", e, Map.of(), e.getMessage());
        }
    }

    /**
     * Analyzes a PKCS#7 file to extract metadata using streaming multipart request.
     * <p>
     * This method delegates directly to the internal API facade which handles the
     * multipart construction and streaming logic.
     * </p>
     *
     * @param metadata the analysis metadata
     * @param file     the PKCS#7 file to analyze
     * @return the analysis response containing detected format and metadata
     * @throws AnkaSecureSdkException if the API call fails
     */
    @Override
    public Pkcs7AnalysisResponse analyzePkcs7Stream(Pkcs7AnalysisStreamRequest metadata, File file)
            throws AnkaSecureSdkException {
        try {
            // The AnkaSecureOpenApiClient handles the multipart logic
            return api.analyzePkcs7StreamWithStreaming(file, metadata);
        } catch (ApiException e) {
            throw ExceptionTranslator.translateI18n("pkcs7AnalysisStreamError", e, Map.of(), e.getMessage());
        } catch (IOException e) {
            // An I/O failure is wrapped in an ApiException with status 500, and the absolute file
            // path is added to the error context. Server errors in the branch above carry an empty
            // context.
            throw ExceptionTranslator.translateI18n("pkcs7AnalysisStreamError", new ApiException("IO error: " + e.getMessage(), e, 500, Map.of(), e.getMessage()), Map.of("file", file.getAbsolutePath()), e.getMessage());
        }
    }

    /**
     * Converts a PKCS#7 envelope to JOSE format.
     * <p>
     * This method delegates directly to the internal API facade.
     * </p>
     *
     * @param request the conversion request
     * @return the conversion response containing JWT/JWE token and analysis
     * @throws AnkaSecureSdkException if the API call fails
     */
    @Override
    public Pkcs7ConversionResponse convertPkcs7ToJose(Pkcs7ConversionRequest request)
            throws AnkaSecureSdkException {
        try {
            return api.convertPkcs7ToJose(request);
        } catch (ApiException e) {
            throw ExceptionTranslator.translateI18n("pkcs7ConversionError", e, Map.of(), e.getMessage());
        }
    }

    /**
     * Converts a PKCS#7 envelope to JOSE format using streaming for large files.
     * <p>
     * This method delegates directly to the internal API facade.
     * </p>
     *
     * @param metadata the conversion metadata
     * @param inputFile the PKCS#7 input file
     * @param outputFile the output file to write JWT/JWE token
     * @return the output file containing the JWT/JWE token
     * @throws AnkaSecureSdkException if the API call fails
     */
    @Override
    public File convertPkcs7ToJoseStream(Pkcs7ConversionStreamRequest metadata,
                                         File inputFile,
                                         File outputFile) throws AnkaSecureSdkException {
        try {
            // Delegate to the internal API facade which handles multipart streaming
            api.convertPkcs7ToJoseStreamWithStreaming(metadata, inputFile, outputFile.toPath());

            // File.length() returns 0 when the file does not exist, so a zero size here does not
            // by itself prove an empty token.
            log.debug("PKCS#7 streaming conversion completed. Output: {}, Size: {} bytes",
                     outputFile.getAbsolutePath(), outputFile.length());

            // Returns the same File instance the caller passed in, so the caller can read the
            // token from it.
            return outputFile;

        } catch (ApiException e) {
            throw ExceptionTranslator.translateI18n("pkcs7ConversionStreamError", e, Map.of(), e.getMessage());
        } catch (IOException e) {
            // As in analyzePkcs7Stream, an I/O failure is reported as status 500, with the output
            // path as context.
            throw ExceptionTranslator.translateI18n("pkcs7ConversionStreamError",
                    new ApiException("IO error: " + e.getMessage(), e, 500, Map.of(), e.getMessage()),
                    Map.of("outputFile", outputFile.getAbsolutePath()), e.getMessage());
        }
    }

    /**
     * Executes the complete migration workflow: analysis followed by conversion.
     * <p>
     * This is a one-stop method for PKCS#7 to JOSE migration that:
     * </p>
     * <ol>
     *   <li>Analyzes the PKCS#7 file to extract metadata</li>
     *   <li>Converts the PKCS#7 to JWS/JWE format</li>
     *   <li>Returns both analysis and conversion results in a composite object</li>
     * </ol>
     *
     * @param pkcs7File the input PKCS#7 file
     * @param conversionRequest the conversion configuration
     * @param outputFile the output file to write JWS/JWE token
     * @return composite result with both analysis metadata and output file
     * @throws AnkaSecureSdkException if any operation fails (analysis or conversion)
     */
    @Override
    public MigrationWorkflowResult performMigrationWorkflow(
            File pkcs7File,
            Pkcs7ConversionStreamRequest conversionRequest,
            File outputFile) throws AnkaSecureSdkException {

        // Checked up front so that a null argument fails before any network call or log line.
        Objects.requireNonNull(pkcs7File, "pkcs7File");
        Objects.requireNonNull(conversionRequest, "conversionRequest");
        Objects.requireNonNull(outputFile, "outputFile");

        log.debug("performMigrationWorkflow() => input={}, output={}, targetFormat={}",
                  pkcs7File.getName(), outputFile.getName(), conversionRequest.getTargetFormat());

        try {
            // Step 1: Analyze PKCS#7 to extract metadata
            Pkcs7AnalysisStreamRequest analysisRequest = new Pkcs7AnalysisStreamRequest()
                    .decryptionKid(conversionRequest.getDecryptionKid())
                    .validateCertificates(conversionRequest.getValidateCertificates())
                    .validateTimestamp(conversionRequest.getValidateTimestamp());

            // Analysis runs first, and any failure here throws before conversion starts, so the
            // output file is not written. The analysis request reuses the decryption kid and the
            // validation flags from the conversion request, so both steps see the same settings.
            Pkcs7AnalysisResponse analysis = analyzePkcs7Stream(analysisRequest, pkcs7File);

            log.debug("Analysis complete: format={}, signers={}, recipients={}",
                     analysis.getDetectedFormat() != null ? analysis.getDetectedFormat().getStandard() : "unknown",
                     analysis.getSigners() != null ? analysis.getSigners().size() : 0,
                     analysis.getRecipients() != null ? analysis.getRecipients().size() : 0);

            // Step 2: Convert PKCS#7 to JOSE (JWS/JWE)
            File joseOutput = convertPkcs7ToJoseStream(conversionRequest, pkcs7File, outputFile);

            // Logs the file the conversion step returned, which is outputFile.
            log.debug("Conversion complete: output={}, size={} bytes",
                     joseOutput.getName(), joseOutput.length());

            // Analysis and output are returned together, so the caller gets the detected format,
            // signers and recipients without a second request.
            return new MigrationWorkflowResult(analysis, joseOutput);

        } catch (AnkaSecureSdkException e) {
            // Re-throw SDK exceptions as they already have proper i18n context
            throw e;
        }
    }
}
