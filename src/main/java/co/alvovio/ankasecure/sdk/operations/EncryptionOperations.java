package co.alvovio.ankasecure.sdk.operations;

import co.alvovio.ankasecure.openapi.client.AnkaSecureOpenApiClient;
import co.alvovio.ankasecure.sdk.exception.AnkaSecureSdkException;
import co.alvovio.ankasecure.sdk.internal.InternalServiceFactory;
import co.alvovio.ankasecure.sdk.internal.service.CryptoService;
import co.alvovio.ankasecure.sdk.internal.util.TimingMetrics;
import co.alvovio.ankasecure.sdk.model.DecryptResult;
import co.alvovio.ankasecure.sdk.model.DecryptResultMetadata;
import co.alvovio.ankasecure.sdk.model.EncryptResult;

import java.nio.file.Path;
import java.util.Objects;

import org.slf4j.Logger;

/**
 * Encryption and decryption operations.
 * 
 * This class provides all encryption and decryption related operations.
 *
 */
public final class EncryptionOperations {

    private final InternalServiceFactory svc;
    private final AnkaSecureOpenApiClient openApiClient;
    private final Logger userLogger;

    /**
     * Creates the encryption operations.
     *
     * @param svc The internal service factory
     * @param openApiClient The OpenAPI client for timing metrics configuration
     * @param userLogger The user logger for metrics output (required)
     */
    public EncryptionOperations(final InternalServiceFactory svc, final AnkaSecureOpenApiClient openApiClient, final Logger userLogger) {
        // Collaborators are mandatory and fixed at construction.
        this.svc = Objects.requireNonNull(svc, "svc");
        this.openApiClient = Objects.requireNonNull(openApiClient, "openApiClient");
        this.userLogger = Objects.requireNonNull(userLogger, "userLogger");
    }

    /**
     * Encrypt data using the specified key.
     *
     * @param kid       Key ID (required)
     * @param plaintext Data to encrypt (required)
     * @return encryption result containing JWE token
     * @throws NullPointerException   If required parameters are null
     * @throws AnkaSecureSdkException If the service operation fails
     *
     */
    public EncryptResult encrypt(final String kid, final byte[] plaintext) throws AnkaSecureSdkException {
        // Null checks run before the timer starts, so invalid arguments throw NullPointerException
        // and no timing begins.
        Objects.requireNonNull(kid, "kid");
        Objects.requireNonNull(plaintext, "plaintext");
        // start may return no timer; every stop below is guarded for null.
        final TimingMetrics.Timer timer = TimingMetrics.start("encrypt",
            userLogger, openApiClient.isTimingMetricsEnabled());
        try {

            EncryptResult encryptResult = svc.crypto().encryptBytes(kid, plaintext);
            // Stopped only after a successful call; an exception skips it.
            if (timer != null) { timer.stop(); }
            return encryptResult;

        } catch (final AnkaSecureSdkException e) {
            // Service-layer exceptions are rethrown unchanged
            throw e;
        }
    }

    /**
     * Encrypt file using the specified key.
     *
     * @param kid    Key ID (required)
     * @param input  Input file path for plaintext (required)
     * @param output Output file path for JWE result (required)
     * @return encryption result with metadata
     * @throws NullPointerException   If required parameters are null
     * @throws AnkaSecureSdkException If the service operation fails
     *
     */

    public EncryptResult encryptFileCompact(final String kid, final Path input, final Path output)
            throws AnkaSecureSdkException {
        Objects.requireNonNull(kid, "kid");
        Objects.requireNonNull(input, "input");
        Objects.requireNonNull(output, "output");
        // Timed as "encryptFile", although the method is encryptFileCompact.
        final TimingMetrics.Timer timer = TimingMetrics.start("encryptFile",
            userLogger, openApiClient.isTimingMetricsEnabled());
        try {

            EncryptResult encryptResult = svc.crypto().encryptFile(kid, input, output);
            // Throughput is derived from the size of the plaintext input file.
            if (timer != null) { timer.stopWithThroughput(input); }
            return encryptResult;

        } catch (final AnkaSecureSdkException e) {
            // Service-layer exceptions are rethrown unchanged
            throw e;
        }
    }

    /**
     * Has the same argument rules as encryptFileCompact but calls the streaming service method and
     * is timed as "encryptFileStream".
     */
    public EncryptResult encryptFileStream(final String kid, final Path input, final Path output)
            throws AnkaSecureSdkException {
        Objects.requireNonNull(kid, "kid");
        Objects.requireNonNull(input, "input");
        Objects.requireNonNull(output, "output");
        final TimingMetrics.Timer timer = TimingMetrics.start("encryptFileStream",
            userLogger, openApiClient.isTimingMetricsEnabled());
        try {

            EncryptResult encryptResult = svc.crypto().encryptFileStream(kid, input, output);
            if (timer != null) { timer.stopWithThroughput(input); }
            return encryptResult;

        } catch (final AnkaSecureSdkException e) {
            // Service-layer exceptions are rethrown unchanged
            throw e;
        }
    }

    /**
     * Decrypt data.
     * 
     * This method decrypts JWE data and returns the original plaintext
     * along with decryption metadata.
     * 
     *
     * @param ciphertextJwe JWE token to decrypt (required)
     * @return decryption result with plaintext and metadata
     * @throws NullPointerException   If required parameters are null
     * @throws AnkaSecureSdkException If the service operation fails
     *
     */
    public DecryptResult decrypt(final String ciphertextJwe) throws AnkaSecureSdkException {
        Objects.requireNonNull(ciphertextJwe, "ciphertextJwe");

        final TimingMetrics.Timer timer = TimingMetrics.start("decrypt",
            userLogger, openApiClient.isTimingMetricsEnabled());
        try {

            // The service holder is copied field by field into the public result type. The timer
            // stops after this step, so building the result counts toward the timing.
            CryptoService.DecryptBytesHolder holder = svc.crypto().decryptBytes(ciphertextJwe);
            DecryptResult decryptResult = DecryptResult.builder()
                    .decryptedData(holder.decryptedData())
                    .meta(holder.meta())
                    .build();
            if (timer != null) { timer.stop(); }
            return decryptResult;

        } catch (final AnkaSecureSdkException e) {
            // Service-layer exceptions are rethrown unchanged
            throw e;
        }
    }

    /**
     * Decrypt file.
     * 
     * This method decrypts JWE data from a file and writes the plaintext result
     * to another file.
     * 
     *
     * @param input  Input file path containing JWE data (required)
     * @param output Output file path for plaintext result (required)
     * @return decryption result metadata
     * @throws NullPointerException   If required parameters are null
     * @throws AnkaSecureSdkException If the service operation fails
     *
     */
    public DecryptResultMetadata decryptFileCompact(final Path input, final Path output)
            throws AnkaSecureSdkException {
        Objects.requireNonNull(input, "input");
        Objects.requireNonNull(output, "output");

        final TimingMetrics.Timer timer = TimingMetrics.start("decryptFile",
            userLogger, openApiClient.isTimingMetricsEnabled());
        try {

            DecryptResultMetadata decryptResultMetadata = svc.crypto().decryptFile(input, output);
            // Throughput is taken from the output, since after decryption that file holds the
            // plaintext.
            if (timer != null) { timer.stopWithThroughput(output); }
            return decryptResultMetadata;

        } catch (final AnkaSecureSdkException e) {
            // Service-layer exceptions are rethrown unchanged
            throw e;
        }
    }

    /**
     * Streaming variant of decryptFileCompact with the same null rules and output-based
     * throughput, timed as "decryptFileStream".
     */
    public DecryptResultMetadata decryptFileStream(final Path input, final Path output)
            throws AnkaSecureSdkException {
        Objects.requireNonNull(input, "input");
        Objects.requireNonNull(output, "output");

        final TimingMetrics.Timer timer = TimingMetrics.start("decryptFileStream",
            userLogger, openApiClient.isTimingMetricsEnabled());
        try {

            DecryptResultMetadata decryptResultMetadata = svc.crypto().decryptFileStream(input, output);
            // Measured against the written plaintext, so a failed call leaves no throughput
            // figure.
            if (timer != null) { timer.stopWithThroughput(output); }
            return decryptResultMetadata;

        } catch (final AnkaSecureSdkException e) {
            // Service-layer exceptions are rethrown unchanged
            throw e;
        }
    }


}
