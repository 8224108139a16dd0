package co.alvovio.ankasecure.openapi.client.override;

import co.alvovio.secure.client.invoker.ApiClient;
import co.alvovio.secure.client.invoker.ApiException;
import co.alvovio.secure.client.invoker.JSON;
import co.alvovio.secure.client.model.VerifyDetachedJwsStreamRequest;

import java.io.File;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Map;
import java.util.Objects;

import okhttp3.Call;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * Builds a request to verify a JWS using the multipart streaming endpoint:
 * POST /api/v3/crypto/stream/verify
 *
 *     "metadata": {
 *       "$ref": "#/components/schemas/VerifyDetachedJwsStreamRequest"
 *     },
 *     "file": {
 *       "type": "file",
 *       "format": "binary"
 *     }
 */
public final class VerifyStreamerRequest {

    private static final MediaType JSON_MEDIA_TYPE =
            MediaType.get("application/json; charset=UTF-8");

    private final ApiClient api;

    public VerifyStreamerRequest(ApiClient apiClient) {
        // Rejecting a null client here keeps build from failing later with a less specific error.
        this.api = Objects.requireNonNull(apiClient, "apiClient");
    }


    /**
     * @param metadata   VerifyDetachedJwsStream metadata
     * @param inputFile    file to verify (streamed)
     */
    public Call build(VerifyDetachedJwsStreamRequest metadata, File inputFile) throws ApiException {
        // The checks run before anything is built. A blank detachedJws counts as missing, and the
        // file must exist and be readable when build is called.
        if (metadata == null) throw new ApiException("Missing required parameter 'metadata'");
        if (metadata.getDetachedJws() == null ||  metadata.getDetachedJws().isBlank()) throw new ApiException("Missing required parameter 'detachedJws' in metadata");
        if (inputFile == null) throw new ApiException("Missing required parameter 'inputFile'");
        if (!inputFile.exists()) throw new ApiException("Input file does not exist: " + inputFile.getAbsolutePath());
        if (!inputFile.canRead()) throw new ApiException("Input file is not readable: " + inputFile.getAbsolutePath());

        String url = api.getBasePath() + "/api/v3/crypto/stream/verify";

        // --- Build multipart body ---
        MultipartBody.Builder mb = new MultipartBody.Builder().setType(MultipartBody.FORM);

        // metadata as JSON
        // The JSON metadata part is built in memory as UTF-8. Only the file part is wrapped in the
        // file body.
        mb.addFormDataPart("metadata", "metadata.json",
                RequestBody.create(JSON.serialize(metadata).getBytes(StandardCharsets.UTF_8), JSON_MEDIA_TYPE)
        );

        // file (streamed)
        mb.addFormDataPart("file", inputFile.getName(), new LengthAwareFileBody(inputFile));

        MultipartBody body = mb.build();

        // --- Build request/auth ---
        Headers.Builder hb = new Headers.Builder();
        Map<String, String> auth = new java.util.HashMap<>();
        // Credentials come only from the bearerAuth scheme. Entries written to the discarded query
        // and cookie collections are dropped, and only auth becomes headers.
        api.updateParamsForAuth(new String[]{"bearerAuth"}, new ArrayList<>(), auth, new java.util.HashMap<>(), null, "POST", URI.create(url));
        auth.forEach(hb::add);

        // headers(...) overwrites any headers already on the builder, so hb must hold the complete
        // set.
        Request req = new Request.Builder()
                .url(url)
                .post(body)
                .headers(hb.build())
                .build();

        // The call is unexecuted. Running it and closing the response is the caller's job.
        return api.getHttpClient().newCall(req);
    }
}
