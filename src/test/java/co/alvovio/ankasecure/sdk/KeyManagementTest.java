/*
 * Exercises key lifecycle and sign-in operations of AnkaSecureSdk and AuthenticatedSdk: token
 * expiry, generation, filtered listing, patching, rotation, revocation, archiving, deletion,
 * export, import and the algorithm catalogue. signIn() builds one shared session before the tests
 * run; tests needing other credentials or properties build their own AnkaSecureSdk from
 * StandInSupport.properties(). Each test creates its own keys with time-stamped ids, so no test
 * relies on another's keys and the order of tests does not matter. Refusals are checked through
 * the HTTP status carried by AnkaSecureSdkException.
 */
package co.alvovio.ankasecure.sdk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import co.alvovio.ankasecure.sdk.exception.AnkaSecureSdkException;
import co.alvovio.ankasecure.sdk.model.AlgorithmFilter;
import co.alvovio.ankasecure.sdk.model.AlgorithmInfo;
import co.alvovio.ankasecure.sdk.model.ExportedKeySpec;
import co.alvovio.ankasecure.sdk.model.ImportKeySpec;
import co.alvovio.ankasecure.sdk.model.KeyMetadata;
import co.alvovio.ankasecure.sdk.model.KeyOrigin;
import co.alvovio.ankasecure.sdk.model.PatchKeySpec;
import co.alvovio.secure.client.model.KeyRequest;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPairGenerator;
import java.security.spec.ECGenParameterSpec;
import java.time.Duration;
import java.time.Instant;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Key-management jobs of AnkaSecureSdk / AuthenticatedSdk against the stand-in service. */
class KeyManagementTest {

    private static AuthenticatedSdk sdk;

    @BeforeAll
    static void signIn() {
        sdk = StandInSupport.sdk();
    }

    private static String kid(String prefix) {
        // System.nanoTime() makes each kid unique within and across runs, so generation never
        // meets an existing id.
        return "km_" + prefix + "_" + System.nanoTime();
    }

    private static KeyMetadata generate(String kid, String kty, String alg) {
        return sdk.generateKey(new KeyRequest().kid(kid).kty(kty).alg(alg));
    }

    private static Set<String> kids(List<KeyMetadata> keys) {
        // Ids only, so membership checks ignore the other metadata fields.
        return keys.stream().map(KeyMetadata::getKid).collect(Collectors.toSet());
    }

    @Test
    void applicationTokenIsValidJwtWithExpiry() {
        // StandInSupport.sdk() signs in with authenticateApplication, as the examples do.
        Instant exp = sdk.getTokenExpiration();

        assertNotNull(exp);
        // The expiry must lie in the future but within one day of now.
        assertTrue(exp.isAfter(Instant.now()));
        assertTrue(exp.isBefore(Instant.now().plus(Duration.ofDays(1))));
        assertFalse(sdk.isTokenExpired());
        // A real call shows the token is accepted, not merely well formed.
        assertNotNull(sdk.listKeys());
    }

    @Test
    void authenticateUserGivesWorkingSdk() {
        // A second session, signed in as a user instead of an application, must create and read
        // keys on its own.
        AuthenticatedSdk user = new AnkaSecureSdk(StandInSupport.properties())
                .authenticateUser("demo@example.com", "demo-password", "00000000-0000-0000-0000-000000000001");

        assertFalse(user.isTokenExpired());
        String kid = kid("user");
        user.generateKey(new KeyRequest().kid(kid).kty("ML-KEM").alg("ML-KEM-512"));
        assertEquals(kid, user.getKeyMetadata(kid).getKid());
    }

    @Test
    void debuggingKeepsPasswordAndTokenOutOfTheLog() {
        Properties debugging = StandInSupport.properties();
        // Turns on request logging, the case in which credentials could reach the log.
        debugging.setProperty("openapi.debugging", "true");
        List<String> logged = new ArrayList<>();
        Logger rootLog = Logger.getLogger("");
        // Collects every message reaching the root logger, which receives records from all loggers
        // that propagate to it.
        Handler capture = new Handler() {
            @Override public void publish(LogRecord r) { logged.add(r.getMessage()); }
            @Override public void flush() { }
            @Override public void close() { }
        };
        rootLog.addHandler(capture);
        try {
            new AnkaSecureSdk(debugging)
                    .authenticateUser("demo@example.com", "demo-password", "00000000-0000-0000-0000-000000000001")
                    .listKeys();
        } finally {
            // Removed in finally so the handler stops collecting for later tests even if sign-in
            // throws.
            rootLog.removeHandler(capture);
        }

        // Neither the password literal nor any bearer Authorization value may appear; the joined
        // log becomes the failure message.
        assertFalse(logged.stream().anyMatch(m -> m.contains("demo-password") || m.contains("Bearer ")), String.join("\n", logged));
    }

    @Test
    void anotherSdkInstanceLeavesThisOneAlone() throws Exception {
        // Each SDK instance has its own HTTP client: one set up for an unreachable port must not
        // redirect the calls of an instance that is already signed in.
        Properties unreachable = StandInSupport.properties();
        // Nothing answers on port 1; after merely constructing this instance, the shared session's
        // listKeys must still work.
        unreachable.setProperty("openapi.port", "1");
        new AnkaSecureSdk(unreachable);
        assertNotNull(sdk.listKeys());
    }

    @Test
    void wrongCredentialsAreRefusedWith401() {
        AnkaSecureSdk factory = new AnkaSecureSdk(StandInSupport.properties());

        AnkaSecureSdkException app = assertThrows(AnkaSecureSdkException.class,
                () -> factory.authenticateApplication(UUID.randomUUID().toString(), "wrong-secret"));
        assertEquals(401, app.getHttpStatus());

        AnkaSecureSdkException user = assertThrows(AnkaSecureSdkException.class,
                () -> factory.authenticateUser("demo@example.com", "wrong-password", "00000000-0000-0000-0000-000000000001"));
        assertEquals(401, user.getHttpStatus());
    }

    @Test
    void generateKeyAndReadMetadata() {
        String kid = kid("gen");
        KeyMetadata created = sdk.generateKey(new KeyRequest().kid(kid).kty("ML-DSA").alg("ML-DSA-65")
                .exportable(true).maxUsageLimit(50));

        assertEquals(kid, created.getKid());
        KeyMetadata meta = sdk.getKeyMetadata(kid);
        assertEquals("ML-DSA", meta.getKty());
        assertEquals("ML-DSA-65", meta.getAlg());
        assertEquals("ACTIVE", meta.getStatus());
        assertEquals(KeyOrigin.GENERATED, meta.getOrigin());
        assertEquals(Boolean.TRUE, meta.getExportable());
        // An ML-DSA key gets the sign and verify operations, and a new key starts at usage count
        // 0.
        assertEquals(List.of("sign", "verify"), meta.getKeyOps());
        assertEquals(50, meta.getMaxUsageLimit());
        assertEquals(0, meta.getUsageCount());
        assertNotNull(meta.getCreatedAt());
    }

    @Test
    void listKeysContainsGeneratedKeys() {
        String a = kid("listA");
        String b = kid("listB");
        generate(a, "ML-KEM", "ML-KEM-768");
        generate(b, "ML-DSA", "ML-DSA-44");

        assertTrue(kids(sdk.listKeys()).containsAll(List.of(a, b)));
    }

    @Test
    void listKeysFiltersActAsNamed() {
        String kem = kid("fKem");
        String dsa = kid("fDsa");
        String composite = kid("fComp");
        generate(kem, "ML-KEM", "ML-KEM-512");
        generate(dsa, "ML-DSA", "ML-DSA-44");
        generate(composite, "COMPOSITE_SIGNATURE", "Ed25519+ML-DSA-65");
        // Revoking dsa gives the REVOKED filter a known member.
        sdk.revokeKey(dsa);

        // Arguments are kty, composite flag, alg and status; null leaves a criterion unused. Each
        // check pairs membership of the expected key with allMatch, so keys from other runs cannot
        // make it pass wrongly.
        List<KeyMetadata> byKty = sdk.listKeys("ML-KEM", null, null, null);
        assertTrue(kids(byKty).contains(kem));
        assertTrue(byKty.stream().allMatch(k -> k.getKty().equals("ML-KEM")));

        List<KeyMetadata> byAlg = sdk.listKeys(null, null, "ML-DSA-44", null);
        assertTrue(kids(byAlg).contains(dsa));
        assertTrue(byAlg.stream().allMatch(k -> k.getAlg().equals("ML-DSA-44")));

        List<KeyMetadata> byStatus = sdk.listKeys(null, null, null, "REVOKED");
        assertTrue(kids(byStatus).contains(dsa));
        assertTrue(byStatus.stream().allMatch(k -> k.getStatus().equals("REVOKED")));

        List<KeyMetadata> compositeOnly = sdk.listKeys(null, true, null, null);
        assertTrue(kids(compositeOnly).contains(composite));
        assertTrue(compositeOnly.stream().allMatch(KeyMetadata::isComposite));

        // All four criteria apply together: only the active non-composite ML-KEM-512 key
        // qualifies, so the revoked ML-DSA and the composite key are left out.
        Set<String> all = kids(sdk.listKeys("ML-KEM", false, "ML-KEM-512", "ACTIVE"));
        assertTrue(all.contains(kem));
        assertFalse(all.contains(dsa) || all.contains(composite));

        // An unknown kty yields an empty list rather than an error.
        assertTrue(sdk.listKeys("NO-SUCH-KTY", null, null, null).isEmpty());
    }

    @Test
    void patchKeyIsSeenInMetadata() {
        String kid = kid("patch");
        generate(kid, "ML-DSA", "ML-DSA-44");
        // Truncated to seconds so the value survives the ISO string round trip; instants are
        // compared because the zone may come back different.
        ZonedDateTime expires = ZonedDateTime.now().plusDays(20).truncatedTo(ChronoUnit.SECONDS);

        sdk.patchKey(kid, new PatchKeySpec().setMaxUsageLimit(10).setSoftUsageLimit(4).setExpiresAt(expires));

        KeyMetadata meta = sdk.getKeyMetadata(kid);
        assertEquals(10, meta.getMaxUsageLimit());
        assertEquals(4, meta.getSoftUsageLimit());
        assertEquals(expires.toInstant(), meta.getExpiresAt().toInstant());

        // A merge patch carrying only maxUsageLimit, so the soft limit set earlier must stay 4.
        sdk.patchKey(kid, new PatchKeySpec().setMaxUsageLimit(8));

        KeyMetadata after = sdk.getKeyMetadata(kid);
        assertEquals(8, after.getMaxUsageLimit());
        assertEquals(4, after.getSoftUsageLimit());
    }

    @Test
    void rotateKeyLinksSuccessorAndNeedsAcknowledgementToLoseCapability() {
        String old = kid("rotOld");
        String next = kid("rotNew");
        generate(old, "ML-DSA", "ML-DSA-44");
        // The successor is an ML-KEM key replacing an ML-DSA one, so the rotation loses the
        // signing capability.
        KeyRequest successor = new KeyRequest().kid(next).kty("ML-KEM").alg("ML-KEM-768");

        AnkaSecureSdkException refused = assertThrows(AnkaSecureSdkException.class,
                () -> sdk.rotateKey(old, successor, false));
        assertEquals(409, refused.getHttpStatus());
        assertEquals("ACTIVE", sdk.getKeyMetadata(old).getStatus());

        KeyMetadata created = sdk.rotateKey(old, successor, true);

        assertEquals(next, created.getKid());
        // Rotation links both ways: previousKid on the new key, nextKid on the old one, which
        // becomes ROTATED.
        assertEquals(old, created.getPreviousKid());
        KeyMetadata oldMeta = sdk.getKeyMetadata(old);
        assertEquals(next, oldMeta.getNextKid());
        assertEquals("ROTATED", oldMeta.getStatus());
    }

    @Test
    void revokeArchiveAndDeleteChangeTheKey() {
        String revoked = kid("rev");
        String archived = kid("arc");
        String deleted = kid("del");
        generate(revoked, "ML-KEM", "ML-KEM-512");
        generate(archived, "ML-KEM", "ML-KEM-512");
        generate(deleted, "ML-KEM", "ML-KEM-512");

        sdk.revokeKey(revoked);
        sdk.archiveKey(archived);
        sdk.deleteKey(deleted);

        assertEquals("REVOKED", sdk.getKeyMetadata(revoked).getStatus());
        // A revoked key's public key can still be exported.
        assertNotNull(sdk.exportKey(revoked).getPublicKey());
        assertEquals("ARCHIVED", sdk.getKeyMetadata(archived).getStatus());
        // A deleted key answers 404 and no longer appears in listKeys.
        assertEquals(404, assertThrows(AnkaSecureSdkException.class, () -> sdk.getKeyMetadata(deleted)).getHttpStatus());
        assertFalse(kids(sdk.listKeys()).contains(deleted));
    }

    @Test
    void exportKeyInMemoryAndToFile(@TempDir Path dir) throws Exception {
        String kid = kid("exp");
        sdk.generateKey(new KeyRequest().kid(kid).kty("ML-DSA").alg("ML-DSA-44").exportable(true));

        ExportedKeySpec spec = sdk.exportKey(kid);
        assertEquals(kid, spec.getKid());
        assertEquals("ML-DSA-44", spec.getAlg());
        // The size threshold makes an empty or cut-short public key fail.
        assertTrue(Base64.getDecoder().decode(spec.getPublicKey()).length > 1000);

        Path file = dir.resolve("key.json");
        // The file form writes JSON holding the same kid and publicKey as the in-memory export.
        sdk.exportKey(kid, file);
        JsonObject json = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
        assertEquals(kid, json.get("kid").getAsString());
        assertEquals(spec.getPublicKey(), json.get("publicKey").getAsString());
    }

    @Test
    void importKeyOfLocalPublicKey() throws Exception {
        KeyPairGenerator gen = KeyPairGenerator.getInstance("EC");
        gen.initialize(new ECGenParameterSpec("secp521r1"));
        // getEncoded() gives the X.509 SubjectPublicKeyInfo form, sent as standard Base64.
        String publicKey = Base64.getEncoder().encodeToString(gen.generateKeyPair().getPublic().getEncoded());
        String kid = kid("imp");
        ImportKeySpec spec = new ImportKeySpec();
        spec.setKid(kid);
        spec.setKty("EC");
        spec.setAlg("P-521");
        spec.setPublicKey(publicKey);

        ExportedKeySpec imported = sdk.importKey(spec);

        assertEquals(kid, imported.getKid());
        // ExportedKeySpec gives the origin as a string and KeyMetadata as the KeyOrigin enum; both
        // must say IMPORTED.
        assertEquals("IMPORTED", imported.getOrigin());
        // Export must return the imported bytes unchanged.
        assertEquals(publicKey, sdk.exportKey(kid).getPublicKey());
        assertEquals(KeyOrigin.IMPORTED, sdk.getKeyMetadata(kid).getOrigin());
    }

    @Test
    void supportedAlgorithmsWithAndWithoutFilter() {
        assertEquals(15, sdk.getSupportedAlgorithms().size());

        // Filter criteria combine: hybrid and able to sign leaves exactly one algorithm.
        List<AlgorithmInfo> hybridSigners = sdk.getSupportedAlgorithms(AlgorithmFilter.builder()
                .withCategory(AlgorithmInfo.Category.HYBRID).withKeyOps("sign").build());
        assertEquals(List.of("Ed25519+ML-DSA-65"), hybridSigners.stream().map(AlgorithmInfo::getAlg).toList());

        List<AlgorithmInfo> bsiLevel5 = sdk.getSupportedAlgorithms(AlgorithmFilter.builder()
                .withStandards("BSI").withMinSecurityLevel(5).withStatus(AlgorithmInfo.Status.RECOMMENDED)
                .withKty("ML-KEM", "ML-DSA").build());
        // Compared as a set because the order of the response is not asserted.
        assertEquals(Set.of("ML-DSA-87", "ML-KEM-1024"),
                bsiLevel5.stream().map(AlgorithmInfo::getAlg).collect(Collectors.toSet()));
    }

    @Test
    void algorithmFilterMatchingNothingGivesEmptyList() {
        // Contradictory criteria give an empty list rather than an error.
        assertTrue(sdk.getSupportedAlgorithms(AlgorithmFilter.builder()
                .withCategory(AlgorithmInfo.Category.CLASSICAL).withAlg("ML-KEM-768").build()).isEmpty());
    }

    @Test
    void unknownKidGives404WithMessage() {
        String kid = kid("missing");

        AnkaSecureSdkException ex = assertThrows(AnkaSecureSdkException.class, () -> sdk.getKeyMetadata(kid));

        assertEquals(404, ex.getHttpStatus());
        // The message must name the missing kid; it also serves as the failure text.
        assertTrue(ex.getMessage().contains(kid), ex.getMessage());
    }
}
