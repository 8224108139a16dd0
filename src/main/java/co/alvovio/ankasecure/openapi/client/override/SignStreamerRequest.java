/*
 * Builds an unexecuted OkHttp POST to the streaming sign endpoint, sending serialized
 * SignStreamRequest metadata and a local file as multipart form data. The build method checks the
 * metadata and its kid first, then the file. It then serializes the metadata with the ApiClient's
 * JSON serializer, collects bearerAuth headers and returns the Call. Base path, serializer,
 * credentials and HTTP client all come from the ApiClient passed to the constructor.
 */
package co.alvovio.ankasecure.openapi.client.override;

import co.alvovio.secure.client.invoker.ApiClient;
import co.alvovio.secure.client.invoker.ApiException;
import co.alvovio.secure.client.model.SignStreamRequest;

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
 * Produces a `Call` for /api/v3/crypto/stream/sign
 */
public final class SignStreamerRequest {
    private static final MediaType JSON_UTF8 = MediaType.get("application/json; charset=UTF-8");
    private final ApiClient api;

    public SignStreamerRequest(ApiClient apiClient) {
        this.api = Objects.requireNonNull(apiClient, "apiClient");
    }

    /**
     * Builds the streaming Call.
     *
     * @param metadata SignStreamRequest (JSON); must include `kid`
     * @param inputFile input file to stream as multipart "file" part
     */
    public Call build(SignStreamRequest metadata, File inputFile) throws ApiException {
        // validate metadata
        if (metadata == null) {
            throw new ApiException("Missing required parameter 'metadata'");
        }
        // A kid that is null, empty or whitespace-only, such as "  ", is rejected. Because
        // metadata is validated first, a call with no kid and no file reports the kid.
        if (metadata.getKid() == null || metadata.getKid().isBlank()) {
            throw new ApiException("Missing required parameter 'kid' in metadata");
        }

        // validate file
        if (inputFile == null) {
            throw new ApiException("Missing required parameter 'inputFile'");
        }
        // Existence is tested before readability, and either failure throws with the file's
        // absolute path before the body is assembled.
        if (!inputFile.exists()) {
            throw new ApiException("Input file does not exist: " + inputFile.getAbsolutePath());
        }
        if (!inputFile.canRead()) {
            throw new ApiException("Input file is not readable: " + inputFile.getAbsolutePath());
        }

        // build URL (base path + operation path)
        final String url = api.getBasePath() + "/api/v3/crypto/stream/sign";

        // assemble multipart/form-data with metadata JSON + file
        MultipartBody.Builder mb = new MultipartBody.Builder()
                .setType(MultipartBody.FORM);

        // metadata JSON part
        mb.addFormDataPart("metadata",
                "metadata.json",
                RequestBody.create(
                        api.getJSON()
                                .serialize(metadata)
                                .getBytes(StandardCharsets.UTF_8),
                        JSON_UTF8));

        // file part
        mb.addFormDataPart("file",
                inputFile.getName(),
                new LengthAwareFileBody(inputFile));

        // The finished body carries the metadata part first and the file part second, in the order
        // they were added.
        MultipartBody body = mb.build();

        // gather auth headers
        Headers.Builder hb = new Headers.Builder();
        Map<String, String> authHeaders = new HashMap<>();
        // The ApiClient applies its bearerAuth settings to authHeaders, whose entries are copied
        // into the request headers. The query list and cookie map are fresh locals that are not
        // used afterwards.
        api.updateParamsForAuth(
                new String[]{"bearerAuth"},
                new ArrayList<>(),
                authHeaders,
                new HashMap<>(),
                null,
                "POST",
                java.net.URI.create(url));
        authHeaders.forEach(hb::add);

        Request req = new Request.Builder()
                .url(url)
                .post(body)
                .headers(hb.build())
                .build();

        // Nothing is sent here; the caller must execute or enqueue the returned Call, once.
        return api.getHttpClient().newCall(req);
    }
}
