package co.alvovio.ankasecure.core.registry;

import co.alvovio.ankasecure.sdk.exception.InvalidInputException;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

/**
 * This core registry knows <em>only ML‑KEM</em>:
 *
 * <ul>
 *   <li>{@code ML-KEM-768} → JCA {@code ML-KEM-768}, provider {@code BCPQC}</li>
 * </ul>
 */
public final class AsymmetricAlgorithmRegistry {
    /**
     * The message bundle is loaded once, at class load. A missing bundle therefore fails class
     * initialisation.
     */
    private static final ResourceBundle MESSAGES = ResourceBundle.getBundle("messages-sdk");

    /**
     * Immutable description of a supported asymmetric algorithm.
     *
     * @param originalName     canonical user label, as passed in
     * @param keyGenAlgorithm  JCA key‑generation name
     * @param provider         provider that supplies {@code keyGenAlgorithm}
     */
    public record AsymmetricAlgorithmSpec(String originalName, String keyGenAlgorithm, String provider) {
    }

    // -------------------------------------------------------------------------
    // Core built‑ins
    // -------------------------------------------------------------------------
    public static AsymmetricAlgorithmSpec findSpec(String name) {
        // Locale.ROOT keeps the upper-casing independent of the default locale. A null name throws
        // NullPointerException here.
        String up = name.toUpperCase(Locale.ROOT);
        // Any ML-KEM prefix matches: "ml-kem-1024" gives JCA name "ML-KEM-1024", while
        // originalName keeps the caller's spelling.
        if (up.startsWith("ML-KEM")) {
            return new AsymmetricAlgorithmSpec(name, up, "BCPQC");
        }

        throw new InvalidInputException(MessageFormat.format(MESSAGES.getString("algorithmNotSupported"), name));
    }

    private AsymmetricAlgorithmRegistry() {
    }
}
