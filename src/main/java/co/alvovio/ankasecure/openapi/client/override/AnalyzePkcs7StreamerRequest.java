/*
 * Builds an unexecuted OkHttp POST that sends a local file, plus optional JSON metadata, to the
 * PKCS#7 analysis endpoint as multipart form data. The build method checks the file, assembles the
 * body, collects bearerAuth headers from the ApiClient and returns the Call. The ApiClient given
 * to the constructor supplies the base path, the JSON serializer, the credentials and the HTTP
 * client.
 */
package co.alvovio.ankasecure.openapi.client.override;

import co.alvovio.secure.client.invoker.ApiClient;
import co.alvovio.secure.client.invoker.ApiException;
import co.alvovio.secure.client.model.Pkcs7AnalysisStreamRequest;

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

public final class AnalyzePkcs7StreamerRequest {
    private static final MediaType JSON_UTF8 = MediaType.get("application/json; charset=UTF-8");
    private final ApiClient api;

    public AnalyzePkcs7StreamerRequest(ApiClient apiClient) {
        this.api = Objects.requireNonNull(apiClient, "apiClient");
    }

    /**
     * @param inputFile the input file (required)
     * @param metadata  optional JSON metadata (may be null)
     * @return a Call ready to execute, streaming multipart
     */
    public Call build(File inputFile, Pkcs7AnalysisStreamRequest metadata) throws ApiException {
        // validate file
        if (inputFile == null) {
            throw new ApiException("Missing required parameter 'inputFile'");
        }
        // The file checks run in order: null, then existence, then readability. So a missing file
        // is reported with its absolute path, and any failure throws before a request object
        // exists.
        if (!inputFile.exists()) {
            throw new ApiException("Input file does not exist: " + inputFile.getAbsolutePath());
        }
        if (!inputFile.canRead()) {
            throw new ApiException("Input file is not readable: " + inputFile.getAbsolutePath());
        }

        final String url = api.getBasePath()
                + "/api/v3/migration/stream/analyze-pkcs7";

        // assemble multipart
        MultipartBody.Builder mb = new MultipartBody.Builder()
                .setType(MultipartBody.FORM);

        // file part
        mb.addFormDataPart("file",
                inputFile.getName(),
                new LengthAwareFileBody(inputFile));

        // metadata part, if present
        if (metadata != null) {
            // JSON metadata with correct Content-Type
            RequestBody metadataBody = RequestBody.create(
                    api.getJSON()
                            .serialize(metadata)
                            .getBytes(StandardCharsets.UTF_8),
                    JSON_UTF8
            );
            // When metadata is null this part is skipped and the body holds only the file. When
            // present it comes after the file part, because parts keep the order in which they are
            // added.
            mb.addFormDataPart("metadata", "metadata.json", metadataBody);
        }

        MultipartBody body = mb.build();

        // gather auth headers
        Headers.Builder hb = new Headers.Builder();
        Map<String, String> authHeaders = new HashMap<>();
        // Lets the ApiClient apply its bearerAuth settings. Only authHeaders is read back into the
        // request; the query list and cookie map are fresh locals that go nowhere.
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

        // The Call is returned without being sent, so the caller must execute or enqueue it, and
        // an OkHttp Call runs only once.
        return api.getHttpClient().newCall(req);
    }
}
