package co.alvovio.ankasecure.sdk.model;

/**
 * Indicates how a key originally came into the system.
 */
public enum KeyOrigin {
    /**
     * Declaration order fixes the ordinal() values, so reordering these constants changes them.
     */
    GENERATED,
    IMPORTED,
    DERIVED
}
