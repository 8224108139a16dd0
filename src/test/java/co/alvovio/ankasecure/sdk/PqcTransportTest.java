/*
 * Runs SDK jobs with pqc.transport.enabled set on top of the properties the local service writes.
 * One test checks that key generation, encryption, signing and listing give the expected results
 * over the transport, and that the tokens it made read back through an SDK without it. The other
 * test routes the SDK through RecordingProxy, a loopback HTTP proxy that copies every relayed
 * request head and body into a buffer. It then asserts that the recorded bytes hold the encrypt
 * path and an X-PQC-Session header, but not the kid, the Base64 plaintext, the JWE or
 * client_secret.
 */
package co.alvovio.ankasecure.sdk;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import co.alvovio.ankasecure.sdk.examples.ExampleUtil;
import co.alvovio.ankasecure.sdk.model.DecryptResult;
import co.alvovio.ankasecure.sdk.model.EncryptResult;
import co.alvovio.ankasecure.sdk.model.KeyMetadata;
import co.alvovio.ankasecure.sdk.model.SignResult;
import co.alvovio.ankasecure.sdk.model.VerifySignatureResult;
import co.alvovio.secure.client.model.KeyRequest;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.Properties;

import org.junit.jupiter.api.Test;

/** The SDK with pqc.transport.enabled=true against the stand-in service. */
class PqcTransportTest {

    /**
     * properties() loads the file afresh on each call, so setting the flag here touches only this
     * copy.
     */
    private static Properties pqcProperties() {
        Properties props = StandInSupport.properties();
        props.setProperty("pqc.transport.enabled", "true");
        return props;
    }

    @Test
    void jobGivesTheSameResultsOverTheTransport() throws Exception {
        AuthenticatedSdk sdk = ExampleUtil.authenticate(pqcProperties());
        String encKid = "pqc_kem_" + System.nanoTime();
        String sigKid = "pqc_dsa_" + System.nanoTime();
        byte[] data = "carried over the PQC transport".getBytes(StandardCharsets.UTF_8);

        KeyMetadata enc = sdk.generateKey(new KeyRequest().kid(encKid).kty("ML-KEM").alg("ML-KEM-768"));
        sdk.generateKey(new KeyRequest().kid(sigKid).kty("ML-DSA").alg("ML-DSA-65"));
        EncryptResult er = sdk.encrypt(encKid, data);
        DecryptResult dr = sdk.decrypt(er.getJweToken());
        SignResult sr = sdk.sign(sigKid, data);
        VerifySignatureResult vr = sdk.verifySignature(sr.getJwsToken());
        // A match needs both the kid and the algorithm, so a listing that lost the algorithm would
        // fail.
        boolean listed = sdk.listKeys().stream().anyMatch(k -> k.getKid().equals(encKid) && k.getAlg().equals("ML-KEM-768"));

        assertEquals(encKid, enc.getKid());
        assertEquals(encKid, er.getActualKeyUsed());
        assertArrayEquals(data, dr.getDecryptedData());
        assertEquals(sigKid, sr.getActualKeyUsed());
        assertTrue(vr.isValid());
        assertTrue(listed);

        // the same tokens read the same without the transport
        AuthenticatedSdk plain = StandInSupport.sdk();
        assertArrayEquals(data, plain.decrypt(er.getJweToken()).getDecryptedData());
        assertTrue(plain.verifySignature(sr.getJwsToken()).isValid());
    }

    @Test
    void requestBodiesOnTheWireAreNotPlaintext() throws Exception {
        // The service's own port, read from cli.properties, becomes the proxy's upstream.
        int port = Integer.parseInt(StandInSupport.properties().getProperty("openapi.port"));
        try (RecordingProxy proxy = new RecordingProxy(port)) {
            Properties props = pqcProperties();
            // With these set the SDK sends its calls to the proxy. relay expects an absolute URI
            // in the request line and rewrites it to path and query.
            props.setProperty("openapi.proxyHost", "127.0.0.1");
            props.setProperty("openapi.proxyPort", String.valueOf(proxy.port()));
            AuthenticatedSdk sdk = ExampleUtil.authenticate(props);
            String kid = "pqc_wire_" + System.nanoTime();
            byte[] data = "recognisable plaintext on the wire".getBytes(StandardCharsets.UTF_8);

            sdk.generateKey(new KeyRequest().kid(kid).kty("oct").alg("AES-GCM-256"));
            String jwe = sdk.encrypt(kid, data).getJweToken();
            assertArrayEquals(data, sdk.decrypt(jwe).getDecryptedData());

            String requests = proxy.requests();
            // The trailing space ties the match to the end of the path in the request line, so a
            // longer path sharing this prefix does not satisfy it.
            assertTrue(requests.contains("/api/v3/crypto/encrypt "), "the calls went through the proxy");
            assertTrue(requests.contains("X-PQC-Session: "));
            // Each of these strings would appear in a plaintext request body; none may be found
            // anywhere in the recorded heads or bodies.
            assertFalse(requests.contains(kid));
            assertFalse(requests.contains(Base64.getEncoder().encodeToString(data)));
            assertFalse(requests.contains(jwe));
            assertFalse(requests.contains("client_secret"));
        }
    }

    /**
     * A plain-HTTP forward proxy on loopback that keeps the request bytes it relays. One request per
     * connection: it asks the upstream and the client to close after each exchange.
     */
    private static final class RecordingProxy implements AutoCloseable {
        /**
         * Port 0 lets the system choose a free port, with a backlog of 50, bound to loopback only.
         */
        private final ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        /**
         * Written by the proxy thread and read by the test thread, so both sides lock on it.
         */
        private final ByteArrayOutputStream seen = new ByteArrayOutputStream();
        private final int upstreamPort;

        RecordingProxy(int upstreamPort) throws IOException {
            this.upstreamPort = upstreamPort;
            // A daemon thread does not keep the JVM alive if close is never reached.
            Thread t = new Thread(this::serve, "recording-proxy");
            t.setDaemon(true);
            t.start();
        }

        int port() {
            return server.getLocalPort();
        }

        /**
         * ISO-8859-1 maps each byte to one char, so binary bodies can be searched byte for byte
         * with contains.
         */
        String requests() {
            synchronized (seen) {
                return seen.toString(StandardCharsets.ISO_8859_1);
            }
        }

        /**
         * Handles one connection at a time. Once close shuts the server socket, accept throws, the
         * catch swallows it and the loop sees isClosed and ends.
         */
        private void serve() {
            while (!server.isClosed()) {
                try (Socket client = server.accept()) {
                    relay(client);
                } catch (IOException e) {
                    // closed, or a broken exchange the SDK call will report
                }
            }
        }

        /**
         * Reads the head, rewrites the start line from absolute form to path plus query, and drops
         * Connection and Proxy-Connection headers. It then reads exactly Content-Length body
         * bytes, or none when that header is absent. The untouched head and body are recorded
         * before anything goes upstream.
         */
        private void relay(Socket client) throws IOException {
            InputStream in = client.getInputStream();
            String[] lines = head(in).split("\r\n");
            String[] start = lines[0].split(" ");
            URI target = URI.create(start[1]);
            StringBuilder upstreamHead = new StringBuilder(start[0] + " " + target.getRawPath()
                    + (target.getRawQuery() == null ? "" : "?" + target.getRawQuery()) + " HTTP/1.1\r\n");
            int length = 0;
            for (String line : Arrays.copyOfRange(lines, 1, lines.length)) {
                String name = line.substring(0, line.indexOf(':')).trim();
                if (name.equalsIgnoreCase("Content-Length")) {
                    // A header named Content-Length in any letter case sets the body length; a
                    // later one overrides an earlier one.
                    length = Integer.parseInt(line.substring(line.indexOf(':') + 1).trim());
                }
                if (!name.equalsIgnoreCase("Connection") && !name.equalsIgnoreCase("Proxy-Connection")) {
                    upstreamHead.append(line).append("\r\n");
                }
            }
            // Connection: close makes the upstream end its stream after the response, so
            // transferTo below finishes at end of stream instead of waiting.
            upstreamHead.append("Connection: close\r\n\r\n");
            byte[] body = in.readNBytes(length);
            synchronized (seen) {
                seen.write((String.join("\r\n", lines) + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
                seen.write(body);
            }
            // A new upstream connection for each relayed request, closed after the response is
            // copied.
            try (Socket upstream = new Socket(InetAddress.getLoopbackAddress(), upstreamPort)) {
                upstream.getOutputStream().write(upstreamHead.toString().getBytes(StandardCharsets.ISO_8859_1));
                upstream.getOutputStream().write(body);
                upstream.getOutputStream().flush();
                InputStream back = upstream.getInputStream();
                String[] responseHead = head(back).split("\r\n");
                StringBuilder clientHead = new StringBuilder(responseHead[0] + "\r\n");
                for (String line : Arrays.copyOfRange(responseHead, 1, responseHead.length)) {
                    // 11 is the length of "Connection:", compared without regard to case, so the
                    // upstream's own Connection header is dropped before close is forced.
                    if (!line.regionMatches(true, 0, "Connection:", 0, 11)) {
                        clientHead.append(line).append("\r\n");
                    }
                }
                clientHead.append("Connection: close\r\n\r\n");
                client.getOutputStream().write(clientHead.toString().getBytes(StandardCharsets.ISO_8859_1));
                // Copies the response body until the upstream closes; the client socket is then
                // closed by serve's try block, which ends the exchange for the SDK.
                back.transferTo(client.getOutputStream());
                client.getOutputStream().flush();
            }
        }

        /** The bytes up to the blank line that ends an HTTP head, without that blank line. */
        private static String head(InputStream in) throws IOException {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            int b;
            while ((b = in.read()) != -1) {
                out.write(b);
                int n = out.size();
                byte[] a = out.toByteArray();
                // Stops at the first CRLF CRLF; "GET / HTTP/1.1\r\nHost: x\r\n\r\n" yields "GET /
                // HTTP/1.1\r\nHost: x".
                if (n >= 4 && a[n - 4] == '\r' && a[n - 3] == '\n' && a[n - 2] == '\r' && a[n - 1] == '\n') {
                    return new String(a, 0, n - 4, StandardCharsets.ISO_8859_1);
                }
            }
            // End of stream before the blank line; serve swallows this and waits for the next
            // connection.
            throw new IOException("connection closed inside an HTTP head");
        }

        @Override
        public void close() throws IOException {
            // Closing the server socket interrupts the blocked accept and so stops the relay
            // thread.
            server.close();
        }
    }
}
