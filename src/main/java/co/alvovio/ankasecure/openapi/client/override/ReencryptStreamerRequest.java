/*
 * Builds an unexecuted OkHttp POST to the streaming re-encrypt endpoint. The target key and an
 * optional source-key override go in the query string, while the JWET header JSON and the envelope
 * file go as multipart parts. The build method validates its arguments, composes the URL, builds
 * the body, attaches bearerAuth headers and returns the Call for the caller to run.
 */
package co.alvovio.ankasecure.openapi.client.override;

import co.alvovio.secure.client.invoker.ApiClient;
import co.alvovio.secure.client.invoker.ApiException;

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

public final class ReencryptStreamerRequest {
    private static final MediaType JSON = MediaType.get("application/jose+json; charset=UTF-8");
    private final ApiClient api;

    public ReencryptStreamerRequest(ApiClient apiClient) {
        this.api = Objects.requireNonNull(apiClient);
    }

    /**
     * @param newKid the target key-spec (required)
     * @param sourceKidOverride optional source key override
     * @param headerJson the JWET header JSON string
     * @param envelope the encrypted file
     */
    public Call build(String newKid, String sourceKidOverride, String headerJson, File envelope) throws ApiException {
        // newKid is checked before headerJson. Both reject null, empty and whitespace-only values.
        if (newKid == null || newKid.isBlank()) {
            throw new ApiException("Missing newKid parameter");
        }
        if (headerJson == null || headerJson.isBlank()) {
            throw new ApiException("Missing JWET header JSON");
        }
        if (envelope == null) {
            throw new ApiException("Missing envelope file");
        }

        // endpoint + query
        StringBuilder url = new StringBuilder(api.getBasePath())
                .append("/api/v3/crypto/stream/reencrypt")
                .append("?newKid=").append(api.escapeString(newKid));
        // A null or blank override is left out of the URL. For example, newKid "k1" with override
        // "  " gives base path plus "/api/v3/crypto/stream/reencrypt?newKid=k1", while override
        // "k0" adds "&sourceKidOverride=k0". Both values pass through api.escapeString before
        // being appended.
        if (sourceKidOverride != null && !sourceKidOverride.isBlank()) {
            url.append("&sourceKidOverride=")
                    .append(api.escapeString(sourceKidOverride));
        }

        // build multipart body:
        //  - header.json (JWET header)
        //  - envelope file
        MultipartBody.Builder mb = new MultipartBody.Builder().setType(MultipartBody.FORM);
        // header JSON
        mb.addFormDataPart("header",
                "header.json",
                RequestBody.create(headerJson.getBytes(StandardCharsets.UTF_8), JSON));
        // envelope
        mb.addFormDataPart("file",
                envelope.getName(),
                new LengthAwareFileBody(envelope));

        MultipartBody body = mb.build();

        // auth
        Headers.Builder hb = new Headers.Builder();
        Map<String,String> authHeaders = new HashMap<>();
        // The auth step receives the full URL, query string included, and only the headers it
        // writes into authHeaders reach the request.
        api.updateParamsForAuth(
                new String[]{"bearerAuth"},
                new ArrayList<>(),
                authHeaders,
                new HashMap<>(),
                null,
                "POST",
                java.net.URI.create(url.toString()));
        authHeaders.forEach(hb::add);

        Request req = new Request.Builder()
                .url(url.toString())
                .post(body)
                .headers(hb.build())
                .build();

        // Returned unsent; the caller executes or enqueues it once.
        return api.getHttpClient().newCall(req);
    }
}
