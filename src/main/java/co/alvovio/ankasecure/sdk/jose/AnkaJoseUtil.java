package co.alvovio.ankasecure.sdk.jose;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Static utility methods that convert between the two RFC-defined JOSE serialisations:
 *
 * <ul>
 *   <li><b>Compact serialisation</b> (RFC 7515 §7.1, RFC 7516 §7.1) — a single
 *       dot-separated string with exactly 3 segments for JWS or 5 segments for JWE.</li>
 *   <li><b>General JSON serialisation</b> (RFC 7515 §7.2, RFC 7516 §7.2) — a JSON
 *       object with sibling arrays ({@code signatures} / {@code recipients}) that
 *       supports multiple signatures or recipients per envelope.</li>
 * </ul>
 *
 * <p>All four methods are <b>stateless</b> and throw
 * {@link IllegalArgumentException} on malformed input rather than returning
 * sentinel values. Signatures are copied byte-for-byte between forms; no
 * cryptographic operation is performed.</p>
 *
 * <p><b>Thread-safety:</b> all methods are safe to call concurrently — they
 * operate on per-call locals plus a single shared {@link ObjectMapper}, which
 * is itself thread-safe after construction.</p>
 */
public final class AnkaJoseUtil {

    /** Single shared mapper — thread-safe once constructed. */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    /** Generic type token reused by the JSON parse paths. */
    private static final TypeReference<Map<String, Object>> MAP_TYPE =
            new TypeReference<>() { };

    private AnkaJoseUtil() {
        // Throwing here also blocks instantiation through reflection, not just through the private
        // modifier.
        throw new AssertionError("Stateless static-utility class");
    }

    // =====================================================================
    // JWE — Compact <-> General JSON
    // =====================================================================

    /**
     * Convert a Compact JWE (RFC 7516 §7.1) to its General JSON form
     * (RFC 7516 §7.2) with a single recipient.
     *
     * <p>The 5-segment Compact form is split as
     * <pre>protected.encrypted_key.iv.ciphertext.tag</pre>
     * into the General JSON shape
     * <pre>{ "protected": ..., "recipients": [{"header":{...},"encrypted_key": ...}],
     *         "iv": ..., "ciphertext": ..., "tag": ... }</pre>
     *
     * <p>The recipient {@code header} carries the {@code alg} and {@code kid}
     * values of the protected header, when present.</p>
     *
     * @param compactJwe a Compact-form JWE string
     * @return the equivalent General JSON JWE string (single recipient)
     * @throws IllegalArgumentException if {@code compactJwe} has anything other
     *                                  than 5 dot-separated segments
     */
    public static String compactJweToGeneral(final String compactJwe) {
        if (compactJwe == null || compactJwe.isEmpty()) {
            throw new IllegalArgumentException("Compact JWE is empty");
        }
        // The -1 limit keeps trailing empty segments, so "a.b.c.d." splits into 5 parts with an
        // empty tag instead of being cut to 4 and rejected. An empty encrypted_key, as in
        // "a..c.d.e", is also kept and passed through unchanged.
        final String[] parts = compactJwe.split("\\.", -1);
        if (parts.length != 5) {
            throw new IllegalArgumentException(
                    "Compact JWE MUST have exactly 5 segments; got " + parts.length);
        }

        // A protected header that is not valid base64url JSON yields an empty map rather than an
        // error, so conversion still succeeds with an empty recipient header.
        final Map<String, Object> protectedHeader = decodeProtectedHeader(parts[0]);

        final Map<String, Object> recipient = new LinkedHashMap<>();
        // Only alg and kid are copied. Every other protected-header member stays only inside the
        // protected segment, and a key present with a null value is copied as null.
        recipient.put("header", buildRecipientHeader(protectedHeader));
        recipient.put("encrypted_key", parts[1]);

        final Map<String, Object> general = new LinkedHashMap<>();
        general.put("protected", parts[0]);
        // List.of gives a single-element, unmodifiable list. The output is built fresh per call
        // and never mutated afterwards.
        general.put("recipients", List.of(recipient));
        general.put("iv", parts[2]);
        general.put("ciphertext", parts[3]);
        general.put("tag", parts[4]);

        // LinkedHashMap keeps insertion order, so the JSON members appear as protected,
        // recipients, iv, ciphertext, tag.
        return writeJson(general);
    }

    /**
     * Convert a General JSON JWE (RFC 7516 §7.2) to its Compact form
     * (RFC 7516 §7.1) by collapsing the recipient array.
     *
     * <p>Compact JWE is single-recipient by definition; multi-recipient
     * General JSON cannot be losslessly represented and is rejected here.</p>
     *
     * @param generalJsonJwe a General JSON-form JWE string
     * @return the equivalent Compact-form JWE string
     * @throws IllegalArgumentException if {@code recipients.length != 1}
     */
    public static String generalJweToCompact(final String generalJsonJwe) {
        if (generalJsonJwe == null || generalJsonJwe.isEmpty()) {
            throw new IllegalArgumentException("General JSON JWE is empty");
        }
        // The top level must be a JSON object. An array or scalar fails in readJson with
        // IllegalArgumentException.
        final Map<String, Object> jwe = readJson(generalJsonJwe);

        final Object recipients = jwe.get("recipients");
        if (!(recipients instanceof List<?> recipientList)) {
            throw new IllegalArgumentException(
                    "General JSON JWE missing or malformed 'recipients' array");
        }
        // Both an empty array and more than one recipient are rejected, since Compact form has
        // exactly one encrypted_key slot.
        if (recipientList.size() != 1) {
            throw new IllegalArgumentException(
                    "Compact JWE requires exactly one recipient; got "
                            + recipientList.size()
                            + " — multi-recipient General JSON cannot be represented in "
                            + "Compact form per RFC 7516 §7.1");
        }
        final Object first = recipientList.get(0);
        if (!(first instanceof Map<?, ?> recipientMap)) {
            throw new IllegalArgumentException(
                    "Recipient[0] is not a JSON object");
        }
        // A null or non-string encrypted_key is rejected. An empty string passes and produces an
        // empty second segment.
        final Object encryptedKey = recipientMap.get("encrypted_key");
        if (!(encryptedKey instanceof String encryptedKeyStr)) {
            throw new IllegalArgumentException(
                    "Recipient[0].encrypted_key missing or not a string");
        }

        // Only these five values are emitted. The recipient's own header and any other top-level
        // members are dropped. The recipients checks run before requireString, so a missing
        // recipients array is reported before a missing iv or tag.
        return joinDot(
                requireString(jwe, "protected"),
                encryptedKeyStr,
                requireString(jwe, "iv"),
                requireString(jwe, "ciphertext"),
                requireString(jwe, "tag"));
    }

    // =====================================================================
    // JWS — Compact <-> General JSON
    // =====================================================================

    /**
     * Convert a Compact JWS (RFC 7515 §7.1) to its General JSON form
     * (RFC 7515 §7.2) with a single signature.
     *
     * @param compactJws a Compact-form JWS string
     * @return the equivalent General JSON JWS string (single signature)
     */
    public static String compactJwsToGeneral(final String compactJws) {
        if (compactJws == null || compactJws.isEmpty()) {
            throw new IllegalArgumentException("Compact JWS is empty");
        }
        // The -1 limit keeps empty segments, so "a..c" is accepted as 3 parts with an empty
        // payload.
        final String[] parts = compactJws.split("\\.", -1);
        if (parts.length != 3) {
            throw new IllegalArgumentException(
                    "Compact JWS MUST have exactly 3 segments; got " + parts.length);
        }

        // The signature entry carries only protected and signature. The entry has no unprotected
        // header, because Compact form has none.
        final Map<String, Object> sig = new LinkedHashMap<>();
        sig.put("protected", parts[0]);
        sig.put("signature", parts[2]);

        final Map<String, Object> general = new LinkedHashMap<>();
        general.put("payload", parts[1]);
        general.put("signatures", List.of(sig));

        return writeJson(general);
    }

    /**
     * Convert a General JSON JWS (RFC 7515 §7.2) to its Compact form
     * (RFC 7515 §7.1) by collapsing the signatures array.
     *
     * @param generalJsonJws a General JSON-form JWS string
     * @return the equivalent Compact-form JWS string
     * @throws IllegalArgumentException if {@code signatures.length != 1} or
     *                                  {@code payload} is missing
     */
    public static String generalJwsToCompact(final String generalJsonJws) {
        if (generalJsonJws == null || generalJsonJws.isEmpty()) {
            throw new IllegalArgumentException("General JSON JWS is empty");
        }
        final Map<String, Object> jws = readJson(generalJsonJws);

        final Object sigs = jws.get("signatures");
        // A missing signatures member gives null, which fails the instanceof check the same way a
        // non-array does.
        if (!(sigs instanceof List<?> sigList)) {
            throw new IllegalArgumentException(
                    "General JSON JWS missing or malformed 'signatures' array");
        }
        if (sigList.size() != 1) {
            throw new IllegalArgumentException(
                    "Compact JWS requires exactly one signature; got "
                            + sigList.size()
                            + " — multi-signature General JSON cannot be represented in "
                            + "Compact form per RFC 7515 §7.1");
        }
        final Object first = sigList.get(0);
        if (!(first instanceof Map<?, ?> sigMap)) {
            throw new IllegalArgumentException(
                    "signatures[0] is not a JSON object");
        }
        final Object prot = sigMap.get("protected");
        final Object sig = sigMap.get("signature");
        // Both members must be strings. Either one missing or of another type gives the same
        // error.
        if (!(prot instanceof String protStr) || !(sig instanceof String sigStr)) {
            throw new IllegalArgumentException(
                    "signatures[0] missing 'protected' or 'signature'");
        }
        // The payload is read only after the signature entry passes, so an input missing both
        // reports the signature error first.
        final Object payload = jws.get("payload");
        if (!(payload instanceof String payloadStr)) {
            throw new IllegalArgumentException(
                    "General JSON JWS missing 'payload'");
        }

        // The segments are joined as given, without re-encoding. Any unprotected header in the
        // signature entry is dropped.
        return joinDot(protStr, payloadStr, sigStr);
    }

    // =====================================================================
    // Internal helpers
    // =====================================================================

    /** Decode the protected header b64u JSON. Returns empty map on any error. */
    private static Map<String, Object> decodeProtectedHeader(final String b64url) {
        try {
            // The URL decoder sees the unpadded form, so "abcd==" and "abcd" decode the same.
            final byte[] raw = Base64.getUrlDecoder().decode(stripPadding(b64url));
            // Decoding is strictly UTF-8. The header must be a JSON object to match MAP_TYPE, and
            // anything else falls into the catch.
            return MAPPER.readValue(new String(raw, StandardCharsets.UTF_8), MAP_TYPE);
        } catch (Exception ignored) {
            return new LinkedHashMap<>();
        }
    }

    /** Build a recipient {@code header} object carrying only {@code alg} and {@code kid}. */
    private static Map<String, Object> buildRecipientHeader(
            final Map<String, Object> sourceHeader) {
        final Map<String, Object> header = new LinkedHashMap<>();
        if (sourceHeader.containsKey("alg")) {
            header.put("alg", sourceHeader.get("alg"));
        }
        if (sourceHeader.containsKey("kid")) {
            header.put("kid", sourceHeader.get("kid"));
        }
        return header;
    }

    /** Strip RFC 4648 base64url padding `=` characters. */
    private static String stripPadding(final String s) {
        int end = s.length();
        // The end > 0 guard stops at index 0, so a string made only of '=' becomes empty instead
        // of throwing.
        while (end > 0 && s.charAt(end - 1) == '=') {
            end--;
        }
        return s.substring(0, end);
    }

    /** Pull a required string field out of a parsed-JSON-object map. */
    private static String requireString(final Map<String, Object> map, final String key) {
        final Object v = map.get(key);
        // A present key with a null or non-string value is rejected the same as a missing key.
        if (v instanceof String s) {
            return s;
        }
        throw new IllegalArgumentException(
                "General JSON JOSE missing '" + key + "' field");
    }

    /** Join segments with {@code .}. */
    private static String joinDot(final String... segments) {
        return String.join(".", segments);
    }

    /** Write JSON or raise {@link IllegalStateException} (Jackson write failures are unreachable for plain maps). */
    private static String writeJson(final Object value) {
        try {
            return MAPPER.writeValueAsString(value);
        } catch (Exception e) {
            throw new IllegalStateException("Jackson serialization failure", e);
        }
    }

    /** Parse JSON or raise {@link IllegalArgumentException} (input is not valid JSON). */
    private static Map<String, Object> readJson(final String json) {
        try {
            // The JSON literal null parses to null, which is refused like any other non-object.
            return Objects.requireNonNull(MAPPER.readValue(json, MAP_TYPE), "top level is null");
        } catch (Exception e) {
            // Only the parser message is kept, not the cause, so callers see one
            // IllegalArgumentException type for every malformed input.
            throw new IllegalArgumentException(
                    "Input is not valid JSON: " + e.getMessage());
        }
    }
}
