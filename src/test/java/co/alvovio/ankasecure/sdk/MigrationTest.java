/*
 * Exercises the SDK's keystore import and its PKCS#7 / CMS analysis and conversion calls against
 * the local service that StandInSupport starts. Most tests first build a fresh RSA-2048 key pair
 * and self-signed certificate with holder, then import it as a PKCS#12 under a kid made unique
 * with System.nanoTime. They then wrap CONTENT in CMS SignedData or EnvelopedData with Bouncy
 * Castle and pass it through the SDK. Results are checked against the material the test generated:
 * certificate serials, the public key encoding, and CONTENT read back from the JWS payload or the
 * decrypted JWE. signIn must run first, because it sets the shared sdk and registers the "BC"
 * provider that the helpers name.
 */
package co.alvovio.ankasecure.sdk;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import co.alvovio.ankasecure.sdk.exception.AnkaSecureSdkException;
import co.alvovio.ankasecure.sdk.model.KeystoreImportResult;
import co.alvovio.ankasecure.sdk.model.KeystoreImportSpec;
import co.alvovio.ankasecure.sdk.model.MigrationWorkflowResult;
import co.alvovio.ankasecure.sdk.model.VerifySignatureResult;
import co.alvovio.secure.client.model.KeystoreImportResponse;
import co.alvovio.secure.client.model.KeystoreImportedKey;
import co.alvovio.secure.client.model.Pkcs7AnalysisRequest;
import co.alvovio.secure.client.model.Pkcs7AnalysisResponse;
import co.alvovio.secure.client.model.Pkcs7AnalysisStreamRequest;
import co.alvovio.secure.client.model.Pkcs7ConversionRequest;
import co.alvovio.secure.client.model.Pkcs7ConversionResponse;
import co.alvovio.secure.client.model.Pkcs7ConversionStreamRequest;
import co.alvovio.secure.client.model.RecipientMetadata;
import co.alvovio.secure.client.model.SignerMetadata;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Base64;
import java.util.Date;
import java.util.List;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.CMSAlgorithm;
import org.bouncycastle.cms.CMSEnvelopedDataGenerator;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientInfoGenerator;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** PKCS#12 import and PKCS#7 / CMS migration jobs of AuthenticatedSdk against the stand-in service. */
class MigrationTest {

    /**
     * Serves as the PKCS#12 store password and as the private-key entry password, and the same
     * string goes to importKeystore; the refusal test breaks it by prefixing "not-".
     */
    private static final String PASSWORD = "p12-secret";
    /**
     * The payload of every CMS structure built here; each conversion is judged by getting exactly
     * these bytes back.
     */
    private static final byte[] CONTENT = "legacy CMS content".getBytes(StandardCharsets.UTF_8);

    /**
     * Shared by all tests and set once in signIn; each test keeps its keys apart through its own
     * kid.
     */
    private static AuthenticatedSdk sdk;

    @TempDir
    Path dir;

    /** An RSA-2048 key pair with its self-signed certificate, as a PKCS#12 would hold it. */
    private record Holder(KeyPair pair, X509Certificate cert) {
    }

    /**
     * Adding the provider has to come before any helper runs, since the certificate converter,
     * signers and CMS builders ask for the provider "BC" by name and the lookup fails without it.
     */
    @BeforeAll
    static void signIn() {
        Security.addProvider(new BouncyCastleProvider());
        sdk = StandInSupport.sdk();
    }

    /**
     * Issuer and subject are the same name and the certificate is signed with its own private key,
     * so it is self-signed. The serial is the current epoch millisecond, which the analysis tests
     * compare in hex. Validity starts an hour in the past and runs for a year.
     */
    private static Holder holder(String cn) throws Exception {
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
        kpg.initialize(2048);
        KeyPair kp = kpg.generateKeyPair();
        X500Name name = new X500Name("CN=" + cn + ",O=Test");
        Instant now = Instant.now();
        X509Certificate cert = new JcaX509CertificateConverter().setProvider("BC").getCertificate(
                new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(now.toEpochMilli()), Date.from(now.minus(1, ChronoUnit.HOURS)),
                        Date.from(now.plus(365, ChronoUnit.DAYS)), name, kp.getPublic())
                        .build(new JcaContentSignerBuilder("SHA256withRSA").build(kp.getPrivate())));
        return new Holder(kp, cert);
    }

    /**
     * Builds an in-memory PKCS#12 with one private-key entry under the alias "key", together with
     * its one-certificate chain, and returns it in standard (not URL-safe) Base64, the form handed
     * to setKeystoreContent.
     */
    private static String pkcs12(Holder h) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        // Loading from null creates an empty store, and a KeyStore must be loaded before
        // setKeyEntry accepts entries.
        ks.load(null, PASSWORD.toCharArray());
        ks.setKeyEntry("key", h.pair().getPrivate(), PASSWORD.toCharArray(), new Certificate[] {h.cert()});
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ks.store(out, PASSWORD.toCharArray());
        return Base64.getEncoder().encodeToString(out.toByteArray());
    }

    /** Imports a fresh PKCS#12 key under a fresh kid. */
    private static String imported(Holder h) throws Exception {
        // The nanoTime suffix keeps kids distinct across tests that share one service. The import
        // itself is the side effect callers need, even when they ignore the returned kid.
        String kid = "mig_rsa_" + System.nanoTime();
        sdk.importKeystore(new KeystoreImportSpec().setKid(kid).setPassword(PASSWORD).setKeystoreContent(pkcs12(h)));
        return kid;
    }

    /**
     * One signer (the holder's key and certificate, SHA256withRSA), and its certificate goes into
     * the structure's certificate set.
     */
    private static byte[] signedData(Holder h) throws Exception {
        CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
        gen.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().setProvider("BC").build())
                .build(new JcaContentSignerBuilder("SHA256withRSA").setProvider("BC").build(h.pair().getPrivate()), h.cert()));
        gen.addCertificates(new JcaCertStore(List.of(h.cert())));
        // Passing true encapsulates CONTENT inside the SignedData, which the conversion tests rely
        // on when they read CONTENT from the JWS payload.
        return gen.generate(new CMSProcessableByteArray(CONTENT), true).getEncoded();
    }

    /**
     * One key-transport recipient identified by the holder's certificate, with AES-256-CBC content
     * encryption, so only that holder's private key can unwrap it.
     */
    private static byte[] envelopedData(Holder recipient) throws Exception {
        CMSEnvelopedDataGenerator gen = new CMSEnvelopedDataGenerator();
        gen.addRecipientInfoGenerator(new JceKeyTransRecipientInfoGenerator(recipient.cert()).setProvider("BC"));
        return gen.generate(new CMSProcessableByteArray(CONTENT),
                new JceCMSContentEncryptorBuilder(CMSAlgorithm.AES256_CBC).setProvider("BC").build()).getEncoded();
    }

    private static String b64(byte[] b) {
        return Base64.getEncoder().encodeToString(b);
    }

    /**
     * Checks three things: the service accepts the token, it names the imported kid as the
     * verifying key, and the payload equals CONTENT. For "h.p.s", split gives [h, p, s], and p is
     * base64url-decoded and compared.
     */
    private static void assertVerifiesWithContent(String jws, String kid) {
        VerifySignatureResult vr = sdk.verifySignature(jws);
        assertTrue(vr.isValid());
        assertEquals(kid, vr.getActualKeyUsed());
        assertArrayEquals(CONTENT, Base64.getUrlDecoder().decode(jws.split("\\.")[1]));
    }

    /**
     * Accepts 400 through 499 inclusive, and puts the actual status into the failure message.
     */
    private static void assert4xx(AnkaSecureSdkException ex) {
        assertTrue(ex.getHttpStatus() >= 400 && ex.getHttpStatus() < 500, "status " + ex.getHttpStatus());
    }

    /**
     * A one-entry PKCS#12 must report exactly one detected, imported and non-failed key. The
     * exported public key must equal the local key's X.509 encoding in standard Base64, which
     * shows the stored key is the one from the file.
     */
    @Test
    void importKeystoreMakesThePrivateKeyEntryAKey() throws Exception {
        Holder h = holder("Import");
        String kid = "mig_rsa_" + System.nanoTime();

        KeystoreImportResult result = sdk.importKeystore(
                new KeystoreImportSpec().setKid(kid).setPassword(PASSWORD).setKeystoreContent(pkcs12(h)));

        KeystoreImportResponse r = result.getResponse();
        assertEquals("PKCS12", r.getDetection().getDetectedFormat());
        assertEquals(1, r.getSummary().getTotalKeys());
        assertEquals(1, r.getSummary().getTotalImported());
        assertEquals(0, r.getSummary().getTotalFailed());
        KeystoreImportedKey k = r.getKeys().get(0);
        assertEquals(kid, k.getKid());
        assertEquals("RSA", k.getKty());
        assertEquals("RSA-2048", k.getAlg());
        assertEquals(b64(h.pair().getPublic().getEncoded()), sdk.exportKey(kid).getPublicKey());
    }

    @Test
    void analyzePkcs7DescribesSignedData() throws Exception {
        Holder h = holder("Signer");
        // The import runs before the analysis, though no kid is passed in the request.
        imported(h);

        Pkcs7AnalysisResponse a = sdk.analyzePkcs7(new Pkcs7AnalysisRequest().pkcs7Data(b64(signedData(h))));

        assertEquals("SIGNED_DATA", a.getDetectedFormat().getStructure());
        assertEquals(1, a.getSigners().size());
        SignerMetadata s = a.getSigners().get(0);
        // BigInteger.toString(16) gives lowercase hex without leading zeros, for example 255
        // becomes "ff", and the service's serial has to match that form.
        assertEquals(h.cert().getSerialNumber().toString(16), s.getSerialNumber());
        assertTrue(s.getIssuerDN().contains("CN=Signer"));
        assertEquals(Boolean.TRUE, s.getCertificatePresent());
        assertTrue(a.getRecipients().isEmpty());
        assertEquals("CONVERT_TO_JWS_COMPACT", a.getRecommendations().getMigrationPath().getValue());
        assertTrue(a.getWarnings().isEmpty(), a.getWarnings().toString());
    }

    @Test
    void analyzePkcs7StreamDescribesEnvelopedData() throws Exception {
        Holder h = holder("Recipient");
        String kid = imported(h);
        // The streaming variant reads from a file in the JUnit temp dir and gets decryptionKid
        // naming the recipient's imported key.
        File in = Files.write(dir.resolve("enveloped.p7m"), envelopedData(h)).toFile();

        Pkcs7AnalysisResponse a = sdk.analyzePkcs7Stream(new Pkcs7AnalysisStreamRequest().decryptionKid(kid), in);

        assertEquals("ENVELOPED_DATA", a.getDetectedFormat().getStructure());
        assertEquals(1, a.getRecipients().size());
        RecipientMetadata r = a.getRecipients().get(0);
        assertEquals("KEY_TRANSPORT", r.getRecipientType());
        assertEquals(h.cert().getSerialNumber().toString(16), r.getSerialNumber());
        assertNotNull(a.getContentEncryptionAlgorithm());
        assertTrue(a.getSigners().isEmpty());
    }

    @Test
    void convertPkcs7ToJoseTurnsSignedDataIntoVerifiableJws() throws Exception {
        Holder h = holder("Signer");
        String kid = imported(h);

        // No kid is given, yet assertVerifiesWithContent expects the resulting JWS to report the
        // imported kid.
        Pkcs7ConversionResponse c = sdk.convertPkcs7ToJose(new Pkcs7ConversionRequest()
                .pkcs7Data(b64(signedData(h)))
                .targetFormat(Pkcs7ConversionRequest.TargetFormatEnum.JWS)
                .serialization(Pkcs7ConversionRequest.SerializationEnum.COMPACT));

        assertEquals("SIGNED_DATA", c.getDetectedFormat());
        assertEquals("JWS", c.getTargetFormat());
        assertVerifiesWithContent(c.getJoseOutput(), kid);
    }

    @Test
    void convertPkcs7ToJoseStreamTurnsEnvelopedDataIntoDecryptableJwe() throws Exception {
        Holder h = holder("Recipient");
        String kid = imported(h);
        File in = Files.write(dir.resolve("enveloped.p7m"), envelopedData(h)).toFile();
        File out = dir.resolve("enveloped.jwe").toFile();

        File written = sdk.convertPkcs7ToJoseStream(new Pkcs7ConversionStreamRequest()
                .decryptionKid(kid)
                .targetFormat(Pkcs7ConversionStreamRequest.TargetFormatEnum.JWE)
                .serialization(Pkcs7ConversionStreamRequest.SerializationEnum.COMPACT), in, out);

        // trim drops any trailing newline so the dot count and the decryption see only the token.
        String jwe = Files.readString(written.toPath()).trim();
        // A compact JWE has five dot-separated parts. The limit -1 keeps trailing empty parts, so
        // "a.b.c.d." counts 5 rather than 4.
        assertEquals(5, jwe.split("\\.", -1).length);
        assertArrayEquals(CONTENT, sdk.decrypt(jwe).getDecryptedData());
    }

    @Test
    void migrationWorkflowAnalysesThenConverts() throws Exception {
        Holder h = holder("Signer");
        String kid = imported(h);
        File in = Files.write(dir.resolve("signed.p7s"), signedData(h)).toFile();
        File out = dir.resolve("signed.jws").toFile();

        // One call analyses the input and then converts it; the result carries both the analysis
        // and the written output file.
        MigrationWorkflowResult w = sdk.performMigrationWorkflow(in, new Pkcs7ConversionStreamRequest()
                .targetFormat(Pkcs7ConversionStreamRequest.TargetFormatEnum.JWS)
                .serialization(Pkcs7ConversionStreamRequest.SerializationEnum.COMPACT), out);

        assertEquals("SIGNED_DATA", w.getAnalysis().getDetectedFormat().getStructure());
        assertEquals(1, w.getAnalysis().getSigners().size());
        assertVerifiesWithContent(Files.readString(w.getJoseOutput().toPath()).trim(), kid);
    }

    @Test
    void wrongKeystorePasswordIsRefused() throws Exception {
        KeystoreImportSpec spec = new KeystoreImportSpec().setKid("mig_rsa_" + System.nanoTime())
                .setPassword("not-" + PASSWORD).setKeystoreContent(pkcs12(holder("Import")));

        // assertThrows returns the thrown exception, which is then checked for a client-error
        // status.
        assert4xx(assertThrows(AnkaSecureSdkException.class, () -> sdk.importKeystore(spec)));
        // without a single kid, the alias names the key
        spec.setKid(null).setKidStrategy("USE_ALIAS");
        // The same spec object is reused, so the wrong password and content stay and only the kid
        // handling changes.
        assert4xx(assertThrows(AnkaSecureSdkException.class, () -> sdk.importKeystore(spec)));
    }

    @Test
    void envelopedDataForAnUnknownRecipientIsRefused() throws Exception {
        String kid = imported(holder("Imported"));
        // The EnvelopedData is addressed to a second holder that is never imported, while
        // decryptionKid names an imported key that is not among its recipients.
        byte[] foreign = envelopedData(holder("Stranger"));
        Pkcs7ConversionRequest request = new Pkcs7ConversionRequest().pkcs7Data(b64(foreign)).decryptionKid(kid)
                .targetFormat(Pkcs7ConversionRequest.TargetFormatEnum.JWE);

        assert4xx(assertThrows(AnkaSecureSdkException.class, () -> sdk.convertPkcs7ToJose(request)));
    }
}
