package co.alvovio.ankasecure.sdk.internal.io;

import co.alvovio.ankasecure.sdk.model.QualifiedTimestampInfo;

import com.fasterxml.jackson.core.JacksonException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Single-pass scan of a streaming multipart response carrying a payload part
 * followed by a verdict part:
 *
 * <pre>--BOUNDARY \r\n { part-1 headers } \r\n\r\n
 *     { raw payload }            (may be EMPTY)
 *     \r\n--BOUNDARY \r\n { verdict part headers } \r\n\r\n
 *     { verdict JSON } \r\n--BOUNDARY-- </pre>
 *
 * The verdict part is treated as terminal. The payload delimiter is found with a
 * scan-and-hold window so that a delimiter split across reads is still detected.
 *
 * <p>The trailing verdict part is buffered fully and bounded by
 * {@link #MAX_TRAILING_BYTES} (it must be, to parse it), while the payload is
 * streamed to the output with only {@code delimiter length - 1} bytes held back.
 *
 * <p>Fail-CLOSED: a stream without the payload delimiter, or a missing or
 * unparseable verdict part, throws {@link StreamVerdictAbsentException}.
 * Package-private internal seam; not part of the public SDK API.
 */
final class StreamingMultipartVerdictReader {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    /** {@code \r\n\r\n} terminating a part header block. */
    private static final byte[] CRLFCRLF = {'\r', '\n', '\r', '\n'};

    /** Size of the read buffer used while copying. */
    private static final int COPY_BUF = 8 * 1024;
    /** Bounds the part-1 header block and the trailing verdict part. */
    static final int MAX_TRAILING_BYTES = 64 * 1024;

    private StreamingMultipartVerdictReader() {
    }

    /**
     * Scans {@code httpBody} (positioned at the start of the multipart body),
     * forwarding the payload-part bytes to {@code payloadOut}, and parses the
     * trailing verdict part. Does not close {@code httpBody}/{@code payloadOut}.
     *
     * @throws StreamVerdictAbsentException if the verdict part is absent, truncated,
     *                                      or malformed
     */
    static StreamVerdictView read(final InputStream httpBody, final String boundary,
                                  final OutputStream payloadOut) throws IOException {
        if (boundary == null || boundary.isEmpty()) {
            throw new StreamVerdictAbsentException("multipart boundary is absent");
        }
        // The delimiter includes the leading CRLF, so the CRLF that ends the payload is never
        // forwarded to payloadOut. For example, boundary "abc" gives the 7 bytes "\r\n--abc".
        final byte[] partDelim = ("\r\n--" + boundary).getBytes(StandardCharsets.US_ASCII);

        // 1. Part-1 headers: consume through the first \r\n\r\n (bounded).
        consumePart1Headers(httpBody);
        // 2. Payload part-1: stream to payloadOut until the verdict-part delimiter
        //    appears; afterDelim holds the bytes already read past it.
        final byte[] afterDelim = copyUntilDelimiter(httpBody, partDelim, payloadOut);
        // 3. The verdict part is terminal: afterDelim + the remaining stream is
        //    "\r\n" + verdict-part headers + "\r\n\r\n" + verdict JSON (the
        //    closing/terminator bytes ride along and are tolerated).
        final byte[] trailing = readTrailing(afterDelim, httpBody);
        return parseVerdict(trailing, boundary);
    }

    /**
     * Skips everything up to the first blank line, including the opening boundary line, without
     * checking its text. It reads byte by byte so that no payload byte is consumed past the header
     * block.
     */
    private static void consumePart1Headers(final InputStream in) throws IOException {
        int match = 0;
        int read = 0;
        for (int b; (b = in.read()) != -1; ) {
            if (++read > MAX_TRAILING_BYTES) {
                throw new StreamVerdictAbsentException("multipart part-1 headers exceeded bound");
            }
            final byte cur = (byte) b;
            if (cur == CRLFCRLF[match]) {
                match++;
                if (match == CRLFCRLF.length) {
                    return;
                }
            } else {
                // A '\r' that breaks a partial match may start a new one. For this pattern it is
                // the only overlapping prefix, so no earlier bytes need rescanning.
                match = (cur == CRLFCRLF[0]) ? 1 : 0;
            }
        }
        throw new StreamVerdictAbsentException("multipart part-1 headers truncated");
    }

    /** Returns the bytes already read past the delimiter (start of the verdict part). */
    private static byte[] copyUntilDelimiter(final InputStream in, final byte[] delim,
                                             final OutputStream out) throws IOException {
        // A delimiter split across reads can have at most delim.length - 1 bytes in the current
        // window, so only that many are held back.
        final int keep = delim.length - 1;     // max partial match held back
        // Sized so a full COPY_BUF read always fits after the held bytes, which never exceed keep.
        byte[] work = new byte[keep + COPY_BUF];
        int held = 0;                          // bytes carried over in work[0..held)
        for (;;) {
            final int n = in.read(work, held, COPY_BUF);
            if (n == -1) {
                throw new StreamVerdictAbsentException("payload delimiter not found (truncated stream)");
            }
            final int total = held + n;
            // Rescans from 0 so a match that begins in the held tail is found.
            final int idx = indexOf(work, total, delim, 0);
            if (idx >= 0) {
                out.write(work, 0, idx);
                // Bytes read past the delimiter start the verdict part. This may be empty if the
                // delimiter ended the read.
                return Arrays.copyOfRange(work, idx + delim.length, total);
            }
            // Everything except the last keep bytes is safe to forward. Example: keep 6, total 100
            // gives flush 94 and hold 6. If total is below keep, nothing is flushed yet.
            final int flush = Math.max(0, total - keep);
            out.write(work, 0, flush);
            held = total - flush;
            System.arraycopy(work, flush, work, 0, held);
        }
    }

    /** Stitches the bytes read past the delimiter with the live remainder, bounded. */
    private static byte[] readTrailing(final byte[] afterDelim, final InputStream in) throws IOException {
        // Reads to end of stream, so anything after the verdict part is buffered too. The bound is
        // checked after each write, so up to COPY_BUF - 1 bytes beyond MAX_TRAILING_BYTES may be
        // held before throwing.
        final ByteArrayOutputStream bos = new ByteArrayOutputStream();
        bos.write(afterDelim, 0, afterDelim.length);
        final byte[] buf = new byte[COPY_BUF];
        for (int n; (n = in.read(buf)) != -1; ) {
            bos.write(buf, 0, n);
            if (bos.size() > MAX_TRAILING_BYTES) {
                throw new StreamVerdictAbsentException("verdict part exceeded bound");
            }
        }
        return bos.toByteArray();
    }

    private static StreamVerdictView parseVerdict(final byte[] trailing, final String boundary)
            throws IOException {
        // The trailing bytes begin with the CRLF after the boundary. A verdict part with no
        // headers gives hdrEnd 0.
        final int hdrEnd = indexOf(trailing, CRLFCRLF, 0);
        if (hdrEnd < 0) {
            throw new StreamVerdictAbsentException("verdict part headers not found");
        }
        final int jsonStart = hdrEnd + CRLFCRLF.length;
        final byte[] closing = ("\r\n--" + boundary).getBytes(StandardCharsets.US_ASCII);
        // The search starts at the JSON, so a boundary-like sequence in the headers cannot cut it
        // short.
        int jsonEnd = indexOf(trailing, closing, jsonStart);
        if (jsonEnd < 0) {
            jsonEnd = trailing.length;    // terminal verdict part: no closing delimiter
        }
        // Trimming drops surrounding CR/LF and spaces. A body of only whitespace counts as empty.
        final String json = new String(trailing, jsonStart, jsonEnd - jsonStart,
                StandardCharsets.UTF_8).trim();
        if (json.isEmpty()) {
            throw new StreamVerdictAbsentException("verdict part is empty");
        }
        try {
            final JsonNode node = MAPPER.readTree(json);
            final String verdict = text(node, "verdict");
            // Only "verdict" is required. Every other field becomes null when absent or null.
            if (verdict == null) {
                throw new StreamVerdictAbsentException("verdict field missing");
            }
            return new StreamVerdictView(
                    verdict,
                    text(node, "operation"),
                    text(node, "reason"),
                    text(node, "correlationId"),
                    longVal(node, "timestamp"),
                    boolVal(node, "oldSignatureVerified"),
                    text(node, "gcmTagVerdict"),
                    text(node, "signatureVerdict"),
                    parseQualifiedTimestamp(node.get("qualifiedTimestamp")));
        } catch (final JacksonException je) {
            throw new StreamVerdictAbsentException("verdict part is not valid JSON");
        }
    }

    /**
     * A missing, null or non-object value yields null rather than failing the parse. "present"
     * defaults to false.
     */
    private static QualifiedTimestampInfo parseQualifiedTimestamp(
            final JsonNode node) {
        if (node == null || node.isNull() || !node.isObject()) {
            return null;
        }
        return new QualifiedTimestampInfo(
                node.path("present").asBoolean(false),
                text(node, "trustStatus"),
                text(node, "genTime"),
                text(node, "serialNumber"),
                text(node, "policyOid"));
    }

    private static String text(final JsonNode node, final String field) {
        final JsonNode v = node.get(field);
        // Non-text values are converted by asText rather than rejected, unlike longVal and
        // boolVal.
        return (v == null || v.isNull()) ? null : v.asText();
    }

    private static Long longVal(final JsonNode node, final String field) {
        final JsonNode v = node.get(field);
        // A value of the wrong type yields null. asLong truncates a fractional number, so 1.9
        // becomes 1.
        return (v == null || v.isNull() || !v.isNumber()) ? null : v.asLong();
    }

    private static Boolean boolVal(final JsonNode node, final String field) {
        final JsonNode v = node.get(field);
        return (v == null || v.isNull() || !v.isBoolean()) ? null : v.asBoolean();
    }

    private static int indexOf(final byte[] hay, final byte[] needle, final int from) {
        return indexOf(hay, hay.length, needle, from);
    }

    private static int indexOf(final byte[] hay, final int hayLen, final byte[] needle, final int from) {
        outer:
        for (int i = from; i <= hayLen - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) {
                if (hay[i + j] != needle[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
