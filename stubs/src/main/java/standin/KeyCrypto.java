// Part of a stand-in for the remote service, written for local runs and tests only.
// All real crypto of the stand-in (BouncyCastle): key generation, compact JWE/JWS, detached JWS and JWET files.
package standin;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.Signature;
import java.security.interfaces.ECKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.crypto.EncapsulatedSecretExtractor;
import org.bouncycastle.crypto.EncapsulatedSecretGenerator;
import org.bouncycastle.crypto.SecretWithEncapsulation;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.engines.RFC3394WrapEngine;
import org.bouncycastle.crypto.generators.HKDFBytesGenerator;
import org.bouncycastle.crypto.macs.KMAC;
import org.bouncycastle.crypto.params.HKDFParameters;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.pqc.crypto.hqc.HQCKEMExtractor;
import org.bouncycastle.pqc.crypto.hqc.HQCKEMGenerator;
import org.bouncycastle.pqc.crypto.hqc.HQCPrivateKeyParameters;
import org.bouncycastle.pqc.crypto.mlkem.MLKEMExtractor;
import org.bouncycastle.pqc.crypto.mlkem.MLKEMGenerator;
import org.bouncycastle.pqc.crypto.mlkem.MLKEMPrivateKeyParameters;
import org.bouncycastle.pqc.crypto.util.PrivateKeyFactory;
import org.bouncycastle.pqc.crypto.util.PublicKeyFactory;
import org.bouncycastle.pqc.jcajce.provider.BouncyCastlePQCProvider;
import org.bouncycastle.pqc.jcajce.spec.HQCParameterSpec;
import org.bouncycastle.util.BigIntegers;

final class KeyCrypto {

    static {
        if (Security.getProvider("BC") == null) {
            Security.addProvider(new BouncyCastleProvider());
        }
        if (Security.getProvider("BCPQC") == null) {
            Security.addProvider(new BouncyCastlePQCProvider());
        }
    }

    record Jwet(String boundary, byte[] body) {}

    /** One sealed JWE: protected header (b64u), encrypted key, iv, ciphertext‖tag. */
    private record Sealed(String header, byte[] encryptedKey, byte[] iv, byte[] cipherAndTag) {}

    /** kty of each alg the stand-in generates. */
    private static final Map<String, String> KTY = Map.ofEntries(
            Map.entry("ML-KEM-512", "ML-KEM"), Map.entry("ML-KEM-768", "ML-KEM"), Map.entry("ML-KEM-1024", "ML-KEM"),
            Map.entry("ML-DSA-44", "ML-DSA"), Map.entry("ML-DSA-65", "ML-DSA"), Map.entry("ML-DSA-87", "ML-DSA"),
            Map.entry("SLH-DSA-SHA2-128S", "SLH-DSA"), Map.entry("FALCON-1024", "FALCON"), Map.entry("HQC-128", "HQC"),
            Map.entry("X25519+ML-KEM-768", "COMPOSITE_KEM_COMBINE"), Map.entry("Ed25519+ML-DSA-65", "COMPOSITE_SIGNATURE"),
            Map.entry("RSA-2048", "RSA"), Map.entry("RSA-3072", "RSA"), Map.entry("P-521", "EC"),
            Map.entry("AES-GCM-256", "oct"));
    private static final List<String> KDFS = List.of("HKDF", "KMAC", "CatKDF", "CasKDF");
    private static final int WRAPPED_CEK = 40; // AES key wrap of a 32-byte CEK
    private static final int X25519_SPKI = 44;
    private static final SecureRandom RNG = new SecureRandom();
    private static final Base64.Encoder B64U = Base64.getUrlEncoder().withoutPadding();

    private KeyCrypto() {
    }

    // ---- keys ----

    static void generate(KeyRecord k) {
        if (!Objects.equals(KTY.get(k.alg), k.kty)
                || "COMPOSITE_KEM_COMBINE".equals(k.kty) && k.kdf != null && !KDFS.contains(k.kdf)) {
            throw new HttpError(400, "Unsupported key type/algorithm: " + k.kty + " / " + k.alg
                    + (k.kdf == null ? "" : " / " + k.kdf));
        }
        try {
            switch (k.kty) {
                case "oct" -> {
                    KeyGenerator g = KeyGenerator.getInstance("AES");
                    g.init(256, RNG);
                    k.secretKey = g.generateKey();
                }
                case "COMPOSITE_KEM_COMBINE" -> k.components = List.of(component("OKP", "X25519", "classical"),
                        component("ML-KEM", "ML-KEM-768", "pqc"));
                case "COMPOSITE_SIGNATURE" -> k.components = List.of(component("OKP", "Ed25519", "classical"),
                        component("ML-DSA", "ML-DSA-65", "pqc"));
                default -> pair(k);
            }
        } catch (java.security.GeneralSecurityException e) {
            throw new HttpError(400, "Key generation failed: " + e.getMessage());
        }
    }

    private static KeyRecord component(String kty, String alg, String role) throws java.security.GeneralSecurityException {
        KeyRecord c = new KeyRecord();
        c.kty = kty;
        c.alg = alg;
        c.role = role;
        c.family = role.equals("pqc") ? "POST_QUANTUM" : "CLASSICAL";
        pair(c);
        return c;
    }

    private static void pair(KeyRecord k) throws java.security.GeneralSecurityException {
        KeyPairGenerator g;
        switch (k.kty) {
            case "RSA" -> {
                g = KeyPairGenerator.getInstance("RSA", "BC");
                g.initialize(Integer.parseInt(k.alg.substring(4)), RNG);
            }
            case "EC" -> {
                g = KeyPairGenerator.getInstance("EC", "BC");
                g.initialize(new ECGenParameterSpec("secp521r1"), RNG);
            }
            case "HQC" -> {
                g = KeyPairGenerator.getInstance("HQC", "BCPQC");
                g.initialize(HQCParameterSpec.hqc128, RNG);
            }
            default -> g = KeyPairGenerator.getInstance(k.alg, "BC");
        }
        KeyPair kp = g.generateKeyPair();
        k.publicKey = kp.getPublic();
        k.privateKey = kp.getPrivate();
    }

    static String publicKeyB64(KeyRecord k) {
        return k.publicKey == null ? null : Base64.getEncoder().encodeToString(k.publicKey.getEncoded());
    }

    static KeyRecord fromPublic(String kty, String alg, String publicKeyB64) {
        KeyRecord k = new KeyRecord();
        k.kty = kty;
        k.alg = alg;
        try {
            k.publicKey = BouncyCastleProvider.getPublicKey(
                    SubjectPublicKeyInfo.getInstance(Base64.getDecoder().decode(publicKeyB64)));
        } catch (Exception e) {
            k.publicKey = null;
        }
        if (k.publicKey == null) {
            throw new HttpError(400, "Unreadable public key for " + kty + " / " + alg);
        }
        return k;
    }

    static String joseAlg(KeyRecord k) {
        boolean signer = switch (String.valueOf(k.kty)) {
            case "RSA", "EC" -> k.keyOps != null && !k.keyOps.contains("encrypt");
            case "ML-KEM", "HQC", "oct", "COMPOSITE_KEM_COMBINE" -> false;
            default -> true;
        };
        return signer ? sigAlg(k) : encAlg(k);
    }

    private static String encAlg(KeyRecord k) {
        return switch (String.valueOf(k.kty)) {
            case "RSA" -> "RSA-OAEP-256";
            case "EC" -> "ECDH-ES+A256KW";
            case "oct" -> "A256KW";
            default -> k.alg;
        };
    }

    private static String sigAlg(KeyRecord k) {
        return switch (String.valueOf(k.kty)) {
            case "RSA" -> "PS256";
            case "EC" -> "ES512";
            case "SLH-DSA" -> "SLH-DSA-SHA2-128s";
            default -> k.alg;
        };
    }

    // ---- compact JWE and JWET ----

    static String encryptCompact(KeyRecord k, byte[] plain) {
        Sealed s = seal(k, plain);
        int n = s.cipherAndTag().length - 16;
        return s.header() + "." + b64u(s.encryptedKey()) + "." + b64u(s.iv()) + "."
                + b64u(Arrays.copyOf(s.cipherAndTag(), n)) + "." + b64u(Arrays.copyOfRange(s.cipherAndTag(), n, n + 16));
    }

    static byte[] decryptCompact(KeyRecord k, String jwe) {
        String[] p = parts(jwe, 5);
        byte[] tag = b64d(p[4]);
        if (tag.length != 16) {
            throw new HttpError(400, "Decryption failed: bad authentication tag");
        }
        return open(k, p[0], b64d(p[1]), b64d(p[2]), concat(b64d(p[3]), tag));
    }

    static String kidOf(String compactToken) {
        return kidOfHeader(parts(compactToken, -1)[0]);
    }

    static Jwet encryptJwet(KeyRecord k, byte[] plain) {
        Sealed s = seal(k, plain);
        JsonObject h = new JsonObject();
        h.addProperty("protected", s.header());
        h.addProperty("encrypted_key", b64u(s.encryptedKey()));
        h.addProperty("iv", b64u(s.iv()));
        String b = "standin-jwet-" + new BigInteger(1, random(24)).toString(16);
        ByteArrayOutputStream out = new ByteArrayOutputStream(s.cipherAndTag().length + 512);
        out.writeBytes(ascii("--" + b + "\r\nContent-Type: application/jose+json\r\n\r\n" + h + "\r\n--" + b
                + "\r\nContent-Type: application/octet-stream\r\n\r\n"));
        out.writeBytes(s.cipherAndTag());
        out.writeBytes(ascii("\r\n--" + b + "--\r\n"));
        return new Jwet(b, out.toByteArray());
    }

    static String kidOfJwetHeader(String headerJson) {
        return kidOfHeader(string(json(headerJson), "protected"));
    }

    static byte[] decryptJwet(KeyRecord k, String headerJson, byte[] envelope) {
        JsonObject h = json(headerJson);
        return open(k, string(h, "protected"), b64d(string(h, "encrypted_key")), b64d(string(h, "iv")), envelope);
    }

    private static Sealed seal(KeyRecord k, byte[] plain) {
        try {
            JsonObject h = new JsonObject();
            h.addProperty("alg", encAlg(k));
            h.addProperty("enc", "A256GCM");
            if (k.kid != null) {
                h.addProperty("kid", k.kid);
            }
            byte[] cek = random(32);
            byte[] encryptedKey = wrapCek(k, cek, h);
            String header = b64u(h.toString().getBytes(StandardCharsets.UTF_8));
            byte[] iv = random(12);
            return new Sealed(header, encryptedKey, iv, gcm(Cipher.ENCRYPT_MODE, cek, iv, header, plain));
        } catch (HttpError e) {
            throw e;
        } catch (Exception e) {
            throw new HttpError(400, "Key " + k.kid + " (" + k.alg + ") cannot encrypt: " + e.getMessage());
        }
    }

    private static byte[] open(KeyRecord k, String header, byte[] encryptedKey, byte[] iv, byte[] cipherAndTag) {
        try {
            JsonObject h = json(new String(b64d(header), StandardCharsets.UTF_8));
            if (!encAlg(k).equals(string(h, "alg")) || !"A256GCM".equals(string(h, "enc"))) {
                throw new HttpError(400, "Decryption failed: token alg does not match key " + k.kid);
            }
            return gcm(Cipher.DECRYPT_MODE, unwrapCek(k, encryptedKey, h), iv, header, cipherAndTag);
        } catch (HttpError e) {
            throw e;
        } catch (Exception e) {
            throw new HttpError(400, "Decryption failed with key " + k.kid + ": token altered or wrong key");
        }
    }

    private static byte[] gcm(int mode, byte[] cek, byte[] iv, String header, byte[] in) throws Exception {
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        c.init(mode, new SecretKeySpec(cek, "AES"), new GCMParameterSpec(128, iv));
        c.updateAAD(ascii(header));
        return c.doFinal(in);
    }

    /** Encrypted key per kty; EC adds its ephemeral key to the header as "epk". */
    private static byte[] wrapCek(KeyRecord k, byte[] cek, JsonObject h) throws Exception {
        switch (String.valueOf(k.kty)) {
            case "RSA" -> {
                return rsa(Cipher.ENCRYPT_MODE, k.publicKey, cek);
            }
            case "EC" -> {
                KeyPairGenerator g = KeyPairGenerator.getInstance("EC", "BC");
                g.initialize(((ECKey) k.publicKey).getParams(), RNG);
                KeyPair e = g.generateKeyPair();
                ECPoint w = ((ECPublicKey) e.getPublic()).getW();
                JsonObject epk = new JsonObject();
                epk.addProperty("kty", "EC");
                epk.addProperty("crv", "P-521");
                epk.addProperty("x", b64u(BigIntegers.asUnsignedByteArray(66, w.getAffineX())));
                epk.addProperty("y", b64u(BigIntegers.asUnsignedByteArray(66, w.getAffineY())));
                h.add("epk", epk);
                return wrap(true, concatKdf(agree("ECDH", e.getPrivate(), k.publicKey)), cek);
            }
            case "oct" -> {
                return wrap(true, k.secretKey.getEncoded(), cek);
            }
            case "ML-KEM", "HQC" -> {
                byte[][] s = encapsulate(k);
                return concat(s[1], wrap(true, hkdf(s[0], null, ascii(k.alg)), cek));
            }
            case "COMPOSITE_KEM_COMBINE" -> {
                byte[][] a = encapsulate(k.components.get(0));
                byte[][] b = encapsulate(k.components.get(1));
                return concat(concat(a[1], b[1]), wrap(true, combine(k.kdf, a[0], b[0], concat(a[1], b[1])), cek));
            }
            default -> throw new HttpError(400, "Key " + k.kid + " (" + k.alg + ") cannot encrypt");
        }
    }

    private static byte[] unwrapCek(KeyRecord k, byte[] ek, JsonObject h) throws Exception {
        int w = ek.length - WRAPPED_CEK;
        byte[] wrapped = Arrays.copyOfRange(ek, Math.max(w, 0), ek.length);
        switch (String.valueOf(k.kty)) {
            case "RSA" -> {
                return rsa(Cipher.DECRYPT_MODE, k.privateKey, ek);
            }
            case "EC" -> {
                JsonObject epk = h.getAsJsonObject("epk");
                ECPoint p = new ECPoint(new BigInteger(1, b64d(string(epk, "x"))), new BigInteger(1, b64d(string(epk, "y"))));
                PublicKey e = KeyFactory.getInstance("EC", "BC")
                        .generatePublic(new ECPublicKeySpec(p, ((ECKey) k.privateKey).getParams()));
                return wrap(false, concatKdf(agree("ECDH", k.privateKey, e)), ek);
            }
            case "oct" -> {
                return wrap(false, k.secretKey.getEncoded(), ek);
            }
            case "ML-KEM", "HQC" -> {
                byte[] ss = decapsulate(k, Arrays.copyOf(ek, w));
                return wrap(false, hkdf(ss, null, ascii(k.alg)), wrapped);
            }
            case "COMPOSITE_KEM_COMBINE" -> {
                byte[] a = decapsulate(k.components.get(0), Arrays.copyOf(ek, X25519_SPKI));
                byte[] b = decapsulate(k.components.get(1), Arrays.copyOfRange(ek, X25519_SPKI, w));
                return wrap(false, combine(k.kdf, a, b, Arrays.copyOf(ek, w)), wrapped);
            }
            default -> throw new HttpError(400, "Key " + k.kid + " (" + k.alg + ") cannot decrypt");
        }
    }

    /** {shared secret, encapsulation}; X25519 encapsulates as an ephemeral SPKI public key. */
    private static byte[][] encapsulate(KeyRecord c) throws Exception {
        if ("X25519".equals(c.alg)) {
            KeyPair e = KeyPairGenerator.getInstance("X25519", "BC").generateKeyPair();
            return new byte[][] {agree("X25519", e.getPrivate(), c.publicKey), e.getPublic().getEncoded()};
        }
        EncapsulatedSecretGenerator g = "HQC".equals(c.kty) ? new HQCKEMGenerator(RNG) : new MLKEMGenerator(RNG);
        SecretWithEncapsulation s = g.generateEncapsulated(PublicKeyFactory.createKey(c.publicKey.getEncoded()));
        return new byte[][] {s.getSecret(), s.getEncapsulation()};
    }

    private static byte[] decapsulate(KeyRecord c, byte[] enc) throws Exception {
        if ("X25519".equals(c.alg)) {
            PublicKey e = KeyFactory.getInstance("X25519", "BC").generatePublic(new X509EncodedKeySpec(enc));
            return agree("X25519", c.privateKey, e);
        }
        var p = PrivateKeyFactory.createKey(c.privateKey.getEncoded());
        EncapsulatedSecretExtractor x = "HQC".equals(c.kty) ? new HQCKEMExtractor((HQCPrivateKeyParameters) p)
                : new MLKEMExtractor((MLKEMPrivateKeyParameters) p);
        if (enc.length != x.getEncapsulationLength()) {
            throw new IllegalArgumentException("bad encapsulation length");
        }
        return x.extractSecret(enc);
    }

    /** Combines the classical and post-quantum shared secrets of a composite KEM into the 32-byte KEK. */
    private static byte[] combine(String kdf, byte[] classical, byte[] pqc, byte[] ciphertexts) {
        switch (kdf == null ? "HKDF" : kdf) {
            case "KMAC" -> { // KMAC256(key = ss1‖ss2, data = ciphertexts)
                KMAC m = new KMAC(256, ascii("CompositeKEM"));
                m.init(new KeyParameter(concat(classical, pqc)));
                m.update(ciphertexts, 0, ciphertexts.length);
                byte[] out = new byte[32];
                m.doFinal(out, 0, out.length);
                return out;
            }
            case "CatKDF" -> { // concatenated secrets, bound to the ciphertexts
                return hkdf(concat(classical, pqc), ascii("CatKDF"), ciphertexts);
            }
            case "CasKDF" -> { // cascade: the first stage's output salts the second
                byte[] chain = hkdf(classical, ascii("CasKDF"), ascii("CasKDF stage 1"));
                return hkdf(pqc, chain, concat(ascii("CasKDF stage 2"), ciphertexts));
            }
            default -> { // HKDF
                return hkdf(concat(classical, pqc), null, ascii("X25519+ML-KEM-768"));
            }
        }
    }

    private static byte[] rsa(int mode, Key key, byte[] in) throws Exception {
        Cipher c = Cipher.getInstance("RSA/NONE/OAEPPadding", "BC");
        c.init(mode, key, new OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, PSource.PSpecified.DEFAULT));
        return c.doFinal(in);
    }

    private static byte[] agree(String alg, PrivateKey mine, PublicKey theirs) throws Exception {
        KeyAgreement a = KeyAgreement.getInstance(alg, "BC");
        a.init(mine);
        a.doPhase(theirs, true);
        return a.generateSecret();
    }

    /** RFC 7518 §4.6.2 Concat KDF (SHA-256) for ECDH-ES+A256KW, empty apu/apv. */
    private static byte[] concatKdf(byte[] z) throws Exception {
        MessageDigest d = MessageDigest.getInstance("SHA-256");
        byte[] alg = ascii("ECDH-ES+A256KW");
        d.update(ByteBuffer.allocate(4).putInt(1).array());
        d.update(z);
        d.update(ByteBuffer.allocate(4 + alg.length + 12).putInt(alg.length).put(alg).putInt(0).putInt(0).putInt(256).array());
        return d.digest();
    }

    private static byte[] wrap(boolean wrap, byte[] kek, byte[] in) throws Exception {
        RFC3394WrapEngine w = new RFC3394WrapEngine(AESEngine.newInstance());
        w.init(wrap, new KeyParameter(kek));
        return wrap ? w.wrap(in, 0, in.length) : w.unwrap(in, 0, in.length);
    }

    private static byte[] hkdf(byte[] ikm, byte[] salt, byte[] info) {
        HKDFBytesGenerator g = new HKDFBytesGenerator(new SHA256Digest());
        g.init(new HKDFParameters(ikm, salt, info));
        byte[] out = new byte[32];
        g.generateBytes(out, 0, out.length);
        return out;
    }

    // ---- JWS ----

    static String signCompact(KeyRecord k, byte[] payload) {
        String input = jwsHeader(k) + "." + b64u(payload);
        return input + "." + b64u(sign(k, ascii(input)));
    }

    static boolean verifyCompact(KeyRecord k, String jws) {
        try {
            String[] p = parts(jws, 3);
            return sigAlg(k).equals(string(json(new String(b64d(p[0]), StandardCharsets.UTF_8)), "alg"))
                    && check(k, ascii(p[0] + "." + p[1]), b64d(p[2]), false);
        } catch (Exception e) {
            return false;
        }
    }

    static byte[] payloadOf(String jws) {
        return b64d(parts(jws, 3)[1]);
    }

    static String signDetached(KeyRecord k, byte[] data) {
        String header = jwsHeader(k);
        return header + ".." + b64u(sign(k, ascii(header + "." + b64u(data))));
    }

    static boolean verifyDetached(KeyRecord k, String detached, byte[] data) {
        try {
            String[] p = parts(detached.trim(), 3);
            return p[1].isEmpty() && verifyCompact(k, p[0] + "." + b64u(data) + "." + p[2]);
        } catch (Exception e) {
            return false;
        }
    }

    /** A raw JCA signature over the data: SHA256withRSA, SHA512withECDSA (DER), else the BC signature named k.alg. */
    static boolean verifyRaw(KeyRecord k, byte[] signature, byte[] data) {
        try {
            return check(k, data, signature, true);
        } catch (Exception e) {
            return false;
        }
    }

    private static String jwsHeader(KeyRecord k) {
        JsonObject h = new JsonObject();
        h.addProperty("alg", sigAlg(k));
        if (k.kid != null) {
            h.addProperty("kid", k.kid);
        }
        return b64u(h.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** JCA signature name; raw = the interoperability names (PKCS#1 v1.5, DER ECDSA) instead of PS256/ES512. */
    private static String sigName(KeyRecord k, boolean raw) {
        return switch (String.valueOf(k.kty)) {
            case "RSA" -> raw ? "SHA256withRSA" : "SHA256withRSAandMGF1";
            case "EC" -> raw ? "SHA512withECDSA" : "SHA512withPLAIN-ECDSA";
            case "ML-DSA", "SLH-DSA", "FALCON", "OKP" -> k.alg;
            default -> throw new HttpError(400, "Key " + k.kid + " (" + k.alg + ") cannot sign");
        };
    }

    /** Composite: both component signatures, each with a 4-byte length prefix. */
    private static byte[] sign(KeyRecord k, byte[] input) {
        try {
            if ("COMPOSITE_SIGNATURE".equals(k.kty)) {
                byte[] a = sign(k.components.get(0), input);
                byte[] b = sign(k.components.get(1), input);
                return ByteBuffer.allocate(8 + a.length + b.length).putInt(a.length).put(a).putInt(b.length).put(b).array();
            }
            Signature s = Signature.getInstance(sigName(k, false), "BC");
            s.initSign(k.privateKey, RNG);
            s.update(input);
            return s.sign();
        } catch (HttpError e) {
            throw e;
        } catch (Exception e) {
            throw new HttpError(400, "Key " + k.kid + " (" + k.alg + ") cannot sign: " + e.getMessage());
        }
    }

    private static boolean check(KeyRecord k, byte[] input, byte[] sig, boolean raw) throws Exception {
        if ("COMPOSITE_SIGNATURE".equals(k.kty)) {
            ByteBuffer b = ByteBuffer.wrap(sig);
            byte[] first = new byte[b.getInt()];
            b.get(first);
            byte[] second = new byte[b.getInt()];
            b.get(second);
            return !b.hasRemaining() && check(k.components.get(0), input, first, raw)
                    && check(k.components.get(1), input, second, raw);
        }
        Signature s = Signature.getInstance(sigName(k, raw), "BC");
        s.initVerify(k.publicKey);
        s.update(input);
        return s.verify(sig);
    }

    // ---- helpers ----

    private static String kidOfHeader(String b64Header) {
        JsonObject h = json(new String(b64d(b64Header), StandardCharsets.UTF_8));
        return h.has("kid") && !h.get("kid").isJsonNull() ? h.get("kid").getAsString() : null;
    }

    /** The dot-separated parts of a compact token; count -1 = any. */
    private static String[] parts(String token, int count) {
        String[] p = token == null ? new String[0] : token.trim().split("\\.", -1);
        if (p.length < 2 || count > 0 && p.length != count) {
            throw new HttpError(400, "Malformed compact token");
        }
        return p;
    }

    private static JsonObject json(String text) {
        try {
            return JsonParser.parseString(text).getAsJsonObject();
        } catch (RuntimeException e) {
            throw new HttpError(400, "Malformed JOSE header");
        }
    }

    private static String string(JsonObject o, String name) {
        if (o == null || !o.has(name) || !o.get(name).isJsonPrimitive()) {
            throw new HttpError(400, "JOSE header lacks " + name);
        }
        return o.get(name).getAsString();
    }

    private static String b64u(byte[] b) {
        return B64U.encodeToString(b);
    }

    /** Strict base64url: a string that does not re-encode to itself (padding, stray bits) is refused. */
    private static byte[] b64d(String s) {
        try {
            byte[] b = Base64.getUrlDecoder().decode(s);
            if (b64u(b).equals(s)) {
                return b;
            }
        } catch (IllegalArgumentException e) {
            // falls through
        }
        throw new HttpError(400, "Malformed base64url");
    }

    private static byte[] ascii(String s) {
        return s.getBytes(StandardCharsets.US_ASCII);
    }

    private static byte[] random(int n) {
        byte[] b = new byte[n];
        RNG.nextBytes(b);
        return b;
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] r = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }
}
