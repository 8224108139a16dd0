/*
 * Thin entry points for re-encryption, re-signing, utility encryption and verification with a
 * supplied public key, and sign-then-encrypt or decrypt-then-verify, each handing the real work to
 * one service obtained from the shared factory. Every method follows the same order: reject null
 * required arguments, start a named timer using the client's timing flag, call the service, stop
 * the timer, and return the service result unchanged. The timer is stopped only when the service
 * call returns normally; a thrown AnkaSecureSdkException is rethrown as is and leaves the timer
 * unstopped. File variants stop with throughput measured on a path, which is the input file except
 * in decryptThenVerifyFileCompact.
 */
package co.alvovio.ankasecure.sdk.operations;

import co.alvovio.ankasecure.openapi.client.AnkaSecureOpenApiClient;
import co.alvovio.ankasecure.sdk.exception.AnkaSecureSdkException;
import co.alvovio.ankasecure.sdk.internal.InternalServiceFactory;
import co.alvovio.ankasecure.sdk.internal.util.TimingMetrics;
import co.alvovio.ankasecure.sdk.model.DecryptVerifyResult;
import co.alvovio.ankasecure.sdk.model.EncryptResult;
import co.alvovio.ankasecure.sdk.model.ReencryptResult;
import co.alvovio.ankasecure.sdk.model.ResignResult;
import co.alvovio.ankasecure.sdk.model.SignEncryptResult;
import co.alvovio.ankasecure.sdk.model.VerifySignatureResult;

import java.nio.file.Path;
import java.util.Objects;

import org.slf4j.Logger;

/**
 * Combined signing and encryption operations.
 * 
 * This class provides combined operations such as sign-then-encrypt,
 * re-encryption and re-signing.
 *
 */
public final class CombinedOperations {

    /**
     * Factory queried on every call (crypto, sig, migration, combinedOperations) to reach the
     * service that does the work.
     */
    private final InternalServiceFactory svc;
    /**
     * Used only to read isTimingMetricsEnabled, and that flag is read fresh at the start of each
     * call rather than cached here.
     */
    private final AnkaSecureOpenApiClient openApiClient;
    /**
     * Passed to every timer as the destination for its metrics output.
     */
    private final Logger userLogger;

    /**
     * Creates the combined operations.
     *
     * @param svc The internal service factory
     * @param openApiClient The OpenAPI client for timing metrics configuration
     * @param userLogger The user logger for metrics output (required)
     */
    public CombinedOperations(final InternalServiceFactory svc, final AnkaSecureOpenApiClient openApiClient, final Logger userLogger) {
        // Failing fast here with the missing argument's name means no method needs to null-check
        // these fields later.
        this.svc = Objects.requireNonNull(svc, "svc");
        this.openApiClient = Objects.requireNonNull(openApiClient, "openApiClient");
        this.userLogger = Objects.requireNonNull(userLogger, "userLogger");
    }

    public ReencryptResult reencrypt(final String newKid, final String jweToken) throws AnkaSecureSdkException {
        Objects.requireNonNull(newKid, "newKid"); Objects.requireNonNull(jweToken, "jweToken");
        // Every later stop is guarded by a null check, so a null timer from start is handled and
        // the service call still runs.
        final TimingMetrics.Timer timer = TimingMetrics.start("reencrypt", userLogger, openApiClient.isTimingMetricsEnabled());
        // If reencryptBytes throws, the catch rethrows the same exception and skips timer.stop, so
        // only successful calls are stopped.
        try { var r = svc.crypto().reencryptBytes(newKid, jweToken); if (timer != null) timer.stop(); return r; }
        catch (final AnkaSecureSdkException e) { throw e; }
    }

    public ReencryptResult reencryptFileCompact(final String newKid, final Path input, final Path output) throws AnkaSecureSdkException {
        Objects.requireNonNull(newKid, "newKid"); Objects.requireNonNull(input, "input"); Objects.requireNonNull(output, "output");
        final TimingMetrics.Timer timer = TimingMetrics.start("reencryptFile", userLogger, openApiClient.isTimingMetricsEnabled());
        // Throughput is computed against the input path, the file read before re-encryption.
        try { var r = svc.crypto().reencryptFile(newKid, input, output); if (timer != null) timer.stopWithThroughput(input); return r; }
        catch (final AnkaSecureSdkException e) { throw e; }
    }

    public ReencryptResult reencryptFileStream(final String newKid,
                                               final String sourceKidOverride,
                                               final Path input,
                                               final Path output) throws AnkaSecureSdkException {
        // sourceKidOverride is the one argument not checked, so it is handed to the service as
        // given, including null.
        Objects.requireNonNull(newKid, "newKid");
        Objects.requireNonNull(input, "input");
        Objects.requireNonNull(output, "output");
        final TimingMetrics.Timer timer = TimingMetrics.start("reencryptFileStream", userLogger, openApiClient.isTimingMetricsEnabled());
        try {
            final ReencryptResult r = svc.crypto().reencryptFileStream(newKid, sourceKidOverride, input, output);
            if (timer != null) timer.stopWithThroughput(input);
            return r;
        }
        catch (final AnkaSecureSdkException e) { throw e; }
    }

    /**
     * Encrypts with a caller-supplied key type, algorithm and Base64 public key instead of a key
     * ID, and routes to the migration service rather than the crypto service.
     */
    public EncryptResult encryptFileUtilityStream(final String kty,
                                                  final String alg,
                                                  final String publicKeyB64,
                                                  final Path input,
                                                  final Path output) throws AnkaSecureSdkException {
        Objects.requireNonNull(kty, "kty");
        Objects.requireNonNull(alg, "alg");
        Objects.requireNonNull(publicKeyB64, "publicKeyB64");
        Objects.requireNonNull(input, "input");
        Objects.requireNonNull(output, "output");
        final TimingMetrics.Timer timer = TimingMetrics.start("encryptFileUtilityStream", userLogger, openApiClient.isTimingMetricsEnabled());
        try {
            final EncryptResult r = svc.migration().encryptFileUtilityStream(kty, alg, publicKeyB64, input, output);
            // Throughput uses the input plaintext file, not the encrypted output.
            if (timer != null) timer.stopWithThroughput(input);
            return r;
        }
        catch (final AnkaSecureSdkException e) { throw e; }
    }

    /**
     * Checks a detached Base64 signature over the contents of dataFile against the supplied public
     * key through the migration service.
     */
    public VerifySignatureResult verifySignatureUtilityStream(final String kty,
                                                              final String alg,
                                                              final String publicKeyB64,
                                                              final String signatureB64,
                                                              final Path dataFile) throws AnkaSecureSdkException {
        Objects.requireNonNull(kty, "kty");
        Objects.requireNonNull(alg, "alg");
        Objects.requireNonNull(publicKeyB64, "publicKeyB64");
        Objects.requireNonNull(signatureB64, "signatureB64");
        Objects.requireNonNull(dataFile, "dataFile");
        final TimingMetrics.Timer timer = TimingMetrics.start("verifySignatureUtilityStream", userLogger, openApiClient.isTimingMetricsEnabled());
        try {
            final VerifySignatureResult r = svc.migration().verifySignatureUtilityStream(kty, alg, publicKeyB64, signatureB64, dataFile);
            // Stopped with plain stop rather than stopWithThroughput, so no file size enters this
            // metric even though a file is read.
            if (timer != null) timer.stop();
            return r;
        }
        catch (final AnkaSecureSdkException e) { throw e; }
    }

    /**
     * Re-signs a compact JWS string under newKid through the signature service; the timer is named
     * resign.
     */
    public ResignResult resign(final String newKid, final String jws) throws AnkaSecureSdkException {
        Objects.requireNonNull(newKid, "newKid"); Objects.requireNonNull(jws, "jws");
        final TimingMetrics.Timer timer = TimingMetrics.start("resign", userLogger, openApiClient.isTimingMetricsEnabled());
        try { var r = svc.sig().resignBytes(newKid, jws); if (timer != null) timer.stop(); return r; }
        catch (final AnkaSecureSdkException e) { throw e; }
    }

    public ResignResult resignFileCompact(final String newKid, final Path input, final Path output) throws AnkaSecureSdkException {
        Objects.requireNonNull(newKid, "newKid"); Objects.requireNonNull(input, "input"); Objects.requireNonNull(output, "output");
        // The timer name resignFile differs from the method name, so metrics appear under
        // resignFile.
        final TimingMetrics.Timer timer = TimingMetrics.start("resignFile", userLogger, openApiClient.isTimingMetricsEnabled());
        try { var r = svc.sig().resignFile(newKid, input, output); if (timer != null) timer.stopWithThroughput(input); return r; }
        catch (final AnkaSecureSdkException e) { throw e; }
    }

    /**
     * oldJwsHeader is a required file path and is passed to the service first, ahead of newKid.
     */
    public ResignResult resignFileStream(final Path oldJwsHeader,
                                         final String newKid,
                                         final Path input,
                                         final Path output) throws AnkaSecureSdkException {
        Objects.requireNonNull(oldJwsHeader, "oldJwsHeader");
        Objects.requireNonNull(newKid, "newKid");
        Objects.requireNonNull(input, "input");
        Objects.requireNonNull(output, "output");
        final TimingMetrics.Timer timer = TimingMetrics.start("resignFileStream", userLogger, openApiClient.isTimingMetricsEnabled());
        try {
            final ResignResult r = svc.sig().resignFileStream(oldJwsHeader, newKid, input, output);
            if (timer != null) timer.stopWithThroughput(input);
            return r;
        }
        catch (final AnkaSecureSdkException e) { throw e; }
    }

    /**
     * All three arguments are required; the data array goes to the combined-operations service as
     * passed.
     */
    public SignEncryptResult signThenEncrypt(String signKid, String encryptKid, byte[] data) throws AnkaSecureSdkException {
        Objects.requireNonNull(signKid, "signKid");
        Objects.requireNonNull(encryptKid, "encryptKid");
        Objects.requireNonNull(data, "data");
        final TimingMetrics.Timer timer = TimingMetrics.start("signThenEncrypt", userLogger, openApiClient.isTimingMetricsEnabled());
        try { var r = svc.combinedOperations().signThenEncrypt(signKid, encryptKid, data); if (timer != null) timer.stop(); return r; }
        catch (final AnkaSecureSdkException e) { throw e; }
    }

    /**
     * Reverses signThenEncrypt for a single JWE string; the returned result comes straight from
     * the service.
     */
    public DecryptVerifyResult decryptThenVerify(String jweToken) throws AnkaSecureSdkException {
        Objects.requireNonNull(jweToken, "jweToken");
        final TimingMetrics.Timer timer = TimingMetrics.start("decryptThenVerify", userLogger, openApiClient.isTimingMetricsEnabled());
        try { var r = svc.combinedOperations().decryptThenVerify(jweToken); if (timer != null) timer.stop(); return r; }
        catch (final AnkaSecureSdkException e) { throw e; }
    }

    public SignEncryptResult signThenEncryptFileCompact(String signKid, String encryptKid, Path input, Path output) throws AnkaSecureSdkException {
        Objects.requireNonNull(signKid, "signKid");
        Objects.requireNonNull(encryptKid, "encryptKid");
        Objects.requireNonNull(input, "input");
        Objects.requireNonNull(output, "output");
        // Timer name signThenEncryptFile is shared by no other method here, which keeps this file
        // path separate in metrics.
        final TimingMetrics.Timer timer = TimingMetrics.start("signThenEncryptFile", userLogger, openApiClient.isTimingMetricsEnabled());
        try { var r = svc.combinedOperations().signThenEncryptFile(signKid, encryptKid, input, output); if (timer != null) timer.stopWithThroughput(input); return r; }
        catch (final AnkaSecureSdkException e) { throw e; }
    }

    public DecryptVerifyResult decryptThenVerifyFileCompact(Path input, Path output) throws AnkaSecureSdkException {
        Objects.requireNonNull(input, "input");
        Objects.requireNonNull(output, "output");
        final TimingMetrics.Timer timer = TimingMetrics.start("decryptThenVerifyFile", userLogger, openApiClient.isTimingMetricsEnabled());
        // Unlike the other file methods here, throughput is measured on the output file, the
        // plaintext written after decryption and verification.
        try { var r = svc.combinedOperations().decryptThenVerifyFile(input, output); if (timer != null) timer.stopWithThroughput(output); return r; }
        catch (final AnkaSecureSdkException e) { throw e; }
    }
}
