/*
 * Builds an unexecuted OkHttp POST to the interoperability encrypt endpoint, sending serialized
 * CryptoUtilityApi metadata and a local file as multipart form data. The build method requires kty
 * and alg in the metadata and a readable file. It then serializes the metadata with the
 * ApiClient's JSON serializer, attaches bearerAuth headers and returns the Call. Base path,
 * serializer, credentials and HTTP client come from the ApiClient given to the constructor.
 */
package co.alvovio.ankasecure.openapi.client.override;

import co.alvovio.secure.client.invoker.ApiClient;
import co.alvovio.secure.client.invoker.ApiException;
import co.alvovio.secure.client.model.CryptoUtilityApi;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import okhttp3.Call;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;

public final class EncryptUtilityStreamerRequest {
    private static final MediaType JSON_UTF8 = MediaType.get("application/json; charset=UTF-8");
    private final ApiClient api;

    public EncryptUtilityStreamerRequest(ApiClient apiClient) {
        this.api = Objects.requireNonNull(apiClient, "apiClient");
    }

    /**
     * @param metadata       CryptoUtilityApi instance (must include kty and alg)
     * @param inputFile The file to encrypt and stream (required)
     */
    public Call build(CryptoUtilityApi metadata, File inputFile) throws ApiException {
        // Validate
        if (metadata == null) {
            throw new ApiException("Missing required parameter 'metadata'");
        }
        // kty is checked before alg, so metadata lacking both reports kty. Each test uses isBlank,
        // so empty and whitespace-only values fail as well as null.
        if (metadata.getKty() == null || metadata.getKty().isBlank()) {
            throw new ApiException("Missing required parameter 'kty' in metadata");
        }
        if (metadata.getAlg() == null || metadata.getAlg().isBlank()) {
            throw new ApiException("Missing required parameter 'alg' in metadata");
        }
        if (inputFile == null) {
            throw new ApiException("Missing required parameter 'inputFile'");
        }
        // The file checks go null, existence, readability, and each throws before any part of the
        // request is assembled.
        if (!inputFile.exists()) {
            throw new ApiException("Input file does not exist: " + inputFile.getAbsolutePath());
        }
        if (!inputFile.canRead()) {
            throw new ApiException("Input file is not readable: " + inputFile.getAbsolutePath());
        }

        // Targets the interoperability path rather than the crypto stream paths used by the other
        // streaming encrypt request.
        final String url = api.getBasePath()
                + "/api/v3/interoperability/encrypt";

        // Build multipart body
        MultipartBody.Builder mb = new MultipartBody.Builder()
                .setType(MultipartBody.FORM);

        // The metadata part is added first and the file second; multipart parts keep the order
        // they are added in.
        mb.addFormDataPart("metadata",
                "metadata.json",
                RequestBody.create(
                        api.getJSON()
                                .serialize(metadata)
                                .getBytes(StandardCharsets.UTF_8),
                        JSON_UTF8));
        mb.addFormDataPart("file",
                inputFile.getName(),
                new LengthAwareFileBody(inputFile));

        MultipartBody body = mb.build();

        // Auth headers
        Headers.Builder hb = new Headers.Builder();
        Map<String, String> authHeaders = new HashMap<>();
        // The ApiClient applies its bearerAuth settings to authHeaders, which are copied into the
        // request. The query list and cookie map are discarded.
        api.updateParamsForAuth(
                new String[] {"bearerAuth"},
                new ArrayList<>(),
                authHeaders,
                new HashMap<>(),
                null,
                "POST",
                java.net.URI.create(url)
        );
        authHeaders.forEach(hb::add);

        Request req = new Request.Builder()
                .url(url)
                .post(body)
                .headers(hb.build())
                .build();

        // The returned Call is unsent and can be executed only once.
        return api.getHttpClient().newCall(req);
    }
}
