package co.alvovio.ankasecure.sdk.util;

import java.security.SecureRandom;

/**
 * Shared source of cryptographically strong randomness (IVs, TLS setup).
 */
public final class CryptoRandomProvider {

    /**
     * SecureRandom is thread-safe, so one instance serves every caller.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    private CryptoRandomProvider() {
    }

    public static SecureRandom get() {
        return RANDOM;
    }
}
