// Stand-in for the remote key-management/crypto service, written for local runs and tests:
// the PQC handshake (an AES session key sent under the client's ML-KEM key) and the AES-GCM
// encryption of request and response bodies with that session key.
package standin;

import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.X509EncodedKeySpec;
import java.time.Duration;
import java.time.Instant;
import java.util.Base64;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.bouncycastle.jcajce.spec.KTSParameterSpec;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

final class PqcTransport {
    /** The client reuses a session for 600 s from its creation (pqc.session.ttl.seconds); keep it longer. */
    private static final Duration SESSION_LIFETIME = Duration.ofHours(1);
    private static final int IV_LENGTH = 12;
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final BouncyCastleProvider BC = new BouncyCastleProvider();

    private record Session(SecretKey key, Instant createdAt) {
    }

    private static final Map<String, Session> SESSIONS = new ConcurrentHashMap<>();

    private PqcTransport() {
    }

    /**
     * Makes a session key K2 and returns it as {@code u16BE len ‖ wrapped K1 ‖ u8 12 ‖ IV ‖ AES-GCM(K1, IV)(K2)},
     * where K1 is a fresh AES-256 key wrapped to the client's ML-KEM public key (KTS, AES-KWP, no KDF).
     */
    static JsonObject handshake(JsonObject request) {
        String algorithm = string(request, "algorithm");
        String publicKeyB64 = string(request, "clientPublicKeyBase64");
        if (publicKeyB64 == null || algorithm == null || !algorithm.toUpperCase(Locale.ROOT).startsWith("ML-KEM")) {
            throw new HttpError(400, "clientPublicKeyBase64 and an ML-KEM algorithm are required");
        }
        PublicKey clientKey;
        try {
            clientKey = KeyFactory.getInstance("ML-KEM", BC)
                    .generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(publicKeyB64)));
        } catch (IllegalArgumentException | GeneralSecurityException e) {
            throw new HttpError(400, "clientPublicKeyBase64 is not an ML-KEM public key: " + e.getMessage());
        }
        if (!clientKey.getAlgorithm().equalsIgnoreCase(algorithm)) {
            throw new HttpError(400, "The client key is " + clientKey.getAlgorithm() + ", not " + algorithm);
        }
        try {
            KeyGenerator aes = KeyGenerator.getInstance("AES");
            aes.init(256);
            SecretKey k1 = aes.generateKey();
            SecretKey k2 = aes.generateKey();

            Cipher kem = Cipher.getInstance("ML-KEM", BC);
            kem.init(Cipher.WRAP_MODE, clientKey, new KTSParameterSpec.Builder("AES-KWP", 256).withNoKdf().build(), RANDOM);
            byte[] wrapped = kem.wrap(k1);
            byte[] sealed = seal(k1, k2.getEncoded());

            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(wrapped.length >> 8);
            out.write(wrapped.length);
            out.writeBytes(wrapped);
            out.write(IV_LENGTH);
            out.writeBytes(sealed);

            String sessionId = UUID.randomUUID().toString();
            Instant now = Instant.now();
            SESSIONS.values().removeIf(s -> s.createdAt().plus(SESSION_LIFETIME).isBefore(now));
            SESSIONS.put(sessionId, new Session(k2, now));

            JsonObject response = new JsonObject();
            response.addProperty("sessionId", sessionId);
            response.addProperty("ciphertextBase64", Base64.getEncoder().encodeToString(out.toByteArray()));
            return response;
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Opens a request body {@code IV(12) ‖ ct ‖ tag(16)}; an empty body stays empty. */
    static byte[] decryptRequest(String sessionId, byte[] body) {
        SecretKey key = session(sessionId);
        if (body.length == 0) {
            return body;
        }
        if (body.length < IV_LENGTH + 16) {
            throw new HttpError(400, "PQC transport body is too short");
        }
        try {
            Cipher gcm = Cipher.getInstance("AES/GCM/NoPadding");
            gcm.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, body, 0, IV_LENGTH));
            return gcm.doFinal(body, IV_LENGTH, body.length - IV_LENGTH);
        } catch (GeneralSecurityException e) {
            throw new HttpError(400, "PQC transport body does not decrypt under session " + sessionId);
        }
    }

    /** Seals a response body as {@code IV(12) ‖ ct ‖ tag(16)}; an empty body stays empty. */
    static byte[] encryptResponse(String sessionId, byte[] body) {
        SecretKey key = session(sessionId);
        if (body.length == 0) {
            return body;
        }
        try {
            return seal(key, body);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static SecretKey session(String sessionId) {
        Session s = sessionId == null ? null : SESSIONS.get(sessionId);
        if (s == null || s.createdAt().plus(SESSION_LIFETIME).isBefore(Instant.now())) {
            throw new HttpError(401, "Unknown or expired PQC session: " + sessionId);
        }
        return s.key();
    }

    private static byte[] seal(SecretKey key, byte[] plain) throws GeneralSecurityException {
        byte[] iv = new byte[IV_LENGTH];
        RANDOM.nextBytes(iv);
        Cipher gcm = Cipher.getInstance("AES/GCM/NoPadding");
        gcm.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(128, iv));
        byte[] ct = gcm.doFinal(plain);
        return ByteBuffer.allocate(IV_LENGTH + ct.length).put(iv).put(ct).array();
    }

    private static String string(JsonObject o, String name) {
        return o.has(name) && o.get(name).isJsonPrimitive() ? o.get(name).getAsString() : null;
    }
}
