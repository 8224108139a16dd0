package co.alvovio.ankasecure.sdk.internal.util;

import co.alvovio.ankasecure.openapi.client.SingleKeyMeta;
import co.alvovio.ankasecure.sdk.model.warning.CryptoWarning;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Helpers for turning stream-operation metadata into result warnings.
 */
public final class Util {

    private Util() {
    }

    /**
     * The warnings of one key's metadata. Null when the metadata is null or has no warnings,
     * matching the results' "null means no warnings" convention.
     */
    public static List<CryptoWarning> collectWarnings(SingleKeyMeta meta) {
        if (meta == null || meta.warnings() == null || meta.warnings().isEmpty()) {
            return null;
        }
        return meta.warnings();
    }

    /**
     * The old key's warnings followed by the new key's, in one read-only list. Null when neither
     * has any.
     */
    public static List<CryptoWarning> aggregateWarnings(SingleKeyMeta oldMeta, SingleKeyMeta newMeta) {
        final List<CryptoWarning> all = new ArrayList<>();
        final List<CryptoWarning> oldWarnings = collectWarnings(oldMeta);
        final List<CryptoWarning> newWarnings = collectWarnings(newMeta);
        if (oldWarnings != null) {
            all.addAll(oldWarnings);
        }
        if (newWarnings != null) {
            all.addAll(newWarnings);
        }
        return all.isEmpty() ? null : Collections.unmodifiableList(all);
    }
}
