/*
 * Builds an unexecuted OkHttp POST to the streaming encrypt endpoint, sending serialized
 * EncryptStreamRequest metadata and a local file as multipart form data. The build method checks
 * the metadata and its kid, then the file, before serializing the metadata with the ApiClient's
 * JSON serializer. It then adds bearerAuth headers and returns the Call. The ApiClient supplies
 * base path, serializer, credentials and HTTP client.
 */
package co.alvovio.ankasecure.openapi.client.override;

import co.alvovio.secure.client.invoker.ApiClient;
import co.alvovio.secure.client.invoker.ApiException;
import co.alvovio.secure.client.model.EncryptStreamRequest;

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

/**
 * Generates the Call to stream crypto/encrypt.
 */
public final class EncryptStreamerRequest {
    private static final MediaType JSON_UTF8 = MediaType.get("application/json; charset=UTF-8");
    private final ApiClient api;

    public EncryptStreamerRequest(ApiClient apiClient) {
        this.api = Objects.requireNonNull(apiClient, "apiClient");
    }

    /**
     * @param metadata EncryptStreamRequest (must include kid)
     * @param inputFile the file to stream (required)
     */
    public Call build(EncryptStreamRequest metadata, File inputFile) throws ApiException {
        // Validate args
        if (metadata == null) {
            throw new ApiException("Missing required parameter 'metadata'");
        }
        // A kid that is null, empty or whitespace-only, such as "  ", fails here. No other
        // metadata field is checked before serialization.
        if (metadata.getKid() == null || metadata.getKid().isBlank()) {
            throw new ApiException("Missing required parameter 'kid' in metadata");
        }
        if (inputFile == null) {
            throw new ApiException("Missing required parameter 'inputFile'");
        }
        // Existence is tested before readability, so a path that does not exist is reported as
        // missing rather than unreadable. Either failure throws before the multipart body is
        // built.
        if (!inputFile.exists()) {
            throw new ApiException("Input file does not exist: " + inputFile.getAbsolutePath());
        }
        if (!inputFile.canRead()) {
            throw new ApiException("Input file is not readable: " + inputFile.getAbsolutePath());
        }

        // Prepare multipart body
        final String url = api.getBasePath() + "/api/v3/crypto/stream/encrypt";

        MultipartBody.Builder mb = new MultipartBody.Builder()
                .setType(MultipartBody.FORM);

        // metadata part
        RequestBody metaPart = RequestBody.create(
                api.getJSON()
                        .serialize(metadata)
                        .getBytes(StandardCharsets.UTF_8),
                JSON_UTF8
        );
        // The whole EncryptStreamRequest goes through the ApiClient's serializer, so the kid
        // checked above travels inside this JSON part rather than in the URL.
        mb.addFormDataPart("metadata", "metadata.json", metaPart);

        // file part
        mb.addFormDataPart("file",
                inputFile.getName(),
                new LengthAwareFileBody(inputFile));

        MultipartBody body = mb.build();

        // Gather auth headers
        Headers.Builder hb = new Headers.Builder();
        Map<String, String> authHeaders = new HashMap<>();
        // The ApiClient writes its bearerAuth headers into authHeaders, which are then copied one
        // by one into the request headers. The query list and cookie map are not used afterwards.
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

        // The Call is not executed here; the caller runs it once.
        return api.getHttpClient().newCall(req);
    }
}
