// Stand-in for the remote key-management/crypto service, written for local runs and tests:
// the in-memory key store and its usage policy (status, key operations, usage limits, expiry).
// The server handles one request at a time, so the store needs no locking.
package standin;

import java.time.Duration;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Keys {
    private static final int EXPIRY_WARNING_DAYS = 30;

    private final Map<String, KeyRecord> byKid = new LinkedHashMap<>();

    KeyRecord get(String kid) {
        KeyRecord k = kid == null ? null : byKid.get(kid);
        if (k == null) {
            throw new HttpError(404, "Key not found: " + kid);
        }
        return k;
    }

    /** Checks that key {@code kid} may perform {@code op} (encrypt|decrypt|sign|verify) now, and counts the use. */
    KeyRecord use(String kid, String op) {
        KeyRecord k = get(kid);
        OffsetDateTime now = OffsetDateTime.now(ZoneOffset.UTC).truncatedTo(ChronoUnit.SECONDS);
        if ("REVOKED".equals(k.status) || "ARCHIVED".equals(k.status)) {
            throw new HttpError(403, "Key " + kid + " is " + k.status + " and can no longer be used");
        }
        if ("ROTATED".equals(k.status) && (op.equals("encrypt") || op.equals("sign"))) {
            throw new HttpError(403, "Key " + kid + " was rotated to " + k.nextKid + "; it may only " + (op.equals("encrypt") ? "decrypt" : "verify"));
        }
        if (k.expiresAt != null && !now.isBefore(k.expiresAt)) {
            throw new HttpError(403, "Key " + kid + " expired at " + k.expiresAt);
        }
        if (!k.keyOps.contains(op)) {
            throw new HttpError(403, "Key " + kid + " does not permit '" + op + "' (keyOps " + k.keyOps + ")");
        }
        if (k.maxUsageLimit != null && k.usageCount >= k.maxUsageLimit) {
            throw new HttpError(403, "Key " + kid + " reached its usage limit of " + k.maxUsageLimit + " invocations");
        }
        k.usageCount++;
        k.lastUsedAt = now;
        return k;
    }

    List<String> warnings(KeyRecord k) {
        List<String> w = new ArrayList<>();
        int left = invocationsLeft(k);
        if (left >= 0) {
            w.add("Usage limit reached (" + left + " invocations remaining)");
        }
        long days = expiryDays(k);
        if (days >= 0) {
            w.add("Key is approaching expiration (" + days + " days remaining)");
        }
        return w;
    }

    /** Invocations left once the soft usage limit is reached (0 without a hard limit); -1 before that. */
    int invocationsLeft(KeyRecord k) {
        if (k.softUsageLimit == null || k.usageCount < k.softUsageLimit) {
            return -1;
        }
        return k.maxUsageLimit == null ? 0 : Math.max(0, k.maxUsageLimit - k.usageCount);
    }

    /** Days (rounded up) until expiresAt when it is near or softLimitExpiration has passed (0 without expiresAt); -1 otherwise. */
    long expiryDays(KeyRecord k) {
        OffsetDateTime now = OffsetDateTime.now(ZoneOffset.UTC);
        long days = k.expiresAt == null ? 0 : Math.max(0, (Duration.between(now, k.expiresAt).toHours() + 23) / 24);
        boolean near = k.expiresAt != null && days <= EXPIRY_WARNING_DAYS;
        boolean softPassed = k.softLimitExpiration != null && !now.isBefore(k.softLimitExpiration);
        return near || softPassed ? days : -1;
    }

    void put(KeyRecord k) {
        if (byKid.containsKey(k.kid)) {
            throw new HttpError(409, "Key already exists: " + k.kid);
        }
        byKid.put(k.kid, k);
    }

    void remove(String kid) {
        byKid.remove(get(kid).kid);
    }

    Collection<KeyRecord> all() {
        return byKid.values();
    }
}
