/*
 * Tests PqcClientCryptoUtil in three areas: AES-GCM output that includes its IV and tag, the
 * failure cases of decryption, and decapsulateKem on a blob built here from an ML-KEM-768 key wrap
 * followed by AES-GCM data.
 */
package co.alvovio.ankasecure.sdk.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import co.alvovio.ankasecure.sdk.exception.CryptoOperationException;
import co.alvovio.ankasecure.sdk.exception.InvalidInputException;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.jcajce.spec.KTSParameterSpec;
import org.junit.jupiter.api.Test;

class PqcClientCryptoUtilTest {

    private static final byte[] KEY = new byte[32];
    private static final byte[] OTHER_KEY = new byte[32];

    static {
        // Two fixed 32-byte keys that differ, so a wrong-key decryption can be tried.
        Arrays.fill(KEY, (byte) 1);
        Arrays.fill(OTHER_KEY, (byte) 2);
    }

    @Test
    void aesGcmRoundTripUsesFreshIv() {
        byte[] plain = "transport payload".getBytes(StandardCharsets.UTF_8);

        byte[] first = PqcClientCryptoUtil.encryptDataRaw(KEY, plain);
        byte[] second = PqcClientCryptoUtil.encryptDataRaw(KEY, plain);

        // The 12-byte IV, ciphertext as long as the 17-byte plaintext, and the 16-byte tag add up
        // to 45 bytes.
        assertEquals(12 + plain.length + 16, first.length);
        // Same key and plaintext give different output, which shows each call draws a new IV.
        assertFalse(Arrays.equals(first, second));
        assertArrayEquals(plain, PqcClientCryptoUtil.decryptDataRaw(KEY, first));
    }

    @Test
    void decryptFailsOnWrongKeyAndBadInput() {
        byte[] cipher = PqcClientCryptoUtil.encryptDataRaw(KEY, new byte[] {1, 2, 3});

        assertThrows(CryptoOperationException.class, () -> PqcClientCryptoUtil.decryptDataRaw(OTHER_KEY, cipher));
        // 27 bytes is one less than the 28 bytes that IV plus tag need.
        assertThrows(CryptoOperationException.class, () -> PqcClientCryptoUtil.decryptDataRaw(KEY, new byte[27]));
        assertThrows(CryptoOperationException.class, () -> PqcClientCryptoUtil.decryptDataRaw(new byte[0], cipher));
        assertThrows(CryptoOperationException.class, () -> PqcClientCryptoUtil.encryptDataRaw(new byte[0], cipher));
    }

    @Test
    void kemDecapsulationReportsChangedDataAsInvalidInput() throws Exception {
        PqcClientCryptoUtil.GeneratedKeyPair pair = PqcClientCryptoUtil.generateKeyPair("ML-KEM-768");
        Cipher kem = Cipher.getInstance("ML-KEM-768", "BCPQC");
        // The AES key is wrapped with AES-KWP under the ML-KEM shared secret, with no KDF step.
        kem.init(Cipher.WRAP_MODE, pair.publicKey(), new KTSParameterSpec.Builder("AES-KWP", 256).withNoKdf().build(), new SecureRandom());
        byte[] wrapped = kem.wrap(new SecretKeySpec(KEY, "AES"));
        byte[] plain = "session key".getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Blob layout: a two-byte big-endian length of the wrapped key, the wrapped key, one byte
        // 12, then the encryptDataRaw output.
        out.write(wrapped.length >> 8);
        out.write(wrapped.length);
        out.writeBytes(wrapped);
        out.write(12);
        out.writeBytes(PqcClientCryptoUtil.encryptDataRaw(KEY, plain));
        byte[] combined = out.toByteArray();

        assertArrayEquals(plain, PqcClientCryptoUtil.decapsulateKem(pair.privateKey(), "ML-KEM-768", combined));
        // Flipping the last bit makes GCM authentication fail, which decapsulateKem reports as
        // InvalidInputException rather than CryptoOperationException.
        combined[combined.length - 1] ^= 1;
        assertThrows(InvalidInputException.class, () -> PqcClientCryptoUtil.decapsulateKem(pair.privateKey(), "ML-KEM-768", combined));
    }
}
