/*
 * Checks that ApiClientFactory.configureForStreaming, run on a client that already has one
 * application interceptor, leaves both interceptor lists unchanged and sets a read timeout of five
 * minutes.
 */
package co.alvovio.ankasecure.sdk.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import co.alvovio.secure.client.invoker.ApiClient;

import java.util.List;

import okhttp3.Interceptor;

import org.junit.jupiter.api.Test;

class ApiClientFactoryTest {

    @Test
    void configureForStreamingKeepsEachInterceptorOnce() {
        Interceptor passThrough = chain -> chain.proceed(chain.request());
        ApiClient apiClient = new ApiClient();
        apiClient.setHttpClient(apiClient.getHttpClient().newBuilder().addInterceptor(passThrough).build());
        // The network list is captured before the call, so the later assertEquals catches any
        // network interceptor that gets added or duplicated.
        List<Interceptor> network = apiClient.getHttpClient().networkInterceptors();

        ApiClientFactory.configureForStreaming(apiClient);

        assertEquals(List.of(passThrough), apiClient.getHttpClient().interceptors());
        assertEquals(network, apiClient.getHttpClient().networkInterceptors());
        assertEquals(5 * 60 * 1000, apiClient.getHttpClient().readTimeoutMillis());
    }
}
