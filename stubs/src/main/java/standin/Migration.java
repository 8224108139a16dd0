// Stand-in for the remote key-management/crypto service, written for local runs and tests:
// keystore import (PKCS#12, JKS) and PKCS#7 / CMS analysis and conversion to JOSE.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.EnvelopedData;
import org.bouncycastle.asn1.cms.SignedData;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSEnvelopedData;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.DefaultCMSSignatureAlgorithmNameGenerator;
import org.bouncycastle.cms.KEKRecipientInformation;
import org.bouncycastle.cms.KeyAgreeRecipientInformation;
import org.bouncycastle.cms.KeyTransRecipientInformation;
import org.bouncycastle.cms.PKIXRecipientId;
import org.bouncycastle.cms.PasswordRecipientInformation;
import org.bouncycastle.cms.Recipient;
import org.bouncycastle.cms.RecipientInformation;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JceKeyAgreeEnvelopedRecipient;
import org.bouncycastle.cms.jcajce.JceKeyTransEnvelopedRecipient;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.DefaultAlgorithmNameFinder;
import org.bouncycastle.tsp.TimeStampToken;
import org.bouncycastle.util.io.pem.PemObject;
import org.bouncycastle.util.io.pem.PemWriter;

final class Migration {
    private static final BouncyCastleProvider BC = new BouncyCastleProvider();
    private static final DefaultAlgorithmNameFinder NAMES = new DefaultAlgorithmNameFinder();
    private static final Map<String, String> CONTENT_TYPES = Map.of(CMSObjectIdentifiers.data.getId(), "data",
            CMSObjectIdentifiers.signedData.getId(), "signedData", CMSObjectIdentifiers.envelopedData.getId(), "envelopedData");
    private static final String[] KEY_USAGE_BITS = {"digitalSignature", "nonRepudiation", "keyEncipherment",
            "dataEncipherment", "keyAgreement", "keyCertSign", "cRLSign", "encipherOnly", "decipherOnly"};
    private static final int[] KEY_USAGE_MASKS = {KeyUsage.digitalSignature, KeyUsage.nonRepudiation,
            KeyUsage.keyEncipherment, KeyUsage.dataEncipherment, KeyUsage.keyAgreement, KeyUsage.keyCertSign,
            KeyUsage.cRLSign, KeyUsage.encipherOnly, KeyUsage.decipherOnly};
    private static final JsonArray CATALOG = JsonParser.parseReader(new InputStreamReader(
            Migration.class.getResourceAsStream("/standin/algorithms.json"), StandardCharsets.UTF_8)).getAsJsonArray();

    /** kty, alg and catalog key operations of an imported key. */
    private record Kind(String kty, String alg, List<String> keyOps) {
    }

    /** A parsed message: the outer ContentInfo, how it was encoded (DER | PEM | BASE64). */
    private record Message(ContentInfo info, String encoding) {
    }

    private Migration() {
    }

    // ---- keystore import ----

    /**
     * Imports every private-key entry of a PKCS#12 (or JKS) keystore as an IMPORTED key. The key password is the
     * store password. STRICT (default): any failed entry or expired certificate fails the whole request and nothing
     * is stored. LENIENT: failed entries are reported and skipped.
     */
    static JsonObject importKeystore(JsonObject request, Keys keys) {
        String kid = string(request, "kid");
        String password = string(request, "password");
        String strategy = string(request, "kidStrategy");
        boolean strict = !"LENIENT".equals(string(request, "validationMode"));
        JsonObject mappings = request.has("kidMappings") && request.get("kidMappings").isJsonObject()
                ? request.getAsJsonObject("kidMappings") : new JsonObject();
        if (strategy == null) {
            strategy = kid != null ? "USE_PROVIDED" : "USE_ALIAS";
        }
        if (!List.of("USE_PROVIDED", "USE_ALIAS", "GENERATE").contains(strategy)) {
            throw new HttpError(400, "Unknown kidStrategy: " + strategy);
        }
        if (strategy.equals("USE_PROVIDED") && kid == null) {
            throw new HttpError(400, "kidStrategy USE_PROVIDED needs a kid");
        }
        if (string(request, "keystoreContent") == null) {
            throw new HttpError(400, "keystoreContent is required");
        }
        byte[] content;
        try {
            content = Base64.getDecoder().decode(string(request, "keystoreContent"));
        } catch (IllegalArgumentException e) {
            throw new HttpError(400, "keystoreContent is not standard Base64");
        }
        char[] pwd = password == null ? new char[0] : password.toCharArray();
        String format = content.length >= 4 && (content[0] & 0xFF) == 0xFE && (content[1] & 0xFF) == 0xED
                && (content[2] & 0xFF) == 0xFE && (content[3] & 0xFF) == 0xED ? "JKS" : "PKCS12";
        KeyStore store;
        List<String> aliases;
        List<String> keyAliases = new ArrayList<>();
        try {
            store = format.equals("JKS") ? KeyStore.getInstance("JKS") : KeyStore.getInstance("PKCS12", BC);
            store.load(new ByteArrayInputStream(content), pwd);
            aliases = Collections.list(store.aliases());
            for (String alias : aliases) {
                if (store.entryInstanceOf(alias, KeyStore.PrivateKeyEntry.class)) {
                    keyAliases.add(alias);
                }
            }
        } catch (Exception e) {
            throw new HttpError(400, "Cannot open the " + format + " keystore (wrong password or corrupt file): " + e.getMessage());
        }

        List<KeyRecord> records = new ArrayList<>();
        JsonArray reported = new JsonArray();
        for (String alias : keyAliases) {
            JsonObject entry = new JsonObject();
            entry.addProperty("alias", alias);
            try {
                String entryKid = mappings.has(alias) ? mappings.get(alias).getAsString() : switch (strategy) {
                    case "USE_PROVIDED" -> keyAliases.size() == 1 ? kid : kid + "-" + alias;
                    case "USE_ALIAS" -> alias;
                    default -> UUID.randomUUID().toString();
                };
                entry.addProperty("kid", entryKid);
                PrivateKey priv = (PrivateKey) store.getKey(alias, pwd);
                Certificate cert = store.getCertificate(alias);
                if (cert == null) {
                    throw new IllegalArgumentException("the entry has no certificate");
                }
                if (strict && cert instanceof X509Certificate x509) {
                    x509.checkValidity();
                }
                Kind kind = kind(cert.getPublicKey());
                if (kind == null) {
                    throw new IllegalArgumentException("unsupported key algorithm " + cert.getPublicKey().getAlgorithm());
                }
                entry.addProperty("kty", kind.kty());
                entry.addProperty("alg", kind.alg());
                if (keys.all().stream().anyMatch(k -> k.kid.equals(entryKid))
                        || records.stream().anyMatch(k -> k.kid.equals(entryKid))) {
                    throw new HttpError(409, "Key already exists: " + entryKid);
                }
                KeyRecord k = new KeyRecord();
                k.kid = entryKid;
                k.kty = kind.kty();
                k.alg = kind.alg();
                k.keyOps = new ArrayList<>(kind.keyOps());
                k.origin = "IMPORTED";
                k.createdAt = OffsetDateTime.now(ZoneOffset.UTC);
                k.publicKey = cert.getPublicKey();
                k.privateKey = priv;
                records.add(k);
                entry.addProperty("imported", true);
            } catch (Exception e) {
                if (strict) {
                    throw e instanceof HttpError h ? h
                            : new HttpError(400, "Keystore entry '" + alias + "' cannot be imported: " + e.getMessage());
                }
                entry.addProperty("imported", false);
                entry.addProperty("error", e.getMessage());
            }
            reported.add(entry);
        }
        records.forEach(keys::put);

        JsonObject detection = new JsonObject();
        detection.addProperty("detectedFormat", format);
        detection.addProperty("entryCount", aliases.size());
        JsonObject summary = new JsonObject();
        summary.addProperty("totalKeys", keyAliases.size());
        summary.addProperty("totalImported", records.size());
        summary.addProperty("totalFailed", keyAliases.size() - records.size());
        JsonObject response = new JsonObject();
        response.add("detection", detection);
        response.add("summary", summary);
        response.add("keys", reported);
        return response;
    }

    /** RSA-n and P-n from the key size, other algorithms by their JCA name; null when the catalog lacks the key type. */
    private static Kind kind(PublicKey pub) {
        String kty = pub instanceof RSAPublicKey ? "RSA" : pub instanceof ECPublicKey ? "EC" : null;
        String alg = pub instanceof RSAPublicKey r ? "RSA-" + r.getModulus().bitLength()
                : pub instanceof ECPublicKey e ? "P-" + e.getParams().getCurve().getField().getFieldSize()
                : pub.getAlgorithm();
        for (JsonElement e : CATALOG) {
            JsonObject row = e.getAsJsonObject();
            if (row.get("alg").getAsString().equalsIgnoreCase(alg) || row.get("kty").getAsString().equals(kty)) {
                List<String> ops = new ArrayList<>();
                row.getAsJsonArray("keyOps").forEach(op -> ops.add(op.getAsString()));
                return new Kind(row.get("kty").getAsString(), kty != null ? alg : row.get("alg").getAsString(), ops);
            }
        }
        return null;
    }

    // ---- PKCS#7 / CMS analysis ----

    /** Pkcs7AnalysisResponse JSON. With decryptionKid, an EnvelopedData is opened to find a SignedData inside. */
    static JsonObject analyze(byte[] der, String decryptionKid, Keys keys) {
        Message m = read(der);
        JsonArray signers = new JsonArray();
        JsonArray recipients = new JsonArray();
        JsonArray required = new JsonArray();
        JsonArray warnings = new JsonArray();
        String standard;
        String structure;
        String contentType;
        String contentEncryption = null;
        if (m.info().getContentType().equals(CMSObjectIdentifiers.signedData)) {
            CMSSignedData sd = signedData(m.info());
            standard = sd.getVersion() == 1 ? "PKCS7" : "CMS";
            structure = "SIGNED_DATA";
            contentType = name(sd.getSignedContentTypeOID());
            describeSigners(sd, keys, signers, required, warnings);
        } else {
            CMSEnvelopedData ed = envelopedData(m.info());
            EnvelopedData raw = EnvelopedData.getInstance(m.info().getContent());
            standard = raw.getVersion().intValueExact() == 0 ? "PKCS7" : "CMS";
            contentType = name(raw.getEncryptedContentInfo().getContentType().getId());
            contentEncryption = name(ed.getEncryptionAlgOID());
            int index = 0;
            for (RecipientInformation ri : ed.getRecipientInfos().getRecipients()) {
                JsonObject r = new JsonObject();
                r.addProperty("index", index);
                r.addProperty("recipientType", ri instanceof KeyTransRecipientInformation ? "KEY_TRANSPORT"
                        : ri instanceof KeyAgreeRecipientInformation ? "KEY_AGREEMENT"
                        : ri instanceof KEKRecipientInformation ? "KEK"
                        : ri instanceof PasswordRecipientInformation ? "PASSWORD" : "OTHER");
                if (ri.getRID() instanceof PKIXRecipientId id && id.getIssuer() != null) {
                    r.addProperty("issuerDN", id.getIssuer().toString());
                    r.addProperty("serialNumber", id.getSerialNumber().toString(16));
                }
                r.addProperty("keyEncryptionAlgorithmOID", ri.getKeyEncryptionAlgOID());
                r.addProperty("keyEncryptionAlgorithm", name(ri.getKeyEncryptionAlgOID()));
                recipients.add(r);
                required.add(requiredKey("DECRYPTION", ri instanceof KeyTransRecipientInformation ? "RSA"
                        : ri instanceof KeyAgreeRecipientInformation ? "EC" : null, null,
                        "Private key of recipient " + index + ", imported, named by decryptionKid"));
                index++;
            }
            CMSSignedData inner = null;
            if (decryptionKid != null) {
                inner = innerSignedData(raw, decrypt(ed, keys.use(decryptionKid, "decrypt")));
            } else {
                warnings.add("No decryptionKid: the encrypted content was not inspected");
            }
            if (inner != null || raw.getEncryptedContentInfo().getContentType().equals(CMSObjectIdentifiers.signedData)) {
                structure = "SIGNED_AND_ENVELOPED_DATA";
            } else {
                structure = "ENVELOPED_DATA";
            }
            if (inner != null) {
                contentType = name(inner.getSignedContentTypeOID());
                describeSigners(inner, keys, signers, required, warnings);
            }
        }

        JsonObject format = new JsonObject();
        format.addProperty("standard", standard);
        format.addProperty("structure", structure);
        format.addProperty("encoding", m.encoding());
        JsonObject recommendations = new JsonObject();
        recommendations.addProperty("migrationPath", switch (structure) {
            case "SIGNED_DATA" -> "CONVERT_TO_JWS_COMPACT";
            case "ENVELOPED_DATA" -> "CONVERT_TO_JWE_COMPACT";
            default -> "CONVERT_TO_JWE_JWS_COMPACT";
        });
        recommendations.add("requiredKeys", required);
        recommendations.addProperty("estimatedComplexity", switch (structure) {
            case "SIGNED_DATA" -> "LOW";
            case "ENVELOPED_DATA" -> "MEDIUM";
            default -> "HIGH";
        });
        recommendations.addProperty("phaseAvailability", "AVAILABLE");

        JsonObject response = new JsonObject();
        response.add("detectedFormat", format);
        response.addProperty("contentType", contentType);
        if (contentEncryption != null) {
            response.addProperty("contentEncryptionAlgorithm", contentEncryption);
        }
        response.add("signers", signers);
        response.add("recipients", recipients);
        response.add("recommendations", recommendations);
        response.add("warnings", warnings);
        return response;
    }

    private static void describeSigners(CMSSignedData sd, Keys keys, JsonArray signers, JsonArray required, JsonArray warnings) {
        if (sd.getSignedContent() == null) {
            warnings.add("The signed content is detached; only encapsulated content can be converted");
        }
        int index = 0;
        for (SignerInformation si : sd.getSignerInfos().getSigners()) {
            JsonObject s = new JsonObject();
            s.addProperty("index", index);
            X509CertificateHolder cert = certificateOf(sd, si);
            if (si.getSID().getIssuer() != null) {
                s.addProperty("issuerDN", si.getSID().getIssuer().toString());
                s.addProperty("serialNumber", si.getSID().getSerialNumber().toString(16));
            } else if (cert != null) {
                s.addProperty("issuerDN", cert.getIssuer().toString());
                s.addProperty("serialNumber", cert.getSerialNumber().toString(16));
            }
            s.addProperty("signatureAlgorithmOID", si.getEncryptionAlgOID());
            s.addProperty("signatureAlgorithm", new DefaultCMSSignatureAlgorithmNameGenerator()
                    .getSignatureName(si.getDigestAlgorithmID(), new AlgorithmIdentifier(new ASN1ObjectIdentifier(si.getEncryptionAlgOID()))));
            s.addProperty("digestAlgorithmOID", si.getDigestAlgOID());
            s.addProperty("digestAlgorithm", name(si.getDigestAlgOID()));
            s.addProperty("certificatePresent", cert != null);
            JsonArray usage = new JsonArray();
            if (cert != null) {
                s.addProperty("certificatePEM", pem(cert));
                s.addProperty("certificateChainLength", chainLength(sd, cert));
                KeyUsage ku = KeyUsage.fromExtensions(cert.getExtensions());
                for (int i = 0; ku != null && i < KEY_USAGE_BITS.length; i++) {
                    if (ku.hasUsages(KEY_USAGE_MASKS[i])) {
                        usage.add(KEY_USAGE_BITS[i]);
                    }
                }
                if (!verifies(si, cert)) {
                    warnings.add("Signer " + index + ": the signature does not verify");
                }
                if (keyFor(cert, keys) == null) {
                    warnings.add("Signer " + index + ": no imported key matches the certificate; import its keystore before converting");
                }
            } else {
                s.addProperty("certificateChainLength", 0);
                warnings.add("Signer " + index + ": the certificate is not embedded; the signature cannot be verified");
            }
            s.add("keyUsage", usage);
            Attribute ts = si.getUnsignedAttributes() == null ? null
                    : si.getUnsignedAttributes().get(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken);
            s.addProperty("timestampPresent", ts != null);
            if (ts != null) {
                try {
                    TimeStampToken token = new TimeStampToken(new CMSSignedData(ts.getAttrValues().getObjectAt(0).toASN1Primitive().getEncoded()));
                    s.addProperty("timestampTSA", token.getTimeStampInfo().getTsa() != null
                            ? token.getTimeStampInfo().getTsa().getName().toString() : token.getSID().getIssuer().toString());
                    s.addProperty("timestampGenTime", token.getTimeStampInfo().getGenTime().toInstant().toString());
                } catch (Exception e) {
                    warnings.add("Signer " + index + ": the timestamp token cannot be read");
                }
            }
            signers.add(s);
            Kind kind = null;
            try {
                kind = cert == null ? null : kind(BouncyCastleProvider.getPublicKey(cert.getSubjectPublicKeyInfo()));
            } catch (Exception e) {
                // unknown key type: kty/alg stay unset
            }
            required.add(requiredKey("SIGNATURE_VERIFICATION", kind == null ? null : kind.kty(), kind == null ? null : kind.alg(),
                    "Private key of signer " + index + (cert == null ? "" : " (" + cert.getSubject() + ")")
                            + ", imported, to sign the JWS"));
            index++;
        }
    }

    private static JsonObject requiredKey(String purpose, String kty, String alg, String description) {
        JsonObject k = new JsonObject();
        k.addProperty("purpose", purpose);
        if (kty != null) {
            k.addProperty("kty", kty);
        }
        if (alg != null) {
            k.addProperty("alg", alg);
        }
        k.addProperty("description", description);
        return k;
    }

    // ---- PKCS#7 / CMS conversion ----

    /**
     * JOSE text for a SignedData (JWS signed by the imported key matching the verified signer certificate) or an
     * EnvelopedData (opened with decryptionKid, then JWE to that key; JWS-in-JWE when it holds a SignedData).
     * targetFormat AUTO|JWS|JWE|JWE_JWS_NESTED, serialization AUTO|COMPACT|JSON (General JSON).
     */
    static String convert(byte[] der, String decryptionKid, String targetFormat, String serialization, Keys keys) {
        Message m = read(der);
        String target = targetFormat == null ? "AUTO" : targetFormat;
        boolean json = "JSON".equals(serialization);
        if (m.info().getContentType().equals(CMSObjectIdentifiers.signedData)) {
            String jws = jws(signedData(m.info()), keys);
            switch (target) {
                case "AUTO", "JWS" -> {
                    return json ? generalJws(jws) : jws;
                }
                case "JWE_JWS_NESTED" -> {
                    if (decryptionKid == null) {
                        throw new HttpError(400, "JWE_JWS_NESTED needs decryptionKid, the key to encrypt to");
                    }
                    String jwe = KeyCrypto.encryptCompact(keys.use(decryptionKid, "encrypt"), jws.getBytes(StandardCharsets.US_ASCII));
                    return json ? generalJwe(jwe) : jwe;
                }
                default -> throw new HttpError(400, "A SignedData converts to JWS or JWE_JWS_NESTED, not " + target);
            }
        }
        if (decryptionKid == null) {
            throw new HttpError(400, "An EnvelopedData needs decryptionKid");
        }
        KeyRecord key = keys.use(decryptionKid, "decrypt");
        byte[] plain = decrypt(envelopedData(m.info()), key);
        CMSSignedData inner = innerSignedData(EnvelopedData.getInstance(m.info().getContent()), plain);
        if (target.equals("AUTO")) {
            target = inner != null ? "JWE_JWS_NESTED" : "JWE";
        }
        byte[] payload = switch (target) {
            case "JWE" -> plain;
            case "JWE_JWS_NESTED" -> {
                if (inner == null) {
                    throw new HttpError(400, "The EnvelopedData holds no SignedData; use targetFormat JWE");
                }
                yield jws(inner, keys).getBytes(StandardCharsets.US_ASCII);
            }
            default -> throw new HttpError(400, "An EnvelopedData converts to JWE or JWE_JWS_NESTED, not " + target);
        };
        String jwe = KeyCrypto.encryptCompact(keys.use(decryptionKid, "encrypt"), payload);
        return json ? generalJwe(jwe) : jwe;
    }

    /** Verifies every signer with its embedded certificate, then signs the content with the first matching imported key. */
    private static String jws(CMSSignedData sd, Keys keys) {
        if (sd.getSignedContent() == null) {
            throw new HttpError(400, "The signed content is detached; only encapsulated content can be converted");
        }
        KeyRecord signer = null;
        for (SignerInformation si : sd.getSignerInfos().getSigners()) {
            X509CertificateHolder cert = certificateOf(sd, si);
            if (cert == null) {
                throw new HttpError(400, "The signer certificate is not embedded; the signature cannot be verified");
            }
            if (!verifies(si, cert)) {
                throw new HttpError(400, "The CMS signature of " + cert.getSubject() + " does not verify");
            }
            if (signer == null) {
                signer = keyFor(cert, keys);
            }
        }
        if (signer == null) {
            throw new HttpError(400, "No imported key matches a signer certificate; import the signer's keystore first");
        }
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        try {
            sd.getSignedContent().write(content);
        } catch (Exception e) {
            throw new HttpError(400, "The signed content cannot be read: " + e.getMessage());
        }
        return KeyCrypto.signCompact(keys.use(signer.kid, "sign"), content.toByteArray());
    }

    private static byte[] decrypt(CMSEnvelopedData ed, KeyRecord key) {
        if (key.privateKey == null) {
            throw new HttpError(400, "Key " + key.kid + " has no private key to open an EnvelopedData");
        }
        // Recipients named by issuer and serial cannot be matched without the certificate, so each one is tried.
        for (RecipientInformation ri : ed.getRecipientInfos().getRecipients()) {
            Recipient r = ri instanceof KeyTransRecipientInformation ? new JceKeyTransEnvelopedRecipient(key.privateKey).setProvider(BC)
                    : ri instanceof KeyAgreeRecipientInformation ? new JceKeyAgreeEnvelopedRecipient(key.privateKey).setProvider(BC)
                    : null;
            if (r == null) {
                continue;
            }
            try {
                return ri.getContent(r);
            } catch (CMSException | RuntimeException e) {
                // not this recipient: try the next
            }
        }
        throw new HttpError(400, "No recipient of the EnvelopedData matches key " + key.kid);
    }

    /** The SignedData inside decrypted content: a bare SignedData (content type signedData) or a ContentInfo; else null. */
    private static CMSSignedData innerSignedData(EnvelopedData raw, byte[] plain) {
        try {
            if (raw.getEncryptedContentInfo().getContentType().equals(CMSObjectIdentifiers.signedData)) {
                return new CMSSignedData(new ContentInfo(CMSObjectIdentifiers.signedData, SignedData.getInstance(plain)));
            }
            ContentInfo ci = ContentInfo.getInstance(ASN1Primitive.fromByteArray(plain));
            return ci.getContentType().equals(CMSObjectIdentifiers.signedData) ? new CMSSignedData(ci) : null;
        } catch (Exception e) {
            return null;
        }
    }

    // ---- helpers ----

    /** DER, PEM or Base64 text of a ContentInfo holding a SignedData or an EnvelopedData. */
    private static Message read(byte[] bytes) {
        String encoding = "DER";
        ContentInfo ci;
        try {
            byte[] der = bytes;
            if (bytes.length > 0 && bytes[0] != 0x30) {
                String text = new String(bytes, StandardCharsets.US_ASCII).trim();
                encoding = text.startsWith("-----BEGIN") ? "PEM" : "BASE64";
                der = Base64.getMimeDecoder().decode(text.replaceAll("-----[A-Z0-9 ]+-----", ""));
            }
            ci = ContentInfo.getInstance(ASN1Primitive.fromByteArray(der));
        } catch (Exception e) {
            throw new HttpError(400, "Not a PKCS#7 / CMS message: " + e.getMessage());
        }
        if (!ci.getContentType().equals(CMSObjectIdentifiers.signedData)
                && !ci.getContentType().equals(CMSObjectIdentifiers.envelopedData)) {
            throw new HttpError(400, "Unsupported PKCS#7 content type " + name(ci.getContentType().getId())
                    + "; only signedData and envelopedData are supported");
        }
        return new Message(ci, encoding);
    }

    private static CMSSignedData signedData(ContentInfo ci) {
        try {
            return new CMSSignedData(ci);
        } catch (Exception e) {
            throw new HttpError(400, "Malformed SignedData: " + e.getMessage());
        }
    }

    private static CMSEnvelopedData envelopedData(ContentInfo ci) {
        try {
            return new CMSEnvelopedData(ci);
        } catch (Exception e) {
            throw new HttpError(400, "Malformed EnvelopedData: " + e.getMessage());
        }
    }

    @SuppressWarnings("unchecked") // SignerId is a raw Selector
    private static X509CertificateHolder certificateOf(CMSSignedData sd, SignerInformation si) {
        Collection<X509CertificateHolder> match = sd.getCertificates().getMatches(si.getSID());
        return match.isEmpty() ? null : match.iterator().next();
    }

    /** Certificates from the signer's up to a self-signed one (or one whose issuer is not embedded). */
    private static int chainLength(CMSSignedData sd, X509CertificateHolder cert) {
        Collection<X509CertificateHolder> all = sd.getCertificates().getMatches(null);
        int length = 1;
        X509CertificateHolder current = cert;
        while (length < all.size() && !current.getIssuer().equals(current.getSubject())) {
            X509CertificateHolder issuer = null;
            for (X509CertificateHolder c : all) {
                if (c.getSubject().equals(current.getIssuer())) {
                    issuer = c;
                }
            }
            if (issuer == null) {
                break;
            }
            current = issuer;
            length++;
        }
        return length;
    }

    private static boolean verifies(SignerInformation si, X509CertificateHolder cert) {
        try {
            return si.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider(BC).build(cert));
        } catch (Exception e) {
            return false;
        }
    }

    /** The key holding the private key for the certificate's public key, or null. */
    private static KeyRecord keyFor(X509CertificateHolder cert, Keys keys) {
        SubjectPublicKeyInfo spki = cert.getSubjectPublicKeyInfo();
        for (KeyRecord k : keys.all()) {
            if (k.privateKey != null && k.publicKey != null
                    && SubjectPublicKeyInfo.getInstance(k.publicKey.getEncoded()).equals(spki)) {
                return k;
            }
        }
        return null;
    }

    private static String pem(X509CertificateHolder cert) {
        java.io.StringWriter out = new java.io.StringWriter();
        try (PemWriter w = new PemWriter(out)) {
            w.writeObject(new PemObject("CERTIFICATE", cert.getEncoded()));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return out.toString();
    }

    /** Algorithm or content-type name for an OID, the OID itself when unknown. */
    private static String name(String oid) {
        ASN1ObjectIdentifier id = new ASN1ObjectIdentifier(oid);
        return CONTENT_TYPES.getOrDefault(oid, NAMES.hasAlgorithmName(id) ? NAMES.getAlgorithmName(id) : oid);
    }

    /** General JSON serialization (RFC 7515 §7.2.1), as AnkaJoseUtil writes it. */
    private static String generalJws(String compact) {
        String[] p = compact.split("\\.", -1);
        JsonObject sig = new JsonObject();
        sig.addProperty("protected", p[0]);
        sig.addProperty("signature", p[2]);
        JsonArray sigs = new JsonArray();
        sigs.add(sig);
        JsonObject general = new JsonObject();
        general.addProperty("payload", p[1]);
        general.add("signatures", sigs);
        return general.toString();
    }

    /** General JSON serialization (RFC 7516 §7.2.1), as AnkaJoseUtil writes it: recipient header = alg and kid. */
    private static String generalJwe(String compact) {
        String[] p = compact.split("\\.", -1);
        JsonObject protectedHeader = JsonParser.parseString(
                new String(Base64.getUrlDecoder().decode(p[0]), StandardCharsets.UTF_8)).getAsJsonObject();
        JsonObject header = new JsonObject();
        for (String name : new String[]{"alg", "kid"}) {
            if (protectedHeader.has(name)) {
                header.add(name, protectedHeader.get(name));
            }
        }
        JsonObject recipient = new JsonObject();
        recipient.add("header", header);
        recipient.addProperty("encrypted_key", p[1]);
        JsonArray recipients = new JsonArray();
        recipients.add(recipient);
        JsonObject general = new JsonObject();
        general.addProperty("protected", p[0]);
        general.add("recipients", recipients);
        general.addProperty("iv", p[2]);
        general.addProperty("ciphertext", p[3]);
        general.addProperty("tag", p[4]);
        return general.toString();
    }

    private static String string(JsonObject o, String name) {
        return o.has(name) && o.get(name).isJsonPrimitive() ? o.get(name).getAsString() : null;
    }
}
