package co.alvovio.ankasecure.sdk.operations;

import co.alvovio.ankasecure.openapi.client.AnkaSecureOpenApiClient;
import co.alvovio.ankasecure.sdk.exception.AnkaSecureSdkException;
import co.alvovio.ankasecure.sdk.internal.InternalServiceFactory;
import co.alvovio.ankasecure.sdk.internal.util.TimingMetrics;
import co.alvovio.ankasecure.sdk.model.MigrationWorkflowResult;
import co.alvovio.secure.client.model.Pkcs7AnalysisRequest;
import co.alvovio.secure.client.model.Pkcs7AnalysisResponse;
import co.alvovio.secure.client.model.Pkcs7AnalysisStreamRequest;
import co.alvovio.secure.client.model.Pkcs7ConversionRequest;
import co.alvovio.secure.client.model.Pkcs7ConversionResponse;
import co.alvovio.secure.client.model.Pkcs7ConversionStreamRequest;

import java.io.File;
import java.util.Objects;

import org.slf4j.Logger;

/**
 * PKCS#7 utility operations facade — delegates all calls to {@link InternalServiceFactory}.
 * <p>
 * Covers: PKCS#7 analysis, JOSE conversion, and end-to-end migration workflow.
 */
public final class UtilityOperations {

    /**
     * Every operation in this class goes to svc.migration().
     */
    private final InternalServiceFactory svc;
    private final AnkaSecureOpenApiClient openApiClient;
    private final Logger userLogger;

    public UtilityOperations(InternalServiceFactory svc, AnkaSecureOpenApiClient openApiClient, Logger userLogger) {
        this.svc = Objects.requireNonNull(svc, "svc");
        this.openApiClient = Objects.requireNonNull(openApiClient, "openApiClient");
        this.userLogger = Objects.requireNonNull(userLogger, "userLogger");
    }

    /**
     * Analyzes a PKCS#7 structure without converting it.
     *
     * @param request analysis request
     * @return analysis response with structure details
     * @throws AnkaSecureSdkException if analysis fails
     */
    public Pkcs7AnalysisResponse analyzePkcs7(Pkcs7AnalysisRequest request) throws AnkaSecureSdkException {
        Objects.requireNonNull(request, "request");
        TimingMetrics.Timer timer = TimingMetrics.start("analyzePkcs7", userLogger, openApiClient.isTimingMetricsEnabled());
        try {
            Pkcs7AnalysisResponse result = svc.migration().analyzePkcs7(request);
            if (timer != null) timer.stop();
            return result;
        } catch (AnkaSecureSdkException ex) {
            throw ex;
        }
    }

    /**
     * Analyzes a PKCS#7 file using streaming I/O.
     *
     * @param metadata analysis metadata
     * @param file file containing the PKCS#7 data
     * @return analysis response with structure details
     * @throws AnkaSecureSdkException if analysis fails
     */
    public Pkcs7AnalysisResponse analyzePkcs7Stream(Pkcs7AnalysisStreamRequest metadata, File file)
            throws AnkaSecureSdkException {
        Objects.requireNonNull(metadata, "metadata");
        // file is a java.io.File, unlike the Path arguments used by the key and signature facades.
        Objects.requireNonNull(file, "file");
        TimingMetrics.Timer timer = TimingMetrics.start("analyzePkcs7Stream", userLogger, openApiClient.isTimingMetricsEnabled());
        try {
            Pkcs7AnalysisResponse result = svc.migration().analyzePkcs7Stream(metadata, file);
            // Analysis stops the timer without throughput, unlike the streaming conversion below.
            if (timer != null) timer.stop();
            return result;
        } catch (AnkaSecureSdkException ex) {
            throw ex;
        }
    }

    /**
     * Converts PKCS#7 data to a JOSE representation.
     *
     * @param request conversion request
     * @return conversion response
     * @throws AnkaSecureSdkException if conversion fails
     */
    public Pkcs7ConversionResponse convertPkcs7ToJose(Pkcs7ConversionRequest request) throws AnkaSecureSdkException {
        Objects.requireNonNull(request, "request");
        TimingMetrics.Timer timer = TimingMetrics.start("convertPkcs7ToJose", userLogger, openApiClient.isTimingMetricsEnabled());
        try {
            Pkcs7ConversionResponse result = svc.migration().convertPkcs7ToJose(request);
            if (timer != null) timer.stop();
            return result;
        } catch (AnkaSecureSdkException ex) {
            throw ex;
        }
    }

    /**
     * Converts a PKCS#7 file to JOSE using streaming I/O.
     *
     * @param metadata conversion metadata
     * @param inputFile input PKCS#7 file
     * @param outputFile output file for the JOSE result
     * @return the output file
     * @throws AnkaSecureSdkException if conversion fails
     */
    public File convertPkcs7ToJoseStream(Pkcs7ConversionStreamRequest metadata, File inputFile,
                                          File outputFile) throws AnkaSecureSdkException {
        Objects.requireNonNull(metadata, "metadata");
        Objects.requireNonNull(inputFile, "inputFile");
        Objects.requireNonNull(outputFile, "outputFile");
        TimingMetrics.Timer timer = TimingMetrics.start("convertPkcs7ToJoseStream", userLogger, openApiClient.isTimingMetricsEnabled());
        try {
            // The returned File comes from the service. It is not checked here to be the same
            // object as outputFile.
            File result = svc.migration().convertPkcs7ToJoseStream(metadata, inputFile, outputFile);
            // stopWithThroughput takes a Path, so the input File is converted. The figure reflects
            // the input's size, not the output's.
            if (timer != null) timer.stopWithThroughput(inputFile.toPath());
            return result;
        } catch (AnkaSecureSdkException ex) {
            throw ex;
        }
    }

    /**
     * Performs the end-to-end PKCS#7-to-AnkaSecure migration workflow.
     *
     * @param pkcs7File source PKCS#7 file
     * @param conversionRequest conversion metadata
     * @param outputFile output file for the converted result
     * @return workflow result
     * @throws AnkaSecureSdkException if any step fails
     */
    public MigrationWorkflowResult performMigrationWorkflow(File pkcs7File, Pkcs7ConversionStreamRequest conversionRequest,
                                                             File outputFile) throws AnkaSecureSdkException {
        // All three inputs are required before any workflow step runs.
        Objects.requireNonNull(pkcs7File, "pkcs7File");
        Objects.requireNonNull(conversionRequest, "conversionRequest");
        Objects.requireNonNull(outputFile, "outputFile");
        TimingMetrics.Timer timer = TimingMetrics.start("performMigrationWorkflow", userLogger, openApiClient.isTimingMetricsEnabled());
        try {
            MigrationWorkflowResult result = svc.migration().performMigrationWorkflow(pkcs7File, conversionRequest, outputFile);
            // The whole multi-step workflow is timed as a single entry with plain stop(), so no
            // throughput is recorded.
            if (timer != null) timer.stop();
            return result;
        } catch (AnkaSecureSdkException ex) {
            // A failure at any workflow step reaches the caller as the one exception thrown by the
            // service.
            throw ex;
        }
    }
}
