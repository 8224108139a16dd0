/*
 * Implements the SDK's encrypt, decrypt and re-encrypt operations in three modes (whole-file,
 * streaming-file and in-memory bytes) by delegating each to the remote API client and mapping the
 * response into SDK result models. Whole-file methods check the input is readable, read it (as
 * Base64 for plaintext, as UTF-8 text for a JWE token), call the client, write the output file and
 * map the response. Streaming methods pass file paths to the client; the decrypt and re-encrypt
 * streams first split the input into header JSON and envelope parts and clean those parts up in a
 * finally block. ApiException and IOException are turned into SDK exceptions carrying a context
 * map. The final API client is the only state the methods share.
 */
package co.alvovio.ankasecure.sdk.internal.service.impl;

import co.alvovio.ankasecure.openapi.client.AnkaSecureOpenApiClient;
import co.alvovio.ankasecure.openapi.client.DualKeyMeta;
import co.alvovio.ankasecure.openapi.client.SingleKeyMeta;
import co.alvovio.ankasecure.sdk.exception.AnkaSecureSdkException;
import co.alvovio.ankasecure.sdk.internal.service.CryptoService;
import co.alvovio.ankasecure.sdk.internal.util.ExceptionTranslator;
import co.alvovio.ankasecure.sdk.internal.util.FileValidator;
import co.alvovio.ankasecure.sdk.internal.util.JwetMultipartSplitter;
import co.alvovio.ankasecure.sdk.internal.util.Util;
import co.alvovio.ankasecure.sdk.internal.util.WarningParser;
import co.alvovio.ankasecure.sdk.model.DecryptResultMetadata;
import co.alvovio.ankasecure.sdk.model.EncryptResult;
import co.alvovio.ankasecure.sdk.model.ReencryptResult;
import co.alvovio.ankasecure.sdk.util.FileIO;
import co.alvovio.secure.client.invoker.ApiException;
import co.alvovio.secure.client.model.DecryptJweRequest;
import co.alvovio.secure.client.model.DecryptResponse;
import co.alvovio.secure.client.model.EncryptJweResponse;
import co.alvovio.secure.client.model.EncryptRequest;
import co.alvovio.secure.client.model.EncryptStreamRequest;
import co.alvovio.secure.client.model.ReencryptJweRequest;
import co.alvovio.secure.client.model.ReencryptJweResponse;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Base64;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Default {@link CryptoService} implementation that orchestrates the following entities:
 *
 * <ul>
 *   <li><b>AnkaSecureOpenApiClient</b> – the OpenAPI-generated&nbsp;REST fa&ccedil;ade</li>
 *   <li><b>ExceptionTranslator</b>     – converts low-level errors to domain SDK errors</li>
 *   <li><b>FileValidator</b>           – runs pre-flight checks</li>
 *   <li><b>FileIO</b>                  – UTF-8 file helpers</li>
 * </ul>
 */
public final class CryptoServiceImpl implements CryptoService {

    /**
     * Used for debug lines in the bytes-mode methods and for the warning when a streamed token
     * cannot be read back from its output file.
     */
    private static final Logger log = LoggerFactory.getLogger(CryptoServiceImpl.class);


    /* ------------------------------------------------------------------ */
    /* Core Dependencies                                                  */
    /* ------------------------------------------------------------------ */

    private final AnkaSecureOpenApiClient api;

    /* ------------------------------------------------------------------ */
    /* Construction                                                       */
    /* ------------------------------------------------------------------ */

    public CryptoServiceImpl(AnkaSecureOpenApiClient api) {
        // Fails fast with a NullPointerException naming "api", so no later method can reach a null
        // client.
        this.api = Objects.requireNonNull(api, "api");
    }

    /* ================================================================== */
    /* FILE ENCRYPT                                                       */
    /* ================================================================== */

    @Override
    public EncryptResult encryptFile(final String kid, final Path input, final Path output)
            throws AnkaSecureSdkException {

        // kid, input and output must be non-null: Map.of throws NullPointerException on a null
        // value, before any validation. The same map goes to the validator and to the error
        // translator, so both report the same context.
        Map<String, String> ctx = Map.of(
                "kid", kid,
                "inputFile", input.toString(),
                "outputFile", output.toString()
        );

        /* Pre-flight checks with ctx */
        FileValidator.ensureReadable(input, "Input file", ctx);

        // The whole file is held in memory twice, once as raw bytes and once as Base64 text that
        // is 4/3 the size: a 1,048,576-byte file becomes a 1,398,104-character string (4 ×
        // ceil(1,048,576 / 3)).
        try {
            /* ---------- 1. Read & encode plaintext ---------- */
            byte[] plain   = Files.readAllBytes(input);
            String base64  = Base64.getEncoder().encodeToString(plain);

            /* ---------- 2. Remote call ---------- */
            EncryptJweResponse rsp = api.encrypt(
                    new EncryptRequest()
                            .kid(kid)
                            .data(base64));

            /* ---------- 3. Persist ciphertext ---------- */
            FileIO.writeUtf8(output, (String) rsp.getJweToken());

            /* ---------- 4. Populate result ---------- */
            return mapEncryptResult(rsp);

        } catch (ApiException | IOException ex) {
            // Failures from ensureReadable happen before this try, so they are not translated
            // here. Only read, remote-call and write errors reach this point; the file name is
            // passed as the message argument.
            throw ExceptionTranslator.translateI18n(
                    "encryptFileError",
                    ex,
                    ctx,
                    input.getFileName()
            );
        }
    }

    /* ================================================================== */
    /* FILE DECRYPT                                                       */
    /* ================================================================== */

    @Override
    public DecryptResultMetadata decryptFile(final Path input, final Path output)
            throws AnkaSecureSdkException {

        // No kid appears in the context, since the request sends only the token and no key id.
        Map<String, String> ctx = Map.of(
                "inputFile", input.toString(),
                "outputFile", output.toString()
        );
        // The label describes the input as ciphertext because it is read as the JWE token text.
        FileValidator.ensureReadable(input, "Ciphertext file", ctx);

        // Steps run in order: read the token as UTF-8, send it for decryption, Base64-decode the
        // returned data, then write the raw bytes.
        try {
            /* ---------- 1. Read ciphertext ---------- */
            String jweToken = FileIO.readUtf8(input);

            /* ---------- 2. Remote call ---------- */
            DecryptResponse rsp = api.decrypt(
                    new DecryptJweRequest().jweToken(jweToken));

            /* ---------- 3. Write plaintext ---------- */
            byte[] plain = Base64.getDecoder().decode(rsp.getDecryptedData());
            // CREATE with TRUNCATE_EXISTING makes a new file or empties an existing one first, so
            // a shorter plaintext leaves no trailing bytes from an older, longer file.
            Files.write(output, plain, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);

            /* ---------- 4. Map metadata ---------- */
            return mapDecryptResult(rsp);

        } catch (ApiException | IOException ex) {
            // Uses the same context and file-name argument as decryption's pre-flight check.
            throw ExceptionTranslator.translateI18n(
                    "decryptFileError",
                    ex,
                    ctx,
                    input.getFileName()
            );
        }
    }

    /* ================================================================== */
    /* FILE RE-ENCRYPT                                                    */
    /* ================================================================== */

    @Override
    public ReencryptResult reencryptFile(final String newKid,
                                         final Path   input,
                                         final Path   output)
            throws AnkaSecureSdkException {

        // The new key id goes into the context under "newKid" so a translated error shows which
        // target key was requested.
        Map<String, String> ctx = Map.of(
                "newKid",   newKid,
                "inputFile", input.toString(),
                "outputFile", output.toString()
        );
        FileValidator.ensureReadable(input, "Ciphertext file", ctx);

        // Only the token and the target key id are sent, and only the returned token is written,
        // so no plaintext passes through this method.
        try {
            /* ---------- 1. Read ciphertext ---------- */
            String jweIn = FileIO.readUtf8(input);

            /* ---------- 2. Remote call ---------- */
            ReencryptJweResponse rsp = api.reencryptData(
                    new ReencryptJweRequest()
                            .jweToken(jweIn)
                            .newKid(newKid));

            /* ---------- 3. Persist re-wrapped token ---------- */
            FileIO.writeUtf8(output, (String) rsp.getJweToken());

            /* ---------- 4. Map result ---------- */
            return mapReencryptResult(rsp);

        } catch (ApiException | IOException ex) {
            // Read, remote and write failures all share one message key.
            throw ExceptionTranslator.translateI18n(
                    "reencryptFileError",
                    ex,
                    ctx,
                    input.getFileName()
            );
        }
    }


    /* ================================================================== */
    /* Mapping Helpers                                                    */
    /* ================================================================== */

    private EncryptResult mapEncryptResult(EncryptJweResponse src) {
        // Same as mapEncrypt. Both only delegate to toEncryptResult.
        return toEncryptResult(src);
    }

    /**
     * Shared by mapEncryptResult and mapEncrypt. A null warnings list stays null instead of
     * becoming empty, so callers can tell "none reported" from "empty list"; each raw warning is
     * converted by WarningParser.parse.
     */
    @NotNull
    private EncryptResult toEncryptResult(EncryptJweResponse src) {
        return EncryptResult.builder()
                .jweToken((String) src.getJweToken())
                .keyRequested(src.getKeyRequested())
                .actualKeyUsed(src.getActualKeyUsed())
                .algorithmUsed(src.getAlgorithmUsed())
                .warnings(src.getWarnings() == null ? null :
                        src.getWarnings().stream()
                                .map(WarningParser::parse)
                                .collect(Collectors.toList()))
                .build();
    }

    /**
     * Maps only metadata; the decrypted bytes are written or returned separately by the caller.
     */
    private DecryptResultMetadata mapDecryptResult(DecryptResponse src) {
        DecryptResultMetadata dst = new DecryptResultMetadata();
        dst.setKeyRequested(src.getKeyRequested());
        dst.setActualKeyUsed(src.getActualKeyUsed());
        dst.setAlgorithmUsed(src.getAlgorithmUsed());
        // Keeps the same null-versus-empty warning rule as toEncryptResult.
        dst.setWarnings(src.getWarnings() == null ? null :
                src.getWarnings().stream()
                        .map(WarningParser::parse)
                        .collect(Collectors.toList()));
        return dst;
    }

    /**
     * Carries both sides of the re-wrap: the old key fields describe how the token was opened, the
     * new key fields how it was sealed again.
     */
    private ReencryptResult mapReencryptResult(ReencryptJweResponse src) {
        ReencryptResult dst = new ReencryptResult();
        dst.setJweToken((String) src.getJweToken());

        dst.setOldKeyRequested(src.getOldKeyRequested());
        dst.setOldKeyUsed(src.getOldKeyUsed());
        dst.setOldKeyAlgorithmUsed(src.getOldKeyAlgorithmUsed());

        dst.setNewKeyRequested(src.getNewKeyRequested());
        dst.setNewKeyUsed(src.getNewKeyUsed());
        dst.setNewKeyAlgorithmUsed(src.getNewKeyAlgorithmUsed());
        // Boolean.TRUE.equals turns a null or false flag into false, so an absent value from the
        // server reads as "not migrating".
        dst.setMigrationMode(Boolean.TRUE.equals(src.getMigrationMode()));

        // Keeps the same null-versus-empty warning rule as the other mappers.
        dst.setWarnings(src.getWarnings() == null ? null :
                src.getWarnings().stream()
                        .map(WarningParser::parse)
                        .collect(Collectors.toList()));
        return dst;
    }

    /* ==================================================================
     *  Streaming File Encryption
     * ================================================================== */
    @Override
    public EncryptResult encryptFileStream(final String kid,
                                           final Path inputFile,
                                           final Path outputFile)
            throws AnkaSecureSdkException {

        /* ---------- Pre-flight ---------- */
        Map<String, String> ctx = Map.of(
                "kid", kid,
                "inputFile", inputFile.toString(),
                "outputFile", outputFile.toString()
        );
        // This method reads neither file itself; the client receives both paths and does the
        // upload and the download.
        FileValidator.ensureReadable(inputFile, "Input file", ctx);

        // When the call returns, the output file holds the token, which mapSingleMetaToEncrypt
        // then reads back.
        try {
            /* ---------- Remote multipart upload & streaming download ---------- */
            SingleKeyMeta meta = api.encryptFileStream(
                    new EncryptStreamRequest().kid(kid),
                    inputFile,
                    outputFile);

            /* ---------- Map → EncryptResult ---------- */
            return mapSingleMetaToEncrypt(meta, outputFile);

        } catch (ApiException | IOException e) {
            // Streaming errors use their own message keys, separate from whole-file ones.
            throw ExceptionTranslator.translateI18n(
                    "errorEncryptFileStream",
                    e,
                    ctx,
                    inputFile.getFileName()
            );
        }
    }

    /* ==================================================================
     *  Streaming File Decryption
     *  • outputFile = Path   → writes plaintext
     * ================================================================== */
    @Override
    public DecryptResultMetadata decryptFileStream(final Path inputFile,
                                                   final Path outputFile)
            throws AnkaSecureSdkException {


        // No key id appears here either; the key is taken from the token.
        final Map<String, String> ctx = Map.of(
                "inputFile", inputFile.toString(),
                "outputFile", outputFile.toString()
        );
        FileValidator.ensureReadable(inputFile, "Ciphertext file", ctx);

        // splitRaw runs inside the outer try, so an IOException while splitting is translated like
        // any other failure.
        try {
            /* ---------- Split file into header and envelope parts ---------- */
            JwetMultipartSplitter.RawParts parts = JwetMultipartSplitter.splitRaw(inputFile);

            // The inner try ensures the split parts are cleaned up whether the remote call returns
            // or throws.
            try {
                /* ---------- 1. Remote call ---------- */
                SingleKeyMeta meta = api.decryptFileStream(
                        parts.headerJson(),
                        parts.envelope(),
                        outputFile);

                /* ---------- 2. Map → DecryptResultMetadata ---------- */
                return mapSingleMetaToDecrypt(meta, outputFile);

            } finally {
                // Runs before the outer catch translates any exception, so a failed call does not
                // keep the parts.
                parts.cleanup();
            }

        } catch (ApiException | IOException ex) {
            throw ExceptionTranslator.translateI18n(
                    "errorDecryptFileStream",
                    ex,
                    ctx,
                    inputFile.getFileName());
        }
    }

    /* ==================================================================
     *  Streaming File Re-encrypt  (dual-key metadata)
     * ================================================================== */
    @Override
    public ReencryptResult reencryptFileStream(
            final String newKid,
            final String sourceKidOverride,
            final Path   inputFile,
            final Path   outputFile)
            throws AnkaSecureSdkException {

        // String.valueOf turns a null override into the text "null", so Map.of, which rejects null
        // values, still builds the map.
        final Map<String, String> ctx = Map.of(
                "newKid",           newKid,
                "sourceKidOverride",String.valueOf(sourceKidOverride),
                "inputFile",        inputFile.toString(),
                "outputFile",       outputFile.toString()
        );
        // Validation runs before splitting, so an unreadable file is rejected without a split
        // attempt.
        FileValidator.ensureReadable(inputFile, "Ciphertext file", ctx);

        try {
            /* ---------- Split file into header and envelope parts ---------- */
            JwetMultipartSplitter.RawParts parts = JwetMultipartSplitter.splitRaw(inputFile);

            // The same nested try/finally as decryptFileStream keeps cleanup tied to the remote
            // call.
            try {
                /* ---------- 1. Remote call ---------- */
                DualKeyMeta meta = api.reencryptFileStream(
                        newKid,
                        sourceKidOverride,
                        parts.headerJson(),
                        parts.envelope(),
                        outputFile);

                /* Only the dual-key metadata is mapped;
                 * the re-wrapped token is written to outputFile. */
                return mapDualMeta(meta);

            } finally {
                // Cleanup also runs when mapDualMeta throws.
                parts.cleanup();
            }

        } catch (ApiException | IOException ex) {
            // Carries both key ids in the context so an error shows the target and the override.
            throw ExceptionTranslator.translateI18n(
                    "errorReencryptFileStream",
                    ex,
                    ctx,
                    inputFile.getFileName());
        }
    }

    /* ------------------------------------------------------------------
     *  Mapping helpers
     * ------------------------------------------------------------------ */
    private EncryptResult mapSingleMetaToEncrypt(SingleKeyMeta m, Path output) {

        // The token is read back from the output file once the remote call has returned. A read
        // failure is only logged and leaves jweToken null, so the caller still gets the key and
        // algorithm metadata. The whole output is loaded as one string.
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

    /**
     * Warnings come from Util.collectWarnings on the single-key metadata rather than from a parsed
     * DTO list.
     */
    private DecryptResultMetadata mapSingleMetaToDecrypt(SingleKeyMeta m, Path out) {

        DecryptResultMetadata r = new DecryptResultMetadata();
        r.setKeyRequested(m.keyRequested());
        r.setActualKeyUsed(m.keyUsed());
        r.setAlgorithmUsed(m.algorithmUsed());
        r.setWarnings(Util.collectWarnings(m));

        return r;
    }

    /**
     * jweToken is never set here; the re-wrapped token exists only in the output file. Warnings
     * from the old-key and new-key halves are merged by Util.aggregateWarnings.
     */
    private ReencryptResult mapDualMeta(DualKeyMeta m) {

        ReencryptResult r = new ReencryptResult();
        SingleKeyMeta oldM = m.oldKey();
        SingleKeyMeta newM = m.newKey();

        r.setOldKeyRequested(oldM.keyRequested());
        r.setOldKeyUsed(oldM.keyUsed());
        r.setOldKeyAlgorithmUsed(oldM.algorithmUsed());

        r.setNewKeyRequested(newM.keyRequested());
        r.setNewKeyUsed(newM.keyUsed());
        r.setNewKeyAlgorithmUsed(newM.algorithmUsed());
        r.setMigrationMode(m.migrationMode());

        r.setWarnings(Util.aggregateWarnings(oldM, newM));
        return r;
    }

    /* ------------------------------------------------------------------
     *  Bytes-mode implementations
     * ------------------------------------------------------------------ */

    /* ================================================================ */
    /* 1.  encryptBytes                                                 */
    /* ================================================================ */
    @Override
    public EncryptResult encryptBytes(String kid,
                                      byte[] plaintext)
            throws AnkaSecureSdkException {

        // Logs only the key id and the byte count, never the content; a null plaintext throws
        // NullPointerException here, before any request.
        log.debug("encryptBytes ⇒ kid='{}'  size={} bytes", kid, plaintext.length);

        // The request is built outside the try because encoding throws no checked exception.
        EncryptRequest rq = new EncryptRequest()
                .kid(kid)
                .data(Base64.getEncoder().encodeToString(plaintext));

        // No file I/O happens in this mode, so only ApiException is caught.
        try {
            EncryptJweResponse dto = api.encrypt(rq);
            return mapEncrypt(dto);
        } catch (ApiException ex) {
            // The context holds just the key id, and no file-name argument is passed.
            throw ExceptionTranslator.translateI18n(
                    "encryptBytesError", ex, Map.of("kid", kid));
        }
    }


    /* ================================================================ */
    /* 2.  decryptBytes                                                 */
    /* ================================================================ */
    @Override
    public DecryptBytesHolder decryptBytes(String jweToken)
            throws AnkaSecureSdkException {

        // Logs the token length, not the token.
        log.debug("decryptBytes ⇒ jwe.length={} chars", jweToken.length());

        DecryptJweRequest rq = new DecryptJweRequest()
                .jweToken(jweToken);

        try {
            DecryptResponse dto = api.decrypt(rq);
            // The server returns plaintext as Base64; it is decoded here and handed back with its
            // metadata in one holder.
            byte[] decryptedData = Base64.getDecoder().decode(dto.getDecryptedData());
            DecryptResultMetadata meta = mapDecrypt(dto);

            return new DecryptBytesHolder(decryptedData, meta);

        } catch (ApiException ex) {
            // The token is shortened for the context: a 40-character token becomes its first 16
            // characters, "…", and its last 16.
            throw ExceptionTranslator.translateI18n(
                    "decryptBytesError", ex, Map.of("token", abbreviate(jweToken)));
        }
    }


    /* ================================================================ */
    /* 3.  reencryptBytes                                               */
    /* ================================================================ */
    @Override
    public ReencryptResult reencryptBytes(String newKid,
                                          String jweToken)
            throws AnkaSecureSdkException {

        // Only the target key id is logged; the token is left out.
        log.debug("reencryptBytes ⇒ newKid='{}'", newKid);

        ReencryptJweRequest rq = new ReencryptJweRequest()
                .newKid(newKid)
                .jweToken(jweToken);

        try {
            // The token goes out and a new token comes back; nothing is written to disk.
            ReencryptJweResponse dto = api.reencryptData(rq);
            return mapReencrypt(dto);
        } catch (ApiException ex) {
            // The context holds only newKid, so the token is kept out of the error.
            throw ExceptionTranslator.translateI18n(
                    "reencryptBytesError", ex, Map.of("newKid", newKid));
        }
    }

    /* ------------------------------------------------------------------ */
    /* DTO → domain helpers                                               */
    /* ------------------------------------------------------------------ */
    private EncryptResult mapEncrypt(EncryptJweResponse dto) {
        // Delegates to toEncryptResult, the same path as mapEncryptResult.
        return toEncryptResult(dto);
    }

    /**
     * Produces the same fields and the same warning rule as mapDecryptResult.
     */
    private DecryptResultMetadata mapDecrypt(DecryptResponse dto) {
        DecryptResultMetadata r = new DecryptResultMetadata();
        r.setKeyRequested(dto.getKeyRequested());
        r.setActualKeyUsed(dto.getActualKeyUsed());
        r.setAlgorithmUsed(dto.getAlgorithmUsed());
        r.setWarnings(dto.getWarnings() == null ? null :
                dto.getWarnings().stream()
                        .map(WarningParser::parse)
                        .collect(Collectors.toList()));
        return r;
    }

    /**
     * Produces the same result as mapReencryptResult, including the null-to-false rule for
     * migrationMode; only the order of the setter calls differs.
     */
    private ReencryptResult mapReencrypt(ReencryptJweResponse dto) {
        ReencryptResult r = new ReencryptResult();
        r.setOldKeyRequested(dto.getOldKeyRequested());
        r.setOldKeyUsed(dto.getOldKeyUsed());
        r.setOldKeyAlgorithmUsed(dto.getOldKeyAlgorithmUsed());

        r.setNewKeyRequested(dto.getNewKeyRequested());
        r.setNewKeyUsed(dto.getNewKeyUsed());
        r.setNewKeyAlgorithmUsed(dto.getNewKeyAlgorithmUsed());
        r.setMigrationMode(Boolean.TRUE.equals(dto.getMigrationMode()));

        r.setWarnings(dto.getWarnings() == null ? null :
                dto.getWarnings().stream()
                        .map(WarningParser::parse)
                        .collect(Collectors.toList()));

        r.setJweToken((String) dto.getJweToken());
        return r;
    }

    /* helper: shorten token in error messages */
    private String abbreviate(String s) {
        // Null and strings of up to 32 characters are returned unchanged. Longer ones keep 16
        // characters at each end: for 33 characters, indexes 0–15 and 17–32 remain and index 16
        // becomes "…", giving 33 characters.
        return (s == null || s.length() <= 32) ? s : s.substring(0, 16) + "…" + s.substring(s.length() - 16);
    }

}
