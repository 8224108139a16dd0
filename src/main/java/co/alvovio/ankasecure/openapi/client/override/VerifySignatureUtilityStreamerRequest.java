package co.alvovio.ankasecure.openapi.client.override;

import co.alvovio.secure.client.invoker.ApiClient;
import co.alvovio.secure.client.invoker.ApiException;
import co.alvovio.secure.client.invoker.JSON;
import co.alvovio.secure.client.model.SignatureUtilityApi;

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
 * POST /api/v3/interoperability/verify
 *
 * Parts: "metadata" (SignatureUtilityApi as JSON, requires kty and alg)
 * and "file" (binary, streamed).
 */
public final class VerifySignatureUtilityStreamerRequest {

    private static final MediaType JSON_MEDIA_TYPE =
            MediaType.get("application/json; charset=UTF-8");

    private final ApiClient api;

    public VerifySignatureUtilityStreamerRequest(ApiClient apiClient) {
        // A null client fails here at construction rather than later inside build.
        this.api = Objects.requireNonNull(apiClient, "apiClient");
    }

    /**
     * @param metadata     SignatureUtilityApi metadata
     * @param inputFile    file to verify (streamed)
     */
    public Call build(SignatureUtilityApi metadata, File inputFile) throws ApiException {
        // All arguments are checked before the URL or body is built, so bad input throws
        // ApiException and no call is created. A blank kty or alg is rejected the same way as
        // null.
        if (metadata == null)        throw new ApiException("Missing required parameter 'metadata'");
        if (metadata.getKty() == null ||  metadata.getKty().isBlank())         throw new ApiException("Missing required parameter 'kty' in metadata");
        if (metadata.getAlg() == null ||  metadata.getAlg().isBlank())         throw new ApiException("Missing required parameter 'alg' in metadata");
        if (inputFile == null)       throw new ApiException("Missing required parameter 'inputFile'");
        if (!inputFile.exists())     throw new ApiException("Input file does not exist: " + inputFile.getAbsolutePath());
        if (!inputFile.canRead())    throw new ApiException("Input file is not readable: " + inputFile.getAbsolutePath());

        String url = api.getBasePath() + "/api/v3/interoperability/verify";

        // --- Build multipart body ---
        MultipartBody.Builder mb = new MultipartBody.Builder().setType(MultipartBody.FORM);

        // metadata as JSON
        // The metadata part is serialized fully in memory as UTF-8 JSON, under the fixed filename
        // metadata.json.
        mb.addFormDataPart("metadata", "metadata.json",
                RequestBody.create(JSON.serialize(metadata).getBytes(StandardCharsets.UTF_8), JSON_MEDIA_TYPE)
        );

        // file (streamed)
        mb.addFormDataPart("file", inputFile.getName(), new LengthAwareFileBody(inputFile));

        MultipartBody body = mb.build();

        // --- Build request/auth ---
        Headers.Builder hb = new Headers.Builder();
        Map<String, String> auth = new java.util.HashMap<>();
        // Only the bearerAuth scheme is applied. The query-parameter and cookie collections are
        // throwaway, so only the header entries gathered in auth reach the request.
        api.updateParamsForAuth(new String[]{"bearerAuth"}, new ArrayList<>(), auth, new java.util.HashMap<>(), null, "POST", URI.create(url));
        auth.forEach(hb::add);

        // headers(...) replaces every header set so far on this builder, so the auth headers must
        // all be collected first.
        Request req = new Request.Builder()
                .url(url)
                .post(body)
                .headers(hb.build())
                .build();

        // The call is returned without being executed. The caller chooses execute or enqueue and
        // owns the response.
        return api.getHttpClient().newCall(req);
    }
}
