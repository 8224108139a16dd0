package co.alvovio.ankasecure.sdk.operations;

import co.alvovio.ankasecure.openapi.client.AnkaSecureOpenApiClient;
import co.alvovio.ankasecure.sdk.exception.AnkaSecureSdkException;
import co.alvovio.ankasecure.sdk.internal.InternalServiceFactory;
import co.alvovio.ankasecure.sdk.internal.util.TimingMetrics;
import co.alvovio.ankasecure.sdk.model.AlgorithmFilter;
import co.alvovio.ankasecure.sdk.model.AlgorithmInfo;

import java.util.List;
import java.util.Objects;

import org.slf4j.Logger;

/**
 * Operations for algorithm catalog and discovery.
 * 
 * This class provides access to the algorithm catalog information
 * from the backend service.
 *
 */
public final class AlgorithmCatalogOperations {

    private final InternalServiceFactory svc;
    private final AnkaSecureOpenApiClient openApiClient;
    private final Logger userLogger;

    /**
     * Creates the algorithm catalog operations.
     *
     * @param svc The internal service factory
     * @param openApiClient The OpenAPI client for timing metrics configuration
     * @param userLogger The user logger for metrics output (required)
     */
    public AlgorithmCatalogOperations(final InternalServiceFactory svc, final AnkaSecureOpenApiClient openApiClient, final Logger userLogger) {
        // All three collaborators are mandatory, so a null fails construction rather than the
        // first call.
        this.svc = Objects.requireNonNull(svc, "svc");
        this.openApiClient = Objects.requireNonNull(openApiClient, "openApiClient");
        this.userLogger = Objects.requireNonNull(userLogger, "userLogger");
    }

    /**
     * Get supported algorithms from service catalog.
     * 
     * This method provides access to the algorithm catalog information
     * from the backend service.
     * 
     *
     * @return list of supported algorithms
     * @throws AnkaSecureSdkException If request fails
     */
    public List<AlgorithmInfo> getSupportedAlgorithms() throws AnkaSecureSdkException {
        // The null check before stop allows start to return no timer.
        final TimingMetrics.Timer timer = TimingMetrics.start("getSupportedAlgorithms",
            userLogger, openApiClient.isTimingMetricsEnabled());
        try {
            List<AlgorithmInfo> result = svc.keys().getSupportedAlgorithms();
            // stop is reached only when the service call succeeds; an exception skips it.
            if (timer != null) timer.stop();
            return result;
        } catch (AnkaSecureSdkException e) {
            throw e;
        }
    }

    /**
     * Get filtered supported algorithms from service catalog.
     * 
     * This method provides access to the algorithm catalog information
     * with filtering support.
     * 
     *
     * @param filter the algorithm filter (required)
     * @return list of filtered supported algorithms
     * @throws AnkaSecureSdkException If request fails
     */
    public List<AlgorithmInfo> getSupportedAlgorithms(final AlgorithmFilter filter) throws AnkaSecureSdkException {
        // Checked before the timer starts, so a null filter fails with a NullPointerException and
        // no timing begins. Both overloads are timed under the same name,
        // "getSupportedAlgorithms".
        Objects.requireNonNull(filter, "filter");
        final TimingMetrics.Timer timer = TimingMetrics.start("getSupportedAlgorithms",
            userLogger, openApiClient.isTimingMetricsEnabled());
        try {
            List<AlgorithmInfo> result = svc.keys().getSupportedAlgorithms(filter);
            if (timer != null) timer.stop();
            return result;
        } catch (AnkaSecureSdkException e) {
            throw e;
        }
    }
}
