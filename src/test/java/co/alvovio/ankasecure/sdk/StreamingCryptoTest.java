/*
 * Exercises the SDK's file-based streaming jobs (encrypt, decrypt, re-encrypt, sign, verify,
 * re-sign) and the public-key utility calls against the local service from StandInSupport. Each
 * test makes its own keys with key, writes its input into the JUnit temp dir, runs the job and
 * compares the output files and the reported key ids and algorithms with what went in. isJwet
 * tells the streamed envelope format by its leading "--". The last tests corrupt such a file and
 * push a 6 MiB file through the non-stream calls, expecting that same format.
 */
package co.alvovio.ankasecure.sdk;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import co.alvovio.ankasecure.sdk.exception.AnkaSecureSdkException;
import co.alvovio.ankasecure.sdk.model.DecryptResultMetadata;
import co.alvovio.ankasecure.sdk.model.EncryptResult;
import co.alvovio.ankasecure.sdk.model.ExportedKeySpec;
import co.alvovio.ankasecure.sdk.model.ReencryptResult;
import co.alvovio.ankasecure.sdk.model.ResignResult;
import co.alvovio.ankasecure.sdk.model.SignResult;
import co.alvovio.ankasecure.sdk.model.VerifySignatureResult;
import co.alvovio.secure.client.model.KeyRequest;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Random;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Streaming and public-key utility jobs of AuthenticatedSdk against the stand-in service. */
class StreamingCryptoTest {

    private static AuthenticatedSdk sdk;

    @TempDir
    Path dir;

    @BeforeAll
    static void signIn() {
        sdk = StandInSupport.sdk();
    }

    /**
     * The nanoTime suffix keeps kids distinct across tests. Every key is created exportable, and
     * the utility tests export the public part of their keys.
     */
    private static String key(String prefix, String kty, String alg) {
        String kid = "st_" + prefix + "_" + System.nanoTime();
        sdk.generateKey(new KeyRequest().kid(kid).kty(kty).alg(alg).exportable(true));
        return kid;
    }

    private Path file(String name, byte[] content) throws Exception {
        return Files.write(dir.resolve(name), content);
    }

    private Path text(String name, String content) throws Exception {
        return file(name, content.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * True only for files longer than two bytes that start with "--", the start of the boundary
     * line that changedEnvelopeFailsToDecrypt reads as the file's first line.
     */
    private static boolean isJwet(Path file) throws Exception {
        byte[] b = Files.readAllBytes(file);
        return b.length > 2 && b[0] == '-' && b[1] == '-';
    }

    @Test
    void encryptThenDecryptStream() throws Exception {
        String kid = key("kem", "ML-KEM", "ML-KEM-768");
        Path plain = text("plain.txt", "streamed round trip");
        Path enc = dir.resolve("plain.jwet");
        Path dec = dir.resolve("plain.dec");

        EncryptResult er = sdk.encryptFileStream(kid, plain, enc);
        DecryptResultMetadata dr = sdk.decryptFileStream(enc, dec);

        assertTrue(isJwet(enc));
        assertEquals(kid, er.getKeyRequested());
        assertEquals(kid, er.getActualKeyUsed());
        assertNotNull(er.getAlgorithmUsed());
        assertEquals(kid, dr.getActualKeyUsed());
        assertEquals(er.getAlgorithmUsed(), dr.getAlgorithmUsed());
        assertArrayEquals(Files.readAllBytes(plain), Files.readAllBytes(dec));
    }

    @Test
    void reencryptStreamMovesEnvelopeToNewKey() throws Exception {
        String rsaKid = key("rsa", "RSA", "RSA-2048");
        String kemKid = key("kem", "ML-KEM", "ML-KEM-1024");
        Path plain = text("plain.txt", "re-encrypted in streaming mode");
        Path rsaCt = dir.resolve("rsa.jwet");
        Path kemCt = dir.resolve("kem.jwet");
        Path dec = dir.resolve("kem.dec");
        sdk.encryptFileStream(rsaKid, plain, rsaCt);

        // null as the source-kid argument leaves the old key unnamed, and the result must still
        // report rsaKid as the old key.
        ReencryptResult rr = sdk.reencryptFileStream(kemKid, null, rsaCt, kemCt);
        DecryptResultMetadata dr = sdk.decryptFileStream(kemCt, dec);

        assertEquals(rsaKid, rr.getOldKeyUsed());
        assertEquals(kemKid, rr.getNewKeyRequested());
        assertEquals(kemKid, rr.getNewKeyUsed());
        assertEquals(kemKid, dr.getActualKeyUsed());
        assertArrayEquals(Files.readAllBytes(plain), Files.readAllBytes(dec));
    }

    @Test
    void signThenVerifyStream() throws Exception {
        String kid = key("dsa", "ML-DSA", "ML-DSA-65");
        Path data = text("data.txt", "signed in streaming mode");
        Path sig = dir.resolve("data.sig");

        SignResult sr = sdk.signFileStream(kid, data, sig);
        VerifySignatureResult vr = sdk.verifySignatureStream(data, sig);

        assertEquals(kid, sr.getKeyRequested());
        assertEquals(kid, sr.getActualKeyUsed());
        // The signature file must hold exactly the bytes that the returned token encodes in
        // standard Base64.
        assertArrayEquals(Files.readAllBytes(sig), Base64.getDecoder().decode(sr.getJwsToken()));
        assertTrue(vr.isValid());
        assertEquals(kid, vr.getActualKeyUsed());
    }

    @Test
    void changedDataFailsDetachedVerification() throws Exception {
        String kid = key("dsa", "ML-DSA", "ML-DSA-44");
        Path data = text("data.txt", "pay 100 to Alice");
        Path sig = dir.resolve("data.sig");
        sdk.signFileStream(kid, data, sig);

        // Rewrites the same path with a different amount while the signature file stays as it was,
        // so verification has to return invalid rather than throw.
        text("data.txt", "pay 900 to Alice");

        assertFalse(sdk.verifySignatureStream(data, sig).isValid());
    }

    @Test
    void resignStreamRenewsSignatureAndReportsBothKeys() throws Exception {
        String oldKid = key("rsa", "RSA", "RSA-2048");
        String newKid = key("falcon", "FALCON", "FALCON-1024");
        Path data = text("data.txt", "legacy signature renewed");
        Path oldSig = dir.resolve("old.sig");
        Path newSig = dir.resolve("new.sig");
        sdk.signFileStream(oldKid, data, oldSig);

        // Takes the old signature, the new kid and the data, and writes a new detached signature.
        // The checks below expect both keys reported, and different algorithms for RSA and FALCON.
        ResignResult rr = sdk.resignFileStream(oldSig, newKid, data, newSig);
        VerifySignatureResult vr = sdk.verifySignatureStream(data, newSig);

        assertEquals(oldKid, rr.getOldKeyRequested());
        assertEquals(oldKid, rr.getOldKeyUsed());
        assertEquals(newKid, rr.getNewKeyRequested());
        assertEquals(newKid, rr.getNewKeyUsed());
        assertNotNull(rr.getOldKeyAlgorithmUsed());
        assertNotNull(rr.getNewKeyAlgorithmUsed());
        assertNotEquals(rr.getOldKeyAlgorithmUsed(), rr.getNewKeyAlgorithmUsed());
        assertArrayEquals(Files.readAllBytes(newSig), Base64.getDecoder().decode(rr.getJwsToken()));
        assertTrue(vr.isValid());
        assertEquals(newKid, vr.getActualKeyUsed());
    }

    @Test
    void utilityEncryptedFileOpensForOwnerThroughSourceKidOverride() throws Exception {
        String kid = key("kem", "ML-KEM", "ML-KEM-768");
        ExportedKeySpec pub = sdk.exportKey(kid);
        Path plain = text("plain.txt", "from a sender who holds only the public key");
        Path ct = dir.resolve("to_owner.jwet");
        Path rewrapped = dir.resolve("owner.jwet");
        Path dec = dir.resolve("owner.dec");

        // Encrypts with only the exported kty, alg and public key, as a sender without access to
        // the stored key would.
        sdk.encryptFileUtilityStream(pub.getKty(), pub.getAlg(), pub.getPublicKey(), plain, ct);
        assertTrue(isJwet(ct));

        // kid is passed both as the new key and as the source-kid override, so the utility-made
        // file is opened and rewrapped under the same owner key.
        ReencryptResult rr = sdk.reencryptFileStream(kid, kid, ct, rewrapped);
        sdk.decryptFileStream(rewrapped, dec);

        assertEquals(kid, rr.getOldKeyUsed());
        assertEquals(kid, rr.getNewKeyUsed());
        assertArrayEquals(Files.readAllBytes(plain), Files.readAllBytes(dec));
    }

    @Test
    void utilityVerifyChecksStreamSignatureWithExportedKey() throws Exception {
        String kid = key("dsa", "ML-DSA", "ML-DSA-87");
        ExportedKeySpec pub = sdk.exportKey(kid);
        Path data = text("data.txt", "verified by someone holding only the public key");
        Path sig = dir.resolve("data.sig");
        sdk.signFileStream(kid, data, sig);
        // The utility verify takes the signature as a Base64 string, so the file bytes are
        // re-encoded.
        String sigB64 = Base64.getEncoder().encodeToString(Files.readAllBytes(sig));

        VerifySignatureResult vr = sdk.verifySignatureUtilityStream(pub.getKty(), pub.getAlg(), pub.getPublicKey(), sigB64, data);

        assertTrue(vr.isValid());
        assertNotNull(vr.getAlgorithmUsed());
    }

    @Test
    void changedEnvelopeFailsToDecrypt() throws Exception {
        String kid = key("aes", "oct", "AES-GCM-256");
        Path plain = text("plain.txt", "x".repeat(256));
        Path enc = dir.resolve("plain.jwet");
        sdk.encryptFileStream(kid, plain, enc);
        byte[] b = Files.readAllBytes(enc);
        String s = new String(b, StandardCharsets.ISO_8859_1);
        // The file's first line, up to the first CRLF, is the multipart boundary, for example
        // "--abc".
        String boundary = s.substring(0, s.indexOf("\r\n"));
        // a byte inside the envelope (part 2), clear of the closing boundary line
        int envelopeEnd = s.lastIndexOf("\r\n" + boundary);
        // If the closing boundary's CRLF starts at offset 1000, byte 960 is flipped by XOR 1, for
        // example 0x41 becomes 0x40, and decryption must then fail with a client error.
        b[envelopeEnd - 40] ^= 0x01;
        Files.write(enc, b);

        AnkaSecureSdkException ex = assertThrows(AnkaSecureSdkException.class,
                () -> sdk.decryptFileStream(enc, dir.resolve("plain.dec")));
        assertTrue(ex.getHttpStatus() >= 400 && ex.getHttpStatus() < 500, "status " + ex.getHttpStatus());
    }

    @Test
    void filesOverFiveMiBTakeTheStreamingPath() throws Exception {
        String kemKid = key("kem", "ML-KEM", "ML-KEM-768");
        String newKid = key("kem", "ML-KEM", "ML-KEM-1024");
        String dsaKid = key("dsa", "ML-DSA", "ML-DSA-65");
        // 6 << 20 is 6 × 1,048,576 = 6,291,456 bytes, above 5 MiB (5,242,880); seed 42 makes the
        // content repeatable.
        byte[] big = new byte[6 << 20];
        new Random(42).nextBytes(big);
        Path plain = file("big.bin", big);
        Path enc = dir.resolve("big.enc");
        Path reenc = dir.resolve("big.reenc");
        Path dec = dir.resolve("big.dec");
        Path sig = dir.resolve("big.sig");

        // These are the non-stream calls, yet at this size the output is expected in the streamed
        // envelope format.
        sdk.encryptFile(kemKid, plain, enc);
        assertTrue(isJwet(enc));
        sdk.decryptFile(enc, dec);
        assertArrayEquals(big, Files.readAllBytes(dec));
        ReencryptResult rr = sdk.reencryptFile(newKid, enc, reenc);
        assertTrue(isJwet(reenc));
        assertEquals(kemKid, rr.getOldKeyUsed());
        DecryptResultMetadata dr = sdk.decryptFile(reenc, dec);
        assertEquals(newKid, dr.getActualKeyUsed());
        assertArrayEquals(big, Files.readAllBytes(dec));

        sdk.signFile(dsaKid, plain, sig);
        // A detached compact JWS has an empty payload, so the regex requires a header, two
        // adjacent dots and a signature, all in base64url characters.
        assertTrue(Files.readString(sig).trim().matches("[A-Za-z0-9_-]+\\.\\.[A-Za-z0-9_-]+"), "detached JWS");
        assertTrue(sdk.verifySignatureStream(plain, sig).isValid());
    }
}
