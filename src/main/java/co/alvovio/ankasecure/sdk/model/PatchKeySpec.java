package co.alvovio.ankasecure.sdk.model;

import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Changes to a key's usage limits and lifetime, sent as a JSON merge patch.
 *
 * <p>Only the fields whose setter was called appear in the patch map.</p>
 *
 * <pre>
 * sdk.patchKey(kid, new PatchKeySpec()
 *         .setMaxUsageLimit(1000)
 *         .setSoftUsageLimit(900)
 *         .setExpiresAt(ZonedDateTime.now().plusDays(90)));
 * </pre>
 */
public final class PatchKeySpec {

    private final Map<String, Object> patch = new LinkedHashMap<>();

    public PatchKeySpec() {
    }

    /** Hard limit: the key is refused once its usage count reaches this value. */
    public PatchKeySpec setMaxUsageLimit(Integer maxUsageLimit) {
        patch.put("maxUsageLimit", maxUsageLimit);
        return this;
    }

    /** Soft limit: operations still succeed, but carry a usage warning from this count on. */
    public PatchKeySpec setSoftUsageLimit(Integer softUsageLimit) {
        patch.put("softUsageLimit", softUsageLimit);
        return this;
    }

    /** Hard expiry of the key. */
    public PatchKeySpec setExpiresAt(ZonedDateTime expiresAt) {
        patch.put("expiresAt", format(expiresAt));
        return this;
    }

    /** Date from which operations carry an expiration warning. */
    public PatchKeySpec setSoftLimitExpiration(ZonedDateTime softLimitExpiration) {
        patch.put("softLimitExpiration", format(softLimitExpiration));
        return this;
    }

    /**
     * Returns the merge-patch document: one entry per field set, dates as ISO_OFFSET_DATE_TIME
     * strings. The map is a copy, so later setter calls do not change it.
     */
    public Map<String, Object> toMergePatch() {
        return new LinkedHashMap<>(patch);
    }

    private static String format(ZonedDateTime value) {
        return value == null ? null : value.format(DateTimeFormatter.ISO_OFFSET_DATE_TIME);
    }
}
