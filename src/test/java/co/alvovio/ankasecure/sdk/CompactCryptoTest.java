/*
 * Runs round trips of the compact JWE and JWS operations of AuthenticatedSdk, in memory and on
 * files, and checks which keys each result reports. keys() signs in once and creates two ML-KEM
 * and two ML-DSA keys in static fields that every test shares; tests that change a key's state
 * (revoke, limit, patch) generate a key of their own so the shared ones stay usable. Helpers count
 * the dot-separated parts of a token (5 for JWE, 3 for JWS) and alter one part, to check that
 * altered tokens are refused. Service refusals surface as AnkaSecureSdkException carrying the HTTP
 * status.
 */
package co.alvovio.ankasecure.sdk;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import co.alvovio.ankasecure.sdk.exception.AnkaSecureSdkException;
import co.alvovio.ankasecure.sdk.model.DecryptResult;
import co.alvovio.ankasecure.sdk.model.DecryptResultMetadata;
import co.alvovio.ankasecure.sdk.model.DecryptVerifyResult;
import co.alvovio.ankasecure.sdk.model.EncryptResult;
import co.alvovio.ankasecure.sdk.model.PatchKeySpec;
import co.alvovio.ankasecure.sdk.model.ReencryptResult;
import co.alvovio.ankasecure.sdk.model.ResignResult;
import co.alvovio.ankasecure.sdk.model.SignEncryptResult;
import co.alvovio.ankasecure.sdk.model.SignResult;
import co.alvovio.ankasecure.sdk.model.VerifySignatureResult;
import co.alvovio.ankasecure.sdk.model.warning.UsageLimitWarning;
import co.alvovio.secure.client.model.KeyRequest;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;
import java.util.Random;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Compact (in-memory and compact-file) crypto jobs of AuthenticatedSdk against the stand-in service. */
class CompactCryptoTest {

    /**
     * Shared plaintext; every decryption and the decoded JWS payload are compared against these
     * bytes.
     */
    private static final byte[] DATA = "compact crypto test payload".getBytes(StandardCharsets.UTF_8);

    private static AuthenticatedSdk sdk;
    private static String kem;
    private static String kem2;
    private static String signer;
    private static String signer2;

    /**
     * Two parameter sets per family let reencrypt and resign move a token from one key to another.
     */
    @BeforeAll
    static void keys() {
        sdk = StandInSupport.sdk();
        kem = generate("kem", "ML-KEM", "ML-KEM-768");
        kem2 = generate("kem2", "ML-KEM", "ML-KEM-1024");
        signer = generate("sig", "ML-DSA", "ML-DSA-44");
        signer2 = generate("sig2", "ML-DSA", "ML-DSA-65");
    }

    private static String generate(String prefix, String kty, String alg) {
        // System.nanoTime() in the kid keeps ids distinct across runs against the same service, so
        // generation does not collide with a key left from an earlier run.
        return generate(new KeyRequest().kid("cc_" + prefix + "_" + System.nanoTime()).kty(kty).alg(alg));
    }

    private static String generate(KeyRequest request) {
        return sdk.generateKey(request).getKid();
    }

    /** Changes one character in the middle of the given dot-separated part of a compact token. */
    private static String tamper(String token, int part) {
        // The -1 limit keeps empty parts, so an empty segment does not shift the part indexes.
        String[] parts = token.split("\\.", -1);
        char[] chars = parts[part].toCharArray();
        // Flips the middle character between A and B, keeping the part's length and alphabet; for
        // a 10-character part index 5 changes. The part must be non-empty, or chars[0] throws.
        int i = chars.length / 2;
        chars[i] = chars[i] == 'A' ? 'B' : 'A';
        parts[part] = new String(chars);
        return String.join(".", parts);
    }

    private static int parts(String token) {
        // trim() drops a trailing newline when the token comes from a file; -1 keeps empty
        // segments, so a JWE with an empty segment still counts as 5.
        return token.trim().split("\\.", -1).length;
    }

    @Test
    void encryptReencryptDecryptBytes() {
        EncryptResult enc = sdk.encrypt(kem, DATA);
        assertEquals(5, parts(enc.getJweToken()));
        assertEquals(kem, enc.getKeyRequested());
        assertEquals(kem, enc.getActualKeyUsed());

        DecryptResult dec = sdk.decrypt(enc.getJweToken());
        assertArrayEquals(DATA, dec.getDecryptedData());
        assertEquals(kem, dec.getMeta().getActualKeyUsed());

        // reencrypt takes the target key and the existing token; the result names both the old and
        // the new key.
        ReencryptResult re = sdk.reencrypt(kem2, enc.getJweToken());
        assertEquals(kem, re.getOldKeyUsed());
        assertEquals(kem2, re.getNewKeyUsed());
        assertTrue(re.isMigrationMode(), "ML-KEM-768 -> ML-KEM-1024 is a migration");

        // Decrypting the re-encrypted token must report kem2 alone, showing the old key is no
        // longer needed.
        DecryptResult again = sdk.decrypt(re.getJweToken());
        assertArrayEquals(DATA, again.getDecryptedData());
        assertEquals(kem2, again.getMeta().getActualKeyUsed());
    }

    @Test
    void encryptReencryptDecryptCompactFiles(@TempDir Path dir) throws Exception {
        Path plain = Files.write(dir.resolve("plain.bin"), DATA);
        Path jwe = dir.resolve("plain.jwe");
        Path jwe2 = dir.resolve("plain2.jwe");
        Path out = dir.resolve("out.bin");

        assertEquals(kem, sdk.encryptFileCompact(kem, plain, jwe).getActualKeyUsed());
        assertEquals(5, parts(Files.readString(jwe)));
        assertEquals(kem2, sdk.reencryptFileCompact(kem2, jwe, jwe2).getNewKeyUsed());
        DecryptResultMetadata meta = sdk.decryptFileCompact(jwe2, out);

        assertEquals(kem2, meta.getActualKeyUsed());
        assertArrayEquals(DATA, Files.readAllBytes(out));
    }

    @Test
    void choosingFileJobsKeepCompactTokenOver5MiBCompact(@TempDir Path dir) throws Exception {
        // 4 MiB of seeded random bytes: base64url grows them by 4/3 to about 5.3 MiB, so the token
        // passes the 5 MiB mark asserted below; seed 7 gives the same bytes on every run.
        byte[] big = new byte[4 * 1024 * 1024];
        new Random(7).nextBytes(big);
        Path plain = Files.write(dir.resolve("big.bin"), big);
        Path jwe = dir.resolve("big.jwe");
        Path jwe2 = dir.resolve("big2.jwe");
        Path out = dir.resolve("big.out");

        // encryptFile picks its own mode; the test requires a five-part compact token even at this
        // size.
        sdk.encryptFile(kem, plain, jwe);
        assertTrue(Files.size(jwe) > 5L * 1024 * 1024);
        assertEquals(5, parts(Files.readString(jwe)));

        assertEquals(kem2, sdk.reencryptFile(kem2, jwe, jwe2).getNewKeyUsed());
        assertEquals(5, parts(Files.readString(jwe2)));
        assertEquals(kem2, sdk.decryptFile(jwe2, out).getActualKeyUsed());
        assertArrayEquals(big, Files.readAllBytes(out));
    }

    @Test
    void signVerifyResignBytes() {
        SignResult signed = sdk.sign(signer, DATA);
        assertEquals(3, parts(signed.getJwsToken()));
        assertEquals(signer, signed.getActualKeyUsed());

        VerifySignatureResult ok = sdk.verifySignature(signed.getJwsToken());
        assertTrue(ok.isValid());
        assertEquals(signer, ok.getActualKeyUsed());

        // resign keeps the payload and replaces the signature, so part 1 of the new token must
        // decode back to DATA.
        ResignResult re = sdk.resign(signer2, signed.getJwsToken());
        assertEquals(signer, re.getOldKeyUsed());
        assertEquals(signer2, re.getNewKeyUsed());
        String payload = re.getJwsToken().split("\\.")[1];
        assertArrayEquals(DATA, Base64.getUrlDecoder().decode(payload));

        VerifySignatureResult again = sdk.verifySignature(re.getJwsToken());
        assertTrue(again.isValid());
        assertEquals(signer2, again.getActualKeyUsed());
    }

    @Test
    void signVerifyResignCompactFiles(@TempDir Path dir) throws Exception {
        Path data = Files.write(dir.resolve("data.txt"), DATA);
        Path jws = dir.resolve("data.jws");
        Path chosen = dir.resolve("chosen.jws");
        Path resigned = dir.resolve("resigned.jws");

        assertEquals(signer, sdk.signFileCompact(signer, data, jws).getActualKeyUsed());
        assertTrue(sdk.verifySignatureCompact(jws).isValid());

        // signFile chooses the format itself; three parts shows it wrote a compact JWS that
        // verifySignatureCompact accepts.
        sdk.signFile(signer, data, chosen);
        assertEquals(3, parts(Files.readString(chosen)));
        assertTrue(sdk.verifySignatureCompact(chosen).isValid());

        assertEquals(signer2, sdk.resignFileCompact(signer2, jws, resigned).getNewKeyUsed());
        VerifySignatureResult v = sdk.verifySignatureCompact(resigned);
        assertTrue(v.isValid());
        assertEquals(signer2, v.getActualKeyUsed());
    }

    @Test
    void signThenEncryptAndDecryptThenVerifyBytes() {
        // The JWS is nested inside a JWE, so the outer token has five parts and the result reports
        // both keys.
        SignEncryptResult se = sdk.signThenEncrypt(signer, kem, DATA);
        assertEquals(5, parts(se.getJweToken()));
        assertEquals(signer, se.getActualSignKeyUsed());
        assertEquals(kem, se.getActualEncryptKeyUsed());

        DecryptVerifyResult dv = sdk.decryptThenVerify(se.getJweToken());
        assertArrayEquals(DATA, dv.getDecryptedData());
        assertTrue(dv.isSignatureValid());
        assertEquals(signer, dv.getSigningKey());
        assertEquals(kem, dv.getActualDecryptKeyUsed());
    }

    @Test
    void signThenEncryptAndDecryptThenVerifyCompactFiles(@TempDir Path dir) throws Exception {
        Path data = Files.write(dir.resolve("data.txt"), DATA);
        Path jwe = dir.resolve("data.jwe");
        Path out = dir.resolve("out.txt");

        assertEquals(kem, sdk.signThenEncryptFileCompact(signer, kem, data, jwe).getActualEncryptKeyUsed());
        assertEquals(5, parts(Files.readString(jwe)));
        DecryptVerifyResult dv = sdk.decryptThenVerifyFileCompact(jwe, out);

        assertTrue(dv.isSignatureValid());
        assertEquals(signer, dv.getSigningKey());
        assertArrayEquals(DATA, Files.readAllBytes(out));
    }

    @Test
    void compositeKemKeyRoundTrip() {
        // Composite KEM key combining X25519 and ML-KEM-768 with a KMAC KDF; only the round trip
        // is checked.
        String kid = generate(new KeyRequest().kid("cc_ckem_" + System.nanoTime())
                .kty("COMPOSITE_KEM_COMBINE").alg("X25519+ML-KEM-768").kdf("KMAC"));

        EncryptResult enc = sdk.encrypt(kid, DATA);

        assertArrayEquals(DATA, sdk.decrypt(enc.getJweToken()).getDecryptedData());
    }

    @Test
    void compositeSignatureKeyRoundTrip() {
        String kid = generate("csig", "COMPOSITE_SIGNATURE", "Ed25519+ML-DSA-65");

        SignResult signed = sdk.sign(kid, DATA);

        assertTrue(sdk.verifySignature(signed.getJwsToken()).isValid());
        // Part 2 is the signature; altering it must give a false result, not an exception.
        assertFalse(sdk.verifySignature(tamper(signed.getJwsToken(), 2)).isValid());
    }

    @Test
    void tamperedJwsVerifiesFalse() {
        String jws = sdk.sign(signer, DATA).getJwsToken();

        assertFalse(sdk.verifySignature(tamper(jws, 2)).isValid());
        // Altering the payload in part 1 also fails, since the signature covers it.
        assertFalse(sdk.verifySignature(tamper(jws, 1)).isValid());
    }

    @Test
    void tamperedJweFailsToDecrypt() {
        String jwe = sdk.encrypt(kem, DATA).getJweToken();

        // Part 3 of a compact JWE is the ciphertext; failed authentication surfaces as HTTP 400,
        // never as wrong plaintext.
        AnkaSecureSdkException ex = assertThrows(AnkaSecureSdkException.class, () -> sdk.decrypt(tamper(jwe, 3)));

        assertEquals(400, ex.getHttpStatus());
    }

    @Test
    void decryptThenVerifyRejectsBadInnerSignature() {
        // A JWS with a broken signature is encrypted as plain bytes; ASCII suffices since compact
        // tokens hold only base64url characters and dots.
        String badJws = tamper(sdk.sign(signer, DATA).getJwsToken(), 2);
        String jwe = sdk.encrypt(kem, badJws.getBytes(StandardCharsets.US_ASCII)).getJweToken();

        // A bad inner signature makes decryptThenVerify throw 400 rather than return
        // isSignatureValid false.
        AnkaSecureSdkException ex = assertThrows(AnkaSecureSdkException.class, () -> sdk.decryptThenVerify(jwe));

        assertEquals(400, ex.getHttpStatus());
    }

    @Test
    void revokedKeyIsRefused() {
        // A fresh key, because revoking a shared key would break the other tests.
        String kid = generate("rev", "ML-KEM", "ML-KEM-768");
        String jwe = sdk.encrypt(kid, DATA).getJweToken();

        sdk.revokeKey(kid);

        // After revocation, new encryption and decryption of a token made earlier are both refused
        // with 403.
        assertEquals(403, assertThrows(AnkaSecureSdkException.class, () -> sdk.encrypt(kid, DATA)).getHttpStatus());
        assertEquals(403, assertThrows(AnkaSecureSdkException.class, () -> sdk.decrypt(jwe)).getHttpStatus());
    }

    @Test
    void keyPastItsMaximumUseIsRefused() {
        // max 2, soft 1: the first sign reaches the soft limit with one invocation left, the
        // second uses the last, the third is refused.
        String kid = generate(new KeyRequest().kid("cc_max_" + System.nanoTime()).kty("ML-DSA").alg("ML-DSA-44")
                .maxUsageLimit(2).softUsageLimit(1));

        SignResult first = sdk.sign(kid, DATA);
        assertEquals(List.of(new UsageLimitWarning(1)), first.getWarnings());
        sdk.sign(kid, DATA);

        AnkaSecureSdkException ex = assertThrows(AnkaSecureSdkException.class, () -> sdk.sign(kid, DATA));
        assertEquals(403, ex.getHttpStatus());
        // The refused third call is not counted, so usage stays at 2.
        assertEquals(2, sdk.getKeyMetadata(kid).getUsageCount());
    }

    @Test
    void patchLoweringTheMaximumIsHonoured() {
        String kid = generate(new KeyRequest().kid("cc_patch_" + System.nanoTime()).kty("ML-DSA").alg("ML-DSA-44")
                .maxUsageLimit(10));
        // One use brings the count to 1; lowering the maximum to 2 then leaves exactly one more
        // allowed sign.
        sdk.sign(kid, DATA);

        sdk.patchKey(kid, new PatchKeySpec().setMaxUsageLimit(2));

        sdk.sign(kid, DATA);
        assertEquals(403, assertThrows(AnkaSecureSdkException.class, () -> sdk.sign(kid, DATA)).getHttpStatus());
    }
}
