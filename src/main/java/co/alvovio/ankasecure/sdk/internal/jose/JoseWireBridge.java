/*
 * Converts JWE and JWS tokens between compact strings and the generated General JSON model
 * classes. AnkaJoseUtil does the compact/general string conversion, and the client's shared Gson
 * maps that JSON to and from the typed classes. Gson syntax errors are rethrown as
 * AnkaSecureSdkException with code UNKNOWN. An IllegalArgumentException while converting to
 * compact is rethrown with MULTIRECIPIENT_NOT_COMPACT_REPRESENTABLE. typedToPersistedJws and
 * stringToTypedJws form a pair: the first writes compact when it can and JWS JSON otherwise, and
 * the second reads either form back.
 */
package co.alvovio.ankasecure.sdk.internal.jose;

import co.alvovio.ankasecure.sdk.exception.AnkaSecureSdkException;
import co.alvovio.ankasecure.sdk.exception.SdkErrorCode;
import co.alvovio.ankasecure.sdk.jose.AnkaJoseUtil;
import co.alvovio.secure.client.invoker.JSON;
import co.alvovio.secure.client.model.GeneralJsonJwe;
import co.alvovio.secure.client.model.GeneralJsonJws;
import co.alvovio.secure.client.model.JwsSignature;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.util.Collections;

public final class JoseWireBridge {
    private JoseWireBridge() {}

    /**
     * Uses the same Gson instance as the generated client, so field names match those model
     * classes.
     */
    private static Gson gson() {
        return JSON.getGson();
    }

    /**
     * Only Gson's JsonSyntaxException is wrapped here; anything AnkaJoseUtil throws for malformed
     * compact input propagates unchanged, because that call sits outside the try.
     */
    public static GeneralJsonJwe compactToTypedJwe(final String compactJwe) {
        final String generalJson = AnkaJoseUtil.compactJweToGeneral(compactJwe);
        try {
            return gson().fromJson(generalJson, GeneralJsonJwe.class);
        } catch (final JsonSyntaxException e) {
            throw new AnkaSecureSdkException(
                    "Failed to bridge Compact JWE to typed General JSON POJO", 0, null, e,
                    Collections.emptyMap(), SdkErrorCode.UNKNOWN, null);
        }
    }

    /**
     * Serialization and conversion share one try, so an IllegalArgumentException from either is
     * reported as a multi-recipient token that compact form cannot express.
     */
    public static String typedToCompactJwe(final GeneralJsonJwe typed) {
        try {
            final String generalJson = gson().toJson(typed);
            return AnkaJoseUtil.generalJweToCompact(generalJson);
        } catch (final IllegalArgumentException e) {
            throw new AnkaSecureSdkException(
                    "Multi-recipient General JSON JWE is not representable as Compact (COMPOSITE hybrid key); use General JSON API",
                    0, null, e, Collections.emptyMap(),
                    SdkErrorCode.MULTIRECIPIENT_NOT_COMPACT_REPRESENTABLE, null);
        }
    }

    /**
     * Mirrors compactToTypedJwe: errors from the compact-to-general conversion propagate
     * unwrapped, and only Gson parse failures are wrapped.
     */
    public static GeneralJsonJws compactToTypedJws(final String compactJws) {
        final String generalJson = AnkaJoseUtil.compactJwsToGeneral(compactJws);
        try {
            return gson().fromJson(generalJson, GeneralJsonJws.class);
        } catch (final JsonSyntaxException e) {
            throw new AnkaSecureSdkException(
                    "Failed to bridge Compact JWS to typed General JSON POJO", 0, null, e,
                    Collections.emptyMap(), SdkErrorCode.UNKNOWN, null);
        }
    }

    public static String typedToCompactJws(final GeneralJsonJws typed) {
        try {
            final String generalJson = gson().toJson(typed);
            return AnkaJoseUtil.generalJwsToCompact(generalJson);
        } catch (final IllegalArgumentException e) {
            throw new AnkaSecureSdkException(
                    "Multi-signature General JSON JWS is not representable as Compact (COMPOSITE hybrid key); use General JSON API",
                    0, null, e, Collections.emptyMap(),
                    SdkErrorCode.MULTIRECIPIENT_NOT_COMPACT_REPRESENTABLE, null);
        }
    }


    /**
     * Persistence-safe serialization: Compact JWS when the signature set is
     * single-signature and header-free (Compact-representable), JWS-JSON otherwise.
     *
     * @param typed a typed JWS POJO
     * @return Compact JWS when single-signature and no unprotected headers; else JWS-JSON
     */
    public static String typedToPersistedJws(final GeneralJsonJws typed) {
        // Checking first keeps multi-signature or header-bearing tokens away from
        // typedToCompactJws, which would otherwise throw.
        if (isCompactRepresentable(typed)) {
            return typedToCompactJws(typed);
        }
        // The JSON output starts with '{', which is the marker stringToTypedJws uses to take the
        // direct-parse path.
        return gson().toJson(typed);
    }

    /**
     * Companion to {@link #typedToPersistedJws(GeneralJsonJws)}: parse a persisted JWS
     * string (Compact or JWS-JSON) into a typed
     * {@link GeneralJsonJws}. JWS-JSON input (leading '{') is parsed directly; Compact
     * input goes through the bridge.
     */
    public static GeneralJsonJws stringToTypedJws(final String jws) {
        // Null becomes an empty string so the prefix check cannot fail. The compact fallback below
        // still receives the original untrimmed and possibly null value.
        final String trimmed = jws == null ? "" : jws.trim();
        if (trimmed.startsWith("{")) {
            try {
                return gson().fromJson(trimmed, GeneralJsonJws.class);
            } catch (final JsonSyntaxException e) {
                throw new AnkaSecureSdkException(
                        "Failed to bridge JWS-JSON to typed General JSON POJO", 0, null, e,
                        Collections.emptyMap(), SdkErrorCode.UNKNOWN, null);
            }
        }
        return compactToTypedJws(jws);
    }

    /**
     * For example, one signature whose header is null or an empty map is representable. Two
     * signatures, or any non-empty header at either level, are not.
     */
    private static boolean isCompactRepresentable(final GeneralJsonJws typed) {
        // Compact JWS is representable iff exactly one signature and no
        // unprotected headers (top-level or per-signature).
        if (typed == null || typed.getSignatures() == null || typed.getSignatures().size() != 1) {
            return false;
        }
        if (typed.getHeader() != null && !typed.getHeader().isEmpty()) {
            return false;
        }
        final JwsSignature sig = typed.getSignatures().get(0);
        return sig != null && (sig.getHeader() == null || sig.getHeader().isEmpty());
    }
}
