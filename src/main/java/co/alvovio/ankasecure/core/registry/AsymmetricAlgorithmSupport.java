package co.alvovio.ankasecure.core.registry;

import java.security.PrivateKey;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;

import org.bouncycastle.jcajce.spec.KTSParameterSpec;

/**
 * Key-transport operations for the algorithms in {@link AsymmetricAlgorithmRegistry}.
 *
 * <p>The wrapped key is an ML‑KEM key-transport value: the KEM ciphertext followed by the AES key
 * wrapped (AES-KWP) under the KEM shared secret, used directly as a 256-bit key-encryption key
 * (no KDF). For ML‑KEM‑768 and a 256-bit AES key this is 1088 + 40 = 1128 bytes.</p>
 */
public final class AsymmetricAlgorithmSupport {

    /**
     * Unwraps an AES key that was wrapped to the public key matching {@code priv}.
     *
     * @param spec        registry entry for the private key's algorithm; gives the JCA cipher name
     *                    and provider
     * @param priv        the KEM private key
     * @param wrappedKey  the key-transport value
     * @return the unwrapped key, algorithm {@code AES}
     * @throws Exception if the cipher is unavailable, the key does not fit or the value is corrupt
     */
    public static SecretKey unwrapSecretKey(AsymmetricAlgorithmRegistry.AsymmetricAlgorithmSpec spec,
                                            PrivateKey priv,
                                            byte[] wrappedKey) throws Exception {
        // The BCPQC cipher is used because BCPQC also makes the client's key pair; in BC 1.80 the
        // BC provider's ML-KEM cipher rejects a BCPQC private key.
        Cipher cipher = Cipher.getInstance(spec.keyGenAlgorithm(), spec.provider());
        cipher.init(Cipher.UNWRAP_MODE, priv, new KTSParameterSpec.Builder("AES-KWP", 256).withNoKdf().build());
        return (SecretKey) cipher.unwrap(wrappedKey, "AES", Cipher.SECRET_KEY);
    }

    private AsymmetricAlgorithmSupport() {
    }
}
