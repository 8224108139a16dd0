/*
 * Builds JWET files by hand, with a jose+json header part and an octet-stream envelope part under
 * a fixed boundary. It checks that JwetMultipartSplitter returns the header text and copies the
 * envelope bytes to a file that cleanup deletes, with both CRLF and LF line ends. Input that is
 * not multipart, or is cut short, must raise ApiException.
 */
package co.alvovio.ankasecure.sdk.internal.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import co.alvovio.secure.client.invoker.ApiException;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JwetMultipartSplitterTest {

    @TempDir
    Path dir;

    /**
     * ISO-8859-1 maps each char below 256 to one byte, so these strings become exact bytes.
     */
    private static byte[] ascii(String s) {
        return s.getBytes(StandardCharsets.ISO_8859_1);
    }

    private static final String HEADER = "{\"protected\":\"eyJhbGciOiJSU0EtT0FFUC0yNTYifQ\",\"iv\":\"AAEC\"}";

    /**
     * Each part has a boundary line, a Content-Type line, a blank line and then its body. eol sets
     * every line end, and the envelope is followed by eol before the closing boundary.
     */
    private Path jwet(String eol, byte[] envelope) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(ascii("--b7Qx9ZkP" + eol + "Content-Type: application/jose+json" + eol + eol));
        out.write(ascii(HEADER + eol));
        out.write(ascii("--b7Qx9ZkP" + eol + "Content-Type: application/octet-stream" + eol + eol));
        out.write(envelope);
        out.write(ascii(eol + "--b7Qx9ZkP--" + eol));
        // Files.write overwrites any earlier data.jwet in the per-test temp directory.
        return Files.write(dir.resolve("data.jwet"), out.toByteArray());
    }

    @Test
    void splitsHeaderJsonAndBinaryEnvelope() throws Exception {
        // A zero byte, 0xFF, 0x80 and an inner CRLF followed by two dashes: the splitter must copy
        // these bytes untouched and must not end the part at that CRLF.
        byte[] envelope = {0, 1, (byte) 0xFF, '\r', '\n', '-', '-', (byte) 0x80, 42};
        Path file = jwet("\r\n", envelope);

        JwetMultipartSplitter.RawParts parts = JwetMultipartSplitter.splitRaw(file);

        assertEquals(HEADER, parts.headerJson());
        assertArrayEquals(envelope, Files.readAllBytes(parts.envelope()));
        parts.cleanup();
        assertFalse(Files.exists(parts.envelope()));
    }

    @Test
    void splitsFileWithLfLineEnds() throws Exception {
        byte[] envelope = ascii("eyJhbGciOiJNTC1LRU0tNzY4In0.a2V5.aXY.Y3Q.dGFn");
        Path file = jwet("\n", envelope);

        JwetMultipartSplitter.RawParts raw = JwetMultipartSplitter.splitRaw(file);
        // split is typed with Object.class. Only its originalHeaderJson and envelope are compared
        // with the splitRaw results.
        JwetMultipartSplitter.Parts<Object> parts = JwetMultipartSplitter.split(file, Object.class);

        assertEquals(HEADER, raw.headerJson());
        assertArrayEquals(envelope, Files.readAllBytes(raw.envelope()));
        assertEquals(HEADER, parts.originalHeaderJson());
        assertArrayEquals(envelope, Files.readAllBytes(parts.envelope()));
        raw.cleanup();
        parts.cleanup();
    }

    @Test
    void rejectsFilesThatAreNotJwetMultipart() throws Exception {
        Path compactJwe = Files.write(dir.resolve("compact.jwe"), ascii("eyJhbGciOiJkaXIifQ..aXY.Y3Q.dGFn"));
        ApiException notJwet = assertThrows(ApiException.class,
                () -> JwetMultipartSplitter.splitRaw(compactJwe));
        assertTrue(notJwet.getMessage().contains("Invalid file format"));

        Path truncated = Files.write(dir.resolve("cut.jwet"),
                ascii("--b7Qx9ZkP\r\nContent-Type: application/jose+json\r\n\r\n{\"iv\":\"AAEC\"}"));
        ApiException malformed = assertThrows(ApiException.class,
                () -> JwetMultipartSplitter.splitRaw(truncated));
        assertTrue(malformed.getMessage().contains("Malformed JWET header part"));
    }
}
