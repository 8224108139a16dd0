package co.alvovio.ankasecure.sdk.internal.util;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializer;

import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

/**
 * JSON output for SDK models and API DTOs.
 */
public final class JsonUtils {

    /**
     * Field names are written as declared (camelCase, or a DTO's @SerializedName), null fields are
     * left out, and dates are written as ISO strings: ZonedDateTime and OffsetDateTime with
     * ISO_OFFSET_DATE_TIME (e.g. 2026-12-17T10:00:00Z), LocalDate with ISO_LOCAL_DATE. Gson has no
     * built-in adapter for java.time types.
     */
    private static final Gson GSON = new GsonBuilder()
            .disableHtmlEscaping()
            .setPrettyPrinting()
            .registerTypeAdapter(ZonedDateTime.class, (JsonSerializer<ZonedDateTime>) (src, t, ctx) ->
                    new JsonPrimitive(src.format(DateTimeFormatter.ISO_OFFSET_DATE_TIME)))
            .registerTypeAdapter(OffsetDateTime.class, (JsonSerializer<OffsetDateTime>) (src, t, ctx) ->
                    new JsonPrimitive(src.format(DateTimeFormatter.ISO_OFFSET_DATE_TIME)))
            .registerTypeAdapter(LocalDate.class, (JsonSerializer<LocalDate>) (src, t, ctx) ->
                    new JsonPrimitive(src.format(DateTimeFormatter.ISO_LOCAL_DATE)))
            .create();

    private JsonUtils() {
    }

    public static String toJson(Object o) {
        return GSON.toJson(o);
    }
}
