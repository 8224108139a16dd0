package co.alvovio.ankasecure.sdk.model;

/**
 * Optional key-list filters.
 *
 * <p>All fields are nullable; {@code null} means "no filter on this dimension".</p>
 *
 * <ul>
 *   <li><b>origin</b>     — key origin.</li>
 *   <li><b>restricted</b> — filter on the key's restriction flag.</li>
 *   <li><b>kty</b>        — key type.</li>
 *   <li><b>status</b>     — key lifecycle status.</li>
 * </ul>
 */
public record KeyFilters(
        String origin,
        Boolean restricted,
        String kty,
        String status
) {

    /**
     * Records are immutable, so one shared all-null instance can be returned to every caller.
     */
    private static final KeyFilters NONE = new KeyFilters(null, null, null, null);

    /**
     * Returns an empty filter set with no field set.
     */
    public static KeyFilters none() {
        return NONE;
    }
}
