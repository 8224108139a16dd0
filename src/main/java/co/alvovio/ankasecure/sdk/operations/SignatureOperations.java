package co.alvovio.ankasecure.sdk.operations;

import co.alvovio.ankasecure.openapi.client.AnkaSecureOpenApiClient;
import co.alvovio.ankasecure.sdk.exception.AnkaSecureSdkException;
import co.alvovio.ankasecure.sdk.internal.InternalServiceFactory;
import co.alvovio.ankasecure.sdk.internal.util.TimingMetrics;
import co.alvovio.ankasecure.sdk.model.SignResult;
import co.alvovio.ankasecure.sdk.model.VerifySignatureResult;

import java.nio.file.Path;
import java.util.Objects;

import org.slf4j.Logger;

/**
 * Signature operations facade — delegates all calls to {@link InternalServiceFactory}.
 * <p>
 * Covers: sign bytes, sign file (compact + streaming), verify (compact + streaming),
 * and utility stream verification.
 */
public final class SignatureOperations {

    /**
     * Calls go to the factory's sig() service, except the detached and utility verifications,
     * which go to migration().
     */
    private final InternalServiceFactory svc;
    private final AnkaSecureOpenApiClient openApiClient;
    private final Logger userLogger;

    public SignatureOperations(InternalServiceFactory svc, AnkaSecureOpenApiClient openApiClient, Logger userLogger) {
        this.svc = Objects.requireNonNull(svc, "svc");
        this.openApiClient = Objects.requireNonNull(openApiClient, "openApiClient");
        this.userLogger = Objects.requireNonNull(userLogger, "userLogger");
    }

    /**
     * Signs raw data bytes using the specified key.
     *
     * @param kid  key identifier
     * @param data data bytes to sign
     * @return signature result
     * @throws AnkaSecureSdkException if signing fails
     */
    public SignResult sign(String kid, byte[] data) throws AnkaSecureSdkException {
        Objects.requireNonNull(kid, "kid");
        // Only null is rejected. An empty array passes this check and is forwarded.
        Objects.requireNonNull(data, "data");
        // var infers the same TimingMetrics.Timer type that the other methods name explicitly.
        var timer = TimingMetrics.start("sign", userLogger, openApiClient.isTimingMetricsEnabled());
        try {
            SignResult result = svc.sig().signBytes(kid, data);
            if (timer != null) timer.stop();
            return result;
        } catch (AnkaSecureSdkException ex) {
            throw ex;
        }
    }

    /**
     * Signs a file and writes the signature to the requested output path.
     *
     * @param kid    key identifier
     * @param input  file to sign
     * @param output signature output path
     * @return signature result
     * @throws AnkaSecureSdkException if signing fails
     */
    public SignResult signFileCompact(String kid, Path input, Path output) throws AnkaSecureSdkException {
        Objects.requireNonNull(kid, "kid");
        Objects.requireNonNull(input, "input");
        Objects.requireNonNull(output, "output");
        // The timing name is "signFile", not the method name signFileCompact.
        TimingMetrics.Timer timer = TimingMetrics.start("signFile", userLogger, openApiClient.isTimingMetricsEnabled());
        try {
            SignResult result = svc.sig().signFile(kid, input, output);
            // Throughput is computed from the input file, the signed data, not from the signature
            // written to output.
            if (timer != null) timer.stopWithThroughput(input);
            return result;
        } catch (AnkaSecureSdkException ex) {
            throw ex;
        }
    }

    /**
     * Signs a file using the streaming internal API and writes the signature to the
     * requested output path.
     *
     * @param kid    key identifier
     * @param input  file to sign
     * @param output signature output path
     * @return signature result
     * @throws AnkaSecureSdkException if signing fails
     */
    public SignResult signFileStream(String kid, Path input, Path output) throws AnkaSecureSdkException {
        Objects.requireNonNull(kid, "kid");
        Objects.requireNonNull(input, "input");
        Objects.requireNonNull(output, "output");
        TimingMetrics.Timer timer = TimingMetrics.start("signFileStream", userLogger, openApiClient.isTimingMetricsEnabled());
        try {
            SignResult result = svc.sig().signFileStream(kid, input, output);
            // As in the compact variant, throughput is measured from the input file rather than
            // the output.
            if (timer != null) timer.stopWithThroughput(input);
            return result;
        } catch (AnkaSecureSdkException ex) {
            throw ex;
        }
    }

    /**
     * Verifies a compact JWS stored in a file.
     *
     * @param jwsFile compact JWS file
     * @return verification result
     * @throws AnkaSecureSdkException if verification fails
     */
    public VerifySignatureResult verifySignatureCompact(Path jwsFile) throws AnkaSecureSdkException {
        Objects.requireNonNull(jwsFile, "jwsFile");
        // This method and verifySignature(String) both record under "verifySignature", so their
        // timings are not distinguished by name.
        TimingMetrics.Timer timer = TimingMetrics.start("verifySignature", userLogger, openApiClient.isTimingMetricsEnabled());
        try {
            VerifySignatureResult result = svc.sig().verifySignature(jwsFile);
            if (timer != null) timer.stop();
            return result;
        } catch (AnkaSecureSdkException ex) {
            throw ex;
        }
    }

    /**
     * Verifies a compact JWS signature.
     *
     * @param jws compact JWS string
     * @return verification result
     * @throws AnkaSecureSdkException if verification fails
     */
    public VerifySignatureResult verifySignature(String jws) throws AnkaSecureSdkException {
        Objects.requireNonNull(jws, "jws");
        TimingMetrics.Timer timer = TimingMetrics.start("verifySignature", userLogger, openApiClient.isTimingMetricsEnabled());
        try {
            // The JWS string goes to verifySignatureBytes, while the file variant goes to
            // verifySignature.
            VerifySignatureResult result = svc.sig().verifySignatureBytes(jws);
            if (timer != null) timer.stop();
            return result;
        } catch (AnkaSecureSdkException ex) {
            throw ex;
        }
    }

    /**
     * Verifies a signature using streaming (detached) verification.
     *
     * @param dataFile      file containing the data to verify
     * @param signatureFile file containing the signature
     * @return verification result
     * @throws AnkaSecureSdkException if verification fails
     */
    public VerifySignatureResult verifySignatureStream(Path dataFile, Path signatureFile) throws AnkaSecureSdkException {
        Objects.requireNonNull(dataFile, "dataFile");
        Objects.requireNonNull(signatureFile, "signatureFile");
        TimingMetrics.Timer timer = TimingMetrics.start("verifySignatureStream", userLogger, openApiClient.isTimingMetricsEnabled());
        try {
            // Routed to the migration service, unlike the compact verifications. It is timed with
            // plain stop(), so no throughput is recorded even though a data file is read.
            VerifySignatureResult result = svc.migration().verifySignatureStream(dataFile, signatureFile);
            if (timer != null) timer.stop();
            return result;
        } catch (AnkaSecureSdkException ex) {
            throw ex;
        }
    }

    /**
     * Verifies a signature against a supplied public key using a utility stream.
     *
     * @param kty          key type
     * @param alg          algorithm name
     * @param publicKeyB64 Base64-encoded public key
     * @param signatureB64 Base64-encoded signature
     * @param dataFile     file containing the signed content
     * @return verification result
     * @throws AnkaSecureSdkException if verification fails
     */
    public VerifySignatureResult verifySignatureUtilityStream(String kty, String alg,
                                                               String publicKeyB64, String signatureB64,
                                                               Path dataFile)
            throws AnkaSecureSdkException {
        // All five arguments are required. The Base64 strings are checked only for null here, not
        // decoded or validated.
        Objects.requireNonNull(kty, "kty");
        Objects.requireNonNull(alg, "alg");
        Objects.requireNonNull(publicKeyB64, "publicKeyB64");
        Objects.requireNonNull(signatureB64, "signatureB64");
        Objects.requireNonNull(dataFile, "dataFile");
        TimingMetrics.Timer timer = TimingMetrics.start("verifySignatureUtilityStream", userLogger, openApiClient.isTimingMetricsEnabled());
        try {
            VerifySignatureResult result = svc.migration().verifySignatureUtilityStream(kty,
                    alg, publicKeyB64, signatureB64, dataFile);
            if (timer != null) timer.stop();
            return result;
        } catch (AnkaSecureSdkException ex) {
            throw ex;
        }
    }

}
