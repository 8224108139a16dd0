/*
 * Builds an unexecuted OkHttp POST that uploads a file and required JSON metadata to the
 * PKCS#7-to-JOSE conversion endpoint as multipart form data. The build method checks its inputs
 * and serializes the metadata with the ApiClient's JSON serializer. It then adds the file part,
 * attaches bearerAuth headers and returns the Call. Base path, serializer, credentials and HTTP
 * client all come from the ApiClient passed to the constructor.
 */
package co.alvovio.ankasecure.openapi.client.override;

import co.alvovio.secure.client.invoker.ApiClient;
import co.alvovio.secure.client.invoker.ApiException;
import co.alvovio.secure.client.model.Pkcs7ConversionStreamRequest;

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

public final class ConvertPkcs7StreamerRequest {
    private static final MediaType JSON_UTF8 = MediaType.get("application/json; charset=UTF-8");
    private final ApiClient api;

    public ConvertPkcs7StreamerRequest(ApiClient apiClient) {
        this.api = Objects.requireNonNull(apiClient, "apiClient");
    }

    /**
     * @param metadata  JSON metadata (required)
     * @param inputFile the input file (required)
     * @return a Call ready to execute, streaming multipart
     */
    public Call build(Pkcs7ConversionStreamRequest metadata, File inputFile) throws ApiException {
        // validate inputs
        if (metadata == null) {
            // Metadata is required here and is checked first, so a call with both arguments null
            // reports the metadata rather than the file.
            throw new ApiException("Missing required parameter 'metadata'");
        }
        if (inputFile == null) {
            throw new ApiException("Missing required parameter 'inputFile'");
        }
        if (!inputFile.exists()) {
            throw new ApiException("Input file does not exist: " + inputFile.getAbsolutePath());
        }
        if (!inputFile.canRead()) {
            throw new ApiException("Input file is not readable: " + inputFile.getAbsolutePath());
        }

        final String url = api.getBasePath()
                + "/api/v3/migration/stream/convert-pkcs7-to-jose";

        // assemble multipart
        MultipartBody.Builder mb = new MultipartBody.Builder()
                .setType(MultipartBody.FORM);

        // metadata and file parts
        mb.addFormDataPart("metadata",
                "metadata.json",
                RequestBody.create(
                        api.getJSON()
                        .serialize(metadata)
                        .getBytes(StandardCharsets.UTF_8),
                        JSON_UTF8));
        // The metadata part is added before the file part, and the form keeps that order on the
        // wire.
        mb.addFormDataPart("file",
                inputFile.getName(),
                new LengthAwareFileBody(inputFile));

        MultipartBody body = mb.build();

        // gather auth headers
        Headers.Builder hb = new Headers.Builder();
        Map<String, String> authHeaders = new HashMap<>();
        // The ApiClient fills authHeaders from its bearerAuth settings for the same URL the
        // request uses. The query list and cookie map passed alongside are never read afterwards.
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

        // Nothing has been sent yet: the caller executes or enqueues this Call, and an OkHttp Call
        // can run only once.
        return api.getHttpClient().newCall(req);
    }
}
