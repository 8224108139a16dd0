package co.alvovio.ankasecure.sdk.internal.util;

import co.alvovio.secure.client.invoker.ApiException;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Objects;

/**
 * Splits a JWET multipart file (produced by encrypt-file-stream) into:
 * <ol>
 *   <li>the JWET header (returned raw or as the generated model class)</li>
 *   <li>a temp file with the compact JWE (Envelope) bytes</li>
 * </ol>
 */
public final class JwetMultipartSplitter {

  /** Basic container for a split JWET file. */
  public static final class Parts<T> {
    /**
     * The envelope temp file belongs to the caller, who must call cleanup() once done with it.
     */
    private final T header;
    private final String originalHeaderJson;
    private final Path envelope;

    Parts (T header, String originalHeaderJson, Path envelope) {
      this.header = Objects.requireNonNull(header, "header");
      this.originalHeaderJson = Objects.requireNonNull(originalHeaderJson, "originalHeaderJson");
      this.envelope = Objects.requireNonNull(envelope, "envelope");
    }

    /** @return the parsed JWET header (generated model) */
    public T header () {
      return header;
    }

    /** @return the raw JSON string of the header part as it appeared in the file, trimmed */
    public String originalHeaderJson () {
      return originalHeaderJson;
    }

    /** @return path to a temp file containing ONLY the compact JWE bytes */
    public Path envelope () {
      return envelope;
    }

    /** Attempts to delete the envelope temp file. Safe to call multiple times. */
    public void cleanup () {
      // deleteIfExists makes repeated calls harmless. I/O failures are swallowed, so cleanup never
      // throws.
      try {
        Files.deleteIfExists(envelope);
      } catch (IOException ignored) { /* no-op */ }
    }
  }

  /** Minimal container for a split JWET file without a parsed header model. */
  public static final class RawParts {
    private final String headerJson;
    private final Path envelope;

    RawParts (String headerJson, Path envelope) {
      this.headerJson = Objects.requireNonNull(headerJson, "headerJson");
      this.envelope = Objects.requireNonNull(envelope, "envelope");
    }

    public String headerJson () {
      return headerJson;
    }

    public Path envelope () {
      return envelope;
    }

    public void cleanup () {
      try {
        Files.deleteIfExists(envelope);
      } catch (IOException ignored) { /* no-op */ }
    }
  }

  /**
   * ISO-8859-1 maps each character to exactly one byte, so these patterns compare directly against
   * the raw file bytes.
   */
  private static final byte[] CRLF = "\r\n".getBytes(StandardCharsets.ISO_8859_1);
  private static final byte[] LF = "\n".getBytes(StandardCharsets.ISO_8859_1);
  private static final byte[] CRLFCRLF = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
  private static final byte[] LFLF = "\n\n".getBytes(StandardCharsets.ISO_8859_1);
  private static final Gson GSON = new Gson();

  private JwetMultipartSplitter () {
  }

  /**
   * Split the file into raw string header JSON and a temp file containing the compact JWE bytes. This method
   * does not attempt to parse the header into a model.
   *
   * @param file path to the JWET multipart file
   * @return parts (headerJson + envelope temp path)
   * @throws IOException  if reading/writing fails
   * @throws ApiException if the multipart is malformed
   */
  public static RawParts splitRaw (final Path file) throws IOException, ApiException {
    Objects.requireNonNull(file, "file");

    // The whole file is held in memory. The envelope bytes are then copied a second time.
    final byte[] all = Files.readAllBytes(file);

    // Detect EOL style and read the first boundary line
    int eol = indexOf(all, CRLF, 0);
    byte[] eolBytes = CRLF;
    if (eol < 0) {
      eol = indexOf(all, LF, 0);
      eolBytes = LF;
    }
    // Rejects input with no line end at all (-1) and boundaries shorter than two bytes. For
    // example, "--abc\r\n…" gives eol=5 and the boundary "--abc".
    if (eol < 2) {
      throw new ApiException("Invalid file format: expected JWET multipart file (from encrypt-file-stream), but found a different format. Streaming operations require files encrypted with encrypt-file-stream. For JWE JSON files, use the non-streaming operations instead.");
    }

    final byte[] boundary = Arrays.copyOfRange(all, 0, eol);
    int pos = eol + eolBytes.length;
    // The blank line that ends each part's headers uses the same line end as the boundary line.
    final byte[] headersEnd = (eolBytes == CRLF) ? CRLFCRLF : LFLF;

    // Header part
    pos = indexOf(all, headersEnd, pos) + headersEnd.length;
    // The body stops before the line end that precedes the next boundary. With the boundary at
    // offset 120 and CRLF endings, part0End is 118.
    int part0End = indexOf(all, boundary, pos) - eolBytes.length;
    // Also covers a missing next boundary, because -1 minus the EOL length is always below pos.
    if (part0End < pos) {
      throw new ApiException("Malformed JWET header part");
    }

    // Each byte is decoded as one character, and trim() removes blank lines and padding around the
    // JSON.
    final String headerJson = new String(all, pos, part0End - pos,
      StandardCharsets.ISO_8859_1).trim();

    // Envelope part
    pos = part0End + boundary.length + eolBytes.length;
    pos = indexOf(all, headersEnd, pos) + headersEnd.length;
    int part1End = indexOf(all, boundary, pos);
    // With no closing boundary, the envelope runs to the end of the file.
    if (part1End < 0) {
      part1End = all.length;
    }

    // The line end before the boundary is left out. When no boundary follows, the last
    // eolBytes.length bytes of the file are dropped all the same.
    final byte[] envelopeBytes = Arrays.copyOfRange(all, pos, part1End - eolBytes.length);
    // Created in the default temp directory. No deletion is scheduled, so only cleanup() removes
    // it.
    final Path envelopeFile = Files.createTempFile("jwenc_", ".bin");
    Files.write(envelopeFile, envelopeBytes);

    return new RawParts(headerJson, envelopeFile);
  }

  /**
   * Splits the file and ALSO parses the header JSON into the generated model class if a static
   * {@code fromJson(String)} method exists; otherwise uses Gson as a fallback.
   *
   * @param file        path to the JWET multipart file
   * @param headerClass generated model class
   * @param <T>         model type
   * @return split parts with parsed header + original header JSON + envelope temp path
   * @throws IOException  if reading/writing fails
   * @throws ApiException if the multipart is malformed or JSON invalid
   */
  public static <T> Parts<T> split (final Path file, final Class<T> headerClass) throws IOException, ApiException {
    Objects.requireNonNull(file, "file");
    Objects.requireNonNull(headerClass, "headerClass");

    final byte[] all = Files.readAllBytes(file);

    // Detect EOL style and read the first boundary line
    int eol = indexOf(all, CRLF, 0);
    byte[] eolBytes = CRLF;
    if (eol < 0) {
      eol = indexOf(all, LF, 0);
      eolBytes = LF;
    }
    if (eol < 2) {
      throw new ApiException("Invalid file format: expected JWET multipart file (from encrypt-file-stream), but found a different format. Streaming operations require files encrypted with encrypt-file-stream. For JWE JSON files, use the non-streaming operations instead.");
    }

    final byte[] boundary = Arrays.copyOfRange(all, 0, eol);
    int pos = eol + eolBytes.length;
    // The blank line that ends each part's headers uses the same line end as the boundary line.
    final byte[] headersEnd = (eolBytes == CRLF) ? CRLFCRLF : LFLF;

    // Header part
    pos = indexOf(all, headersEnd, pos) + headersEnd.length;
    int part0End = indexOf(all, boundary, pos) - eolBytes.length;
    if (part0End < pos) {
      throw new ApiException("Malformed JWET header part");
    }

    final String headerJson = new String(all, pos, part0End - pos,
      StandardCharsets.ISO_8859_1).trim();

    // Parse the header into the model, with forward-compatible lenient parsing
    final T header = parseHeader(headerJson, headerClass);

    // Envelope part
    pos = part0End + boundary.length + eolBytes.length;
    pos = indexOf(all, headersEnd, pos) + headersEnd.length;
    int part1End = indexOf(all, boundary, pos);
    if (part1End < 0) {
      part1End = all.length;
    }

    final byte[] envelopeBytes = Arrays.copyOfRange(all, pos, part1End - eolBytes.length);
    final Path envelopeFile = Files.createTempFile("jwenc_", ".bin");
    Files.write(envelopeFile, envelopeBytes);

    return new Parts<>(header, headerJson, envelopeFile);
  }

  /**
   * Parse the JWET header JSON into the generated model class. Tries the static fromJson method first,
   * and falls back to Gson when it is missing or rejects unknown fields.
   */
  private static <T> T parseHeader(final String json, final Class<T> headerClass) throws ApiException {
    // Try the static fromJson method first (strict parsing)
    try {
      // fromJson is static, so it is invoked with a null receiver.
      final Object obj = headerClass.getMethod("fromJson", String.class).invoke(null, json);
      return headerClass.cast(obj);
    } catch (final NoSuchMethodException ignore) {
      // Continue to fallback
    } catch (final InvocationTargetException e) {
      final Throwable cause = e.getCause();

      // Check if this is an "unknown property" error (forward compatibility case)
      if (cause instanceof IllegalArgumentException
        && cause.getMessage() != null
        && cause.getMessage().contains("is not defined in")) {

        // Emit warning to stderr
        System.err.println("WARNING: JWET header contains fields unknown to this SDK version. "
          + "Using lenient parsing for forward compatibility. Consider updating to the latest SDK version.");

        // Continue to lenient Gson fallback
      } else {
        // Only the message is carried over. The original cause is not attached to the
        // ApiException.
        throw new ApiException("Invalid JWET header JSON: " + cause.getMessage());
      }
    } catch (final IllegalAccessException e) {
      throw new ApiException("Cannot access fromJson() method");
    }

    // Fallback: Gson ignores unknown fields
    try {
      // Also reached when the model has no fromJson method at all.
      return GSON.fromJson(json, headerClass);
    } catch (final JsonSyntaxException ex) {
      throw new ApiException("Malformed JWET header JSON: " + ex.getMessage());
    }
  }

  // Simple byte-array indexOf (no external deps)
  private static int indexOf (final byte[] hay, final byte[] needle, final int from) {
    // Brute-force search. It returns -1 when the needle no longer fits in the bytes after from.
    outer:
    for (int i = from; i <= hay.length - needle.length; i++) {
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
