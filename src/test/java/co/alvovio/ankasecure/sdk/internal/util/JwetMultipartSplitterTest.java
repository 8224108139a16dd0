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

    private static byte[] ascii(String s) {
        return s.getBytes(StandardCharsets.ISO_8859_1);
    }

    @Test
    void splitsHeaderJsonAndBinaryEnvelope() throws Exception {
        String header = "{\"protected\":\"eyJhbGciOiJSU0EtT0FFUC0yNTYifQ\",\"iv\":\"AAEC\"}";
        byte[] envelope = {0, 1, (byte) 0xFF, '\r', '\n', '-', '-', (byte) 0x80, 42};
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(ascii("--b7Qx9ZkP\r\nContent-Type: application/jose+json\r\n\r\n"));
        out.write(ascii(header + "\r\n"));
        out.write(ascii("--b7Qx9ZkP\r\nContent-Type: application/octet-stream\r\n\r\n"));
        out.write(envelope);
        out.write(ascii("\r\n--b7Qx9ZkP--\r\n"));
        Path file = Files.write(dir.resolve("data.jwet"), out.toByteArray());

        JwetMultipartSplitter.RawParts parts = JwetMultipartSplitter.splitRaw(file);

        assertEquals(header, parts.headerJson());
        assertArrayEquals(envelope, Files.readAllBytes(parts.envelope()));
        parts.cleanup();
        assertFalse(Files.exists(parts.envelope()));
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
