/*
 * Carries out sign-then-encrypt and decrypt-then-verify by sending requests through the shared
 * OpenAPI client and mapping the responses into SDK result objects. The file methods read the
 * input, call the matching in-memory method and write its result, and the stream method simply
 * calls the file method. Client ApiExceptions and file IOExceptions become AnkaSecureSdkException
 * through ExceptionTranslator, carrying a context map built at the start of each call, while SDK
 * exceptions from the inner call pass through unchanged. No state is held besides the client.
 */
package co.alvovio.ankasecure.sdk.internal.service.impl;

import co.alvovio.ankasecure.openapi.client.AnkaSecureOpenApiClient;
import co.alvovio.ankasecure.sdk.exception.AnkaSecureSdkException;
import co.alvovio.ankasecure.sdk.internal.service.CombinedOperationsService;
import co.alvovio.ankasecure.sdk.internal.util.ExceptionTranslator;
import co.alvovio.ankasecure.sdk.internal.util.FileValidator;
import co.alvovio.ankasecure.sdk.internal.util.WarningParser;
import co.alvovio.ankasecure.sdk.model.DecryptVerifyResult;
import co.alvovio.ankasecure.sdk.model.SignEncryptResult;
import co.alvovio.ankasecure.sdk.util.FileIO;
import co.alvovio.secure.client.invoker.ApiException;
import co.alvovio.secure.client.model.DecryptVerifyRequest;
import co.alvovio.secure.client.model.DecryptVerifyResponse;
import co.alvovio.secure.client.model.SignEncryptRequest;
import co.alvovio.secure.client.model.SignEncryptResponse;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of {@link CombinedOperationsService}.
 * Delegates to {@link AnkaSecureOpenApiClient}.
 *
 * Composite operations: sign-encrypt, decrypt-verify
 */
public final class CombinedOperationsServiceImpl implements CombinedOperationsService {
    private static final Logger log = LoggerFactory.getLogger(CombinedOperationsServiceImpl.class);

    private final AnkaSecureOpenApiClient api;

    public CombinedOperationsServiceImpl(AnkaSecureOpenApiClient api) {
        // A null client fails here with a NullPointerException rather than on the first request.
        this.api = Objects.requireNonNull(api, "api cannot be null");
    }

    // ==================== Combined Operations (Compact Mode) ====================

    @Override
    public SignEncryptResult signThenEncrypt(String signKid, String encryptKid, byte[] data)
            throws AnkaSecureSdkException {
        // Context for error translation; dataSize is the array length as text, so a 1024-byte
        // array gives "1024" and a null array gives "0".
        final Map<String, String> ctx = Map.of(
            "signKid", signKid,
            "encryptKid", encryptKid,
            "dataSize", String.valueOf(data != null ? data.length : 0)
        );
        log.debug("Sign-encrypt operation: signKid={}, encryptKid={}, dataSize={} bytes",
                  signKid, encryptKid, data != null ? data.length : 0);

        // Argument checks throw IllegalArgumentException, which is not translated and reaches the
        // caller as is; a blank id such as "  " is rejected before any request is sent.
        if (signKid == null || signKid.isBlank()) {
            throw new IllegalArgumentException("signKid cannot be null or blank");
        }
        if (encryptKid == null || encryptKid.isBlank()) {
            throw new IllegalArgumentException("encryptKid cannot be null or blank");
        }
        if (data == null) {
            throw new IllegalArgumentException("data cannot be null");
        }

        try {
            // The server receives the data as standard Base64 with padding, so 5 bytes become 8
            // characters ending in one "=".
            final String base64Data = Base64.getEncoder().encodeToString(data);
            final SignEncryptRequest request = new SignEncryptRequest()
                    .data(base64Data)
                    .signKid(signKid)
                    .encryptKid(encryptKid);
            final SignEncryptResponse apiResponse = api.signThenEncrypt(request);
            return mapToSignEncryptResult(apiResponse);
        } catch (ApiException ex) {
            log.error("Sign-encrypt operation failed: {}", ex.getMessage(), ex);
            // Only ApiException is caught; the exception itself goes in as the cause and its
            // message as the last message argument, after the two key ids.
            throw ExceptionTranslator.translateI18n("signEncryptError", ex, ctx, signKid, encryptKid, ex.getMessage());
        }
    }

    // ==================== Combined Operations (File Mode) ====================

    @Override
    public SignEncryptResult signThenEncryptFile(String signKid, String encryptKid, Path input, Path output)
            throws AnkaSecureSdkException {
        final Map<String, String> ctx = Map.of(
            "signKid", signKid,
            "encryptKid", encryptKid,
            "inputFile", input.toString(),
            "outputFile", output.toString()
        );
        log.debug("Sign-encrypt file operation: signKid={}, encryptKid={}, input={}, output={}",
                  signKid, encryptKid, input, output);

        // Checked before reading so an unreadable input fails before any request is sent.
        FileValidator.ensureReadable(input, "Input file", ctx);

        try {
            // The whole file is held in memory, and again as Base64 in the request, so memory use
            // grows with file size.
            final byte[] plaintext = Files.readAllBytes(input);
            log.debug("Read {} bytes from input file", plaintext.length);

            // Delegate to bytes variant
            final SignEncryptResult result = signThenEncrypt(signKid, encryptKid, plaintext);

            // Write JWE token to output file
            FileIO.writeUtf8(output, result.getJweToken());
            log.debug("Wrote JWE token to output file: {}", output);

            // By now the JWE token has been handed to the output file and the result is the one
            // from the in-memory call.
            return result;
        } catch (IOException ex) {
            log.error("File I/O error during sign-encrypt: {}", ex.getMessage(), ex);
            // Only the file name goes into the message arguments, while ctx carries the full input
            // and output paths.
            throw ExceptionTranslator.translateI18n("signEncryptFileError", ex, ctx, input.getFileName());
        } catch (AnkaSecureSdkException ex) {
            // Re-throw SDK exceptions without wrapping
            throw ex;
        }
    }

    @Override
    public DecryptVerifyResult decryptThenVerify(String jweToken) throws AnkaSecureSdkException {
        // Keeps at most the first 50 characters plus "...", so a 200-character token becomes 53
        // characters; a null token is stored as the text "null" because Map.of rejects null
        // values.
        final Map<String, String> ctx = Map.of(
            "jweToken", jweToken != null ? jweToken.substring(0, Math.min(50, jweToken.length())) + "..." : "null"
        );
        log.debug("Decrypt-verify operation: jweToken length={}", jweToken != null ? jweToken.length() : 0);

        // The blank check runs after ctx is built, which is why ctx must handle null itself.
        if (jweToken == null || jweToken.isBlank()) {
            throw new IllegalArgumentException("jweToken cannot be null or blank");
        }

        try {
            final DecryptVerifyRequest request = new DecryptVerifyRequest().jweToken(jweToken);
            final DecryptVerifyResponse apiResponse = api.decryptThenVerify(request);
            return mapToDecryptVerifyResult(apiResponse);
        } catch (ApiException ex) {
            log.error("Decrypt-verify operation failed: {}", ex.getMessage(), ex);
            // Translated with key decryptVerifyError and the client's message as the only
            // argument.
            throw ExceptionTranslator.translateI18n("decryptVerifyError", ex, ctx, ex.getMessage());
        }
    }

    @Override
    public DecryptVerifyResult decryptThenVerifyFile(Path input, Path output) throws AnkaSecureSdkException {
        final Map<String, String> ctx = Map.of(
            "inputFile", input.toString(),
            "outputFile", output.toString()
        );
        log.debug("Decrypt-verify file operation: input={}, output={}", input, output);

        FileValidator.ensureReadable(input, "Input JWE file", ctx);

        try {
            // The whole file content is used as the token, decoded as UTF-8.
            final String jweToken = FileIO.readUtf8(input);
            log.debug("Read JWE token ({} characters) from input file", jweToken.length());

            // Delegate to compact variant
            final DecryptVerifyResult result = decryptThenVerify(jweToken);

            // Write decrypted data to output file
            if (result.getDecryptedData() != null) {
                // Files.write with no options creates the file or truncates an existing one.
                Files.write(output, result.getDecryptedData());
                log.debug("Wrote {} bytes to output file: {}", result.getDecryptedData().length, output);
            } else {
                // With no plaintext the output file is left as it was and the result is still
                // returned, so callers must check getDecryptedData().
                log.warn("Decrypted data is null, not writing to output file");
            }

            return result;
        } catch (IOException ex) {
            log.error("File I/O error during decrypt-verify: {}", ex.getMessage(), ex);
            throw ExceptionTranslator.translateI18n("decryptVerifyFileError", ex, ctx, input.getFileName());
        } catch (AnkaSecureSdkException ex) {
            // Re-throw SDK exceptions without wrapping
            throw ex;
        }
    }

    // ==================== Streaming Operations ====================

    @Override
    public SignEncryptResult signThenEncryptFileStream(String signKid, String encryptKid, Path input, Path output)
            throws AnkaSecureSdkException {
        log.debug("Sign-encrypt file stream operation: signKid={}, encryptKid={}, input={}, output={}",
                  signKid, encryptKid, input, output);

        // For now, fall back to compact mode
        log.warn("Streaming mode not yet implemented for sign-encrypt, falling back to compact mode");
        // Delegates to the compact file path, so the whole input is still read into memory and
        // every call logs a warning.
        return signThenEncryptFile(signKid, encryptKid, input, output);
    }

    // ==================== Response Mapping ====================

    private SignEncryptResult mapToSignEncryptResult(SignEncryptResponse apiResponse) {
        final SignEncryptResult result = new SignEncryptResult();
        // The response getter needs a cast to String; the token is copied as is, without checks.
        result.setJweToken((String) apiResponse.getJweToken());

        // Sign operation details
        result.setSignKeyRequested(apiResponse.getSignKeyRequested());
        result.setActualSignKeyUsed(apiResponse.getActualSignKeyUsed());
        result.setSignAlgorithmUsed(apiResponse.getSignAlgorithmUsed());
        // Each raw warning goes through WarningParser.parse in order; a null list stays null
        // rather than becoming empty.
        result.setSignWarnings(
            apiResponse.getSignWarnings() != null ?
            apiResponse.getSignWarnings().stream().map(WarningParser::parse).collect(java.util.stream.Collectors.toList()) :
            null
        );

        // Encrypt operation details
        result.setEncryptKeyRequested(apiResponse.getEncryptionKeyRequested());
        // The response names these fields encryption while the result names them encrypt.
        result.setActualEncryptKeyUsed(apiResponse.getActualEncryptionKeyUsed());
        result.setEncryptAlgorithmUsed(apiResponse.getEncryptionAlgorithmUsed());
        result.setEncryptWarnings(
            apiResponse.getEncryptionWarnings() != null ?
            apiResponse.getEncryptionWarnings().stream().map(WarningParser::parse).collect(java.util.stream.Collectors.toList()) :
            null
        );

        log.debug("Mapped SignEncryptResponse: token length={}, signKey={}, encryptKey={}",
                  apiResponse.getJweToken() != null ? ((String) apiResponse.getJweToken()).length() : 0,
                  apiResponse.getActualSignKeyUsed(),
                  apiResponse.getActualEncryptionKeyUsed());
        return result;
    }

    private DecryptVerifyResult mapToDecryptVerifyResult(DecryptVerifyResponse apiResponse) {
        final DecryptVerifyResult result = new DecryptVerifyResult();

        // Decrypted plaintext
        if (apiResponse.getData() != null) {
            // Standard Base64 decoding, so 8 characters ending in one "=" give 5 bytes; text that
            // is not valid Base64 throws IllegalArgumentException, which the ApiException catch in
            // decryptThenVerify does not handle. When data is absent, decryptedData is left unset.
            final byte[] plaintext = Base64.getDecoder().decode(apiResponse.getData());
            result.setDecryptedData(plaintext);
        }

        // Decryption operation details
        result.setDecryptKeyRequested(apiResponse.getDecryptKeyRequested());
        result.setActualDecryptKeyUsed(apiResponse.getActualDecryptKeyUsed());
        result.setDecryptAlgorithmUsed(apiResponse.getDecryptAlgorithmUsed());
        result.setDecryptWarnings(
            apiResponse.getDecryptWarnings() != null ?
            apiResponse.getDecryptWarnings().stream().map(WarningParser::parse).collect(java.util.stream.Collectors.toList()) :
            null
        );

        // Verification operation details
        result.setSignatureValid(true); // If we get here, signature is valid
        // The signing key is the key the server reports using for verification.
        result.setSigningKey(apiResponse.getActualVerifyKeyUsed());
        result.setSignAlgorithmUsed(apiResponse.getVerifyAlgorithmUsed());
        // This mapper never fills signer details.
        result.setSignerInfo(null);
        result.setVerifyWarnings(
            apiResponse.getVerifyWarnings() != null ?
            apiResponse.getVerifyWarnings().stream().map(WarningParser::parse).collect(java.util.stream.Collectors.toList()) :
            null
        );

        log.debug("Mapped DecryptVerifyResponse: plaintext={} bytes, verifyKey={}",
                  result.getDecryptedData() != null ? result.getDecryptedData().length : 0,
                  result.getSigningKey());
        return result;
    }
}
