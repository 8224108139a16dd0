/*
 * Turns a Crypto-Policy-Info header value into a CryptoPolicyInfo. The value is first
 * Base64url-decoded into JSON bytes, then read by one shared, preconfigured Jackson mapper.
 */
package co.alvovio.ankasecure.sdk.meta;

import co.alvovio.ankasecure.sdk.model.CryptoPolicyInfo;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;

import java.io.IOException;
import java.util.Base64;

public final class CryptoPolicyInfoDecoder {

    /**
     * Configured once and reused for every call. Snake-case naming maps JSON names such as
     * current_key_used to Java names such as currentKeyUsed, and null properties are skipped when
     * writing.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .setPropertyNamingStrategy(PropertyNamingStrategies.SNAKE_CASE)
            .setDefaultPropertyInclusion(JsonInclude.Include.NON_NULL);

    private CryptoPolicyInfoDecoder() {
        // Utility class
    }

    public static CryptoPolicyInfo decode(final String headerValue)
            throws IOException, IllegalArgumentException {

        // A null, empty or whitespace-only value is rejected before any decoding is attempted.
        if (headerValue == null || headerValue.isBlank()) {
            throw new IllegalArgumentException("Crypto-Policy-Info header is empty");
        }

        // The URL-safe alphabet uses '-' and '_', and padding is optional. Any other character
        // makes decode throw IllegalArgumentException, which this method passes on.
        final byte[] json = Base64.getUrlDecoder().decode(headerValue);
        // This mapper leaves Jackson's unknown-property check on, so a JSON field with no matching
        // property fails here with an IOException.
        return MAPPER.readValue(json, CryptoPolicyInfo.class);
    }
}
