/*
 * Builds an unexecuted OkHttp POST to the streaming re-sign endpoint, sending
 * ResignDetachedJwsStreamRequest metadata and the original payload file as multipart form data.
 * The build method requires oldJws and newKid in the metadata and a readable file. It then
 * serializes the metadata with the ApiClient's JSON serializer, attaches bearerAuth headers and
 * returns the Call. The ApiClient supplies base path, serializer, credentials and HTTP client.
 */
package co.alvovio.ankasecure.openapi.client.override;

import co.alvovio.secure.client.invoker.ApiClient;
import co.alvovio.secure.client.invoker.ApiException;
import co.alvovio.secure.client.model.ResignDetachedJwsStreamRequest;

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

public final class ResignStreamerRequest {
    private static final MediaType JSON_UTF8 = MediaType.get("application/json; charset=UTF-8");
    private final ApiClient api;

    public ResignStreamerRequest(ApiClient apiClient) {
        this.api = Objects.requireNonNull(apiClient, "apiClient");
    }

    /**
     * @param metadata .json metadata (must include oldJws and newKid)
     * @param inputFile the original payload to re-sign, streamed part
     */
    public Call build(ResignDetachedJwsStreamRequest metadata, File inputFile) throws ApiException {
        // validate inputs
        if (metadata == null) {
            throw new ApiException("Missing required parameter 'metadata'");
        }
        // oldJws is checked before newKid. Each rejects null, empty and whitespace-only values, so
        // metadata missing both reports oldJws.
        if (metadata.getOldJws() == null || metadata.getOldJws().isBlank()) {
            throw new ApiException("Missing required parameter 'oldJws' in metadata");
        }
        if (metadata.getNewKid() == null || metadata.getNewKid().isBlank()) {
            throw new ApiException("Missing required parameter 'newKid' in metadata");
        }
        if (inputFile == null) {
            throw new ApiException("Missing required parameter 'inputFile'");
        }
        // A nonexistent path fails here with its absolute path before the readability test. Both
        // checks throw before any request object is built.
        if (!inputFile.exists()) {
            throw new ApiException("Input file does not exist: " + inputFile.getAbsolutePath());
        }
        if (!inputFile.canRead()) {
            throw new ApiException("Input file is not readable: " + inputFile.getAbsolutePath());
        }

        // build URL (no query-params; the request data travels as JSON in metadata)
        final String url = api.getBasePath() + "/api/v3/crypto/stream/resign";

        // assemble multipart/form-data with metadata JSON + file
        MultipartBody.Builder mb = new MultipartBody.Builder()
                .setType(MultipartBody.FORM);

        // metadata.json
        mb.addFormDataPart("metadata",
                "metadata.json",
                RequestBody.create(
                        api.getJSON().serialize(metadata).getBytes(StandardCharsets.UTF_8),
                        JSON_UTF8));

        // file part
        mb.addFormDataPart("file",
                inputFile.getName(),
                new LengthAwareFileBody(inputFile));

        // The body holds two parts, metadata then file. oldJws and newKid reach the server only
        // inside the serialized metadata, since the URL carries no query.
        MultipartBody body = mb.build();

        // auth headers
        Headers.Builder hb = new Headers.Builder();
        Map<String, String> authHeaders = new HashMap<>();
        // The ApiClient applies its bearerAuth settings to authHeaders, which are then copied into
        // the request. The query list and cookie map passed with it are never read.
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

        // The Call is handed back unexecuted, and an OkHttp Call can run only once.
        return api.getHttpClient().newCall(req);
    }
}
