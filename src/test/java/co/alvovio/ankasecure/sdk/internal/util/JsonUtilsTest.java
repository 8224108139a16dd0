/*
 * Writes an ExportedKeySpec with JsonUtils.toJson and checks three things: ZonedDateTime fields
 * become ISO offset strings, an unset date is left out, and READER reads the same JSON back into
 * equal ExportedKeySpec and ImportKeySpec values.
 */
package co.alvovio.ankasecure.sdk.internal.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import co.alvovio.ankasecure.sdk.model.ExportedKeySpec;
import co.alvovio.ankasecure.sdk.model.ImportKeySpec;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

import org.junit.jupiter.api.Test;

class JsonUtilsTest {

    /** Reads dates back the way ExampleScenario15/16 read an exported key file. */
    private static final Gson READER = new GsonBuilder()
            .registerTypeAdapter(ZonedDateTime.class, (JsonDeserializer<ZonedDateTime>) (el, t, ctx) ->
                    ZonedDateTime.parse(el.getAsString(), DateTimeFormatter.ISO_OFFSET_DATE_TIME))
            .create();

    @Test
    void zonedDateTimesAreWrittenAsIsoOffsetStringsAndReadBack() {
        ZonedDateTime created = ZonedDateTime.of(2026, 12, 17, 10, 0, 0, 0, ZoneOffset.UTC);
        // A non-UTC offset: the expected text keeps +02:00 rather than converting to 06:30Z, and
        // the read-back must equal this value with its offset.
        ZonedDateTime expires = ZonedDateTime.of(2027, 1, 31, 8, 30, 0, 0, ZoneOffset.ofHours(2));
        ExportedKeySpec spec = new ExportedKeySpec();
        spec.setKid("k1");
        spec.setPublicKey("MIIB");
        spec.setCreatedAt(created);
        spec.setExpiresAt(expires);

        String json = JsonUtils.toJson(spec);

        JsonObject obj = JsonParser.parseString(json).getAsJsonObject();
        // UTC is written as Z, not +00:00.
        assertEquals("2026-12-17T10:00:00Z", obj.get("createdAt").getAsString());
        assertEquals("2027-01-31T08:30:00+02:00", obj.get("expiresAt").getAsString());
        // lastUsedAt was never set, and the test requires toJson to omit it rather than write
        // null.
        assertFalse(obj.has("lastUsedAt"));

        ExportedKeySpec exported = READER.fromJson(json, ExportedKeySpec.class);
        assertEquals(created, exported.getCreatedAt());
        assertEquals(expires, exported.getExpiresAt());
        // The same exported JSON is read as an ImportKeySpec, so both classes must use the field
        // names publicKey and expiresAt.
        ImportKeySpec toImport = READER.fromJson(json, ImportKeySpec.class);
        assertEquals("MIIB", toImport.getPublicKey());
        assertEquals(expires, toImport.getExpiresAt());
    }
}
