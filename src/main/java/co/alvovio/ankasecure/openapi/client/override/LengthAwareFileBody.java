package co.alvovio.ankasecure.openapi.client.override;

import java.io.File;
import java.io.IOException;
import java.util.Objects;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okio.BufferedSink;
import okio.Okio;
import okio.Source;

/**
 * Multipart file part that streams the file from disk instead of buffering it, and reports the
 * file's length, so the request carries a Content-Length and upload progress can be computed.
 */
final class LengthAwareFileBody extends RequestBody {

    private static final MediaType OCTET = MediaType.get("application/octet-stream");

    private final File file;

    LengthAwareFileBody(File file) {
        this.file = Objects.requireNonNull(file, "file");
    }

    @Override
    public MediaType contentType() {
        return OCTET;
    }

    @Override
    public long contentLength() {
        return file.length();
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        // Opened on each write, so a retried request sends the file again from the start.
        try (Source source = Okio.source(file)) {
            sink.writeAll(source);
        }
    }
}
