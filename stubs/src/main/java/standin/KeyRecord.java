// Stand-in for the remote key-management/crypto service, written for local runs and tests:
// one key held in memory, with its metadata and key material.
package standin;

import java.security.PrivateKey;
import java.security.PublicKey;
import java.time.OffsetDateTime;
import java.util.List;
import javax.crypto.SecretKey;

final class KeyRecord {
    String kid, kty, alg, kdf;
    List<String> keyOps;
    boolean exportable, restricted;
    String status = "ACTIVE", origin = "GENERATED";
    int usageCount;
    Integer softUsageLimit, maxUsageLimit;
    OffsetDateTime createdAt, expiresAt, softLimitExpiration, lastUsedAt;
    String nextKid, previousKid;
    String type, verificationPolicy;               // import metadata, may be null
    PublicKey publicKey;
    PrivateKey privateKey;
    SecretKey secretKey;
    List<KeyRecord> components;                    // composite keys: [classical, pqc]
    String role, family;                           // set on components only
}
