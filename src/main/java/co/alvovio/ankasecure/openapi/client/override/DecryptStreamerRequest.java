/*
 * Builds an unexecuted OkHttp POST to the streaming decrypt endpoint, sending a caller-supplied
 * JWET header JSON string and an encrypted envelope file as two multipart parts. The header text
 * is forwarded as given; this class checks only that it is not blank. Auth headers come from the
 * ApiClient's bearerAuth settings.
 */
package co.alvovio.ankasecure.openapi.client.override;

import co.alvovio.secure.client.invoker.ApiClient;
import co.alvovio.secure.client.invoker.ApiException;

import java.io.File;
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

public final class DecryptStreamerRequest {
    /**
     * Typed as JOSE JSON, unlike the plain application/json used for serialized metadata parts.
     */
    private static final MediaType JSON  = MediaType.get("application/jose+json; charset=UTF-8");
    private static final MediaType OCTET = MediaType.get("application/octet-stream");

    private final ApiClient api;

    public DecryptStreamerRequest(ApiClient apiClient) {
        this.api = Objects.requireNonNull(apiClient);
    }

    /**
     * @param headerJson JWET header JSON string
     * @param envelope   encrypted file
     * @return unexecuted Call
     */
    public Call build(String headerJson, File envelope) throws ApiException {
        // isBlank rejects whitespace-only text such as "   " as well as the empty string.
        if (headerJson == null || headerJson.isBlank()) {
            throw new ApiException("Missing JWET header JSON");
        }
        if (envelope == null) {
            throw new ApiException("Missing envelope file");
        }

        // endpoint
        String url = api.getBasePath() + "/api/v3/crypto/stream/decrypt";

        // multipart
        MultipartBody.Builder mb = new MultipartBody.Builder().setType(MultipartBody.FORM);

        // header.json
        RequestBody headerBody = RequestBody.create(
                headerJson.getBytes(StandardCharsets.UTF_8), JSON);
        // The header string is encoded to UTF-8 bytes, matching the charset declared in its media
        // type, and the part precedes the file part.
        mb.addFormDataPart("header", "header.json", headerBody);

        // envelope file
        mb.addFormDataPart("file", envelope.getName(), new LengthAwareFileBody(envelope));

        MultipartBody body = mb.build();

        // auth headers
        Headers.Builder hb = new Headers.Builder();
        Map<String,String> authHdrs = new java.util.HashMap<>();
        // Only authHeaders is copied into the request afterwards; the other collections are
        // throwaway locals.
        api.updateParamsForAuth(new String[]{"bearerAuth"},
                new ArrayList<>(),
                authHdrs,
                new java.util.HashMap<>(),
                null,
                "POST",
                java.net.URI.create(url));
        authHdrs.forEach(hb::add);

        Request req = new Request.Builder()
                .url(url)
                .post(body)
                .headers(hb.build())
                .build();

        // Returned unexecuted; sending it, once, is up to the caller.
        return api.getHttpClient().newCall(req);
    }
}
