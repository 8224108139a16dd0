/*
 * Migrates legacy CMS (PKCS#7) messages to JOSE through the service. runScenario makes an RSA-2048
 * key pair and a self-signed certificate locally, packs them into a PKCS#12 and imports it under a
 * new kid. It then builds a CMS SignedData and a CMS EnvelopedData over the same content with that
 * key. SignedData goes through the migration workflow into a compact JWS file that is verified.
 * EnvelopedData is analysed and converted to a compact JWE that is decrypted with the imported
 * key. Success needs the JWS to verify and the decrypted bytes to equal the content.
 */
package co.alvovio.ankasecure.sdk.examples;

import co.alvovio.ankasecure.sdk.AuthenticatedSdk;
import co.alvovio.ankasecure.sdk.model.DecryptResult;
import co.alvovio.ankasecure.sdk.model.KeystoreImportSpec;
import co.alvovio.ankasecure.sdk.model.MigrationWorkflowResult;
import co.alvovio.ankasecure.sdk.model.VerifySignatureResult;
import co.alvovio.ankasecure.sdk.util.FileIO;
import co.alvovio.secure.client.model.Pkcs7AnalysisRequest;
import co.alvovio.secure.client.model.Pkcs7AnalysisResponse;
import co.alvovio.secure.client.model.Pkcs7ConversionRequest;
import co.alvovio.secure.client.model.Pkcs7ConversionResponse;
import co.alvovio.secure.client.model.Pkcs7ConversionStreamRequest;

import java.io.ByteArrayOutputStream;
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
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Properties;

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
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

/**
 * Scenario 26 – Migrating PKCS#7 / CMS messages to JOSE.
 *
 * <ol>
 *   <li>Create an RSA-2048 key and certificate locally, import them as PKCS#12.</li>
 *   <li>CMS SignedData ➜ {@code performMigrationWorkflow} ➜ JWS, verified on the service.</li>
 *   <li>CMS EnvelopedData ➜ {@code analyzePkcs7} + {@code convertPkcs7ToJose} ➜ JWE, decrypted.</li>
 * </ol>
 */
public final class ExampleScenario26 {

    private ExampleScenario26() { }

    public static void main(String[] args) {
        System.out.println("===== SCENARIO 26 START =====");
        System.out.println("""
                Purpose :
                  * Move legacy CMS (PKCS#7) signed and enveloped messages to JOSE.
                Steps   :
                  1) Create RSA-2048 PKCS#12 locally and import it
                  2) Build CMS SignedData and EnvelopedData locally
                  3) Migration workflow: SignedData -> JWS, verify JWS
                  4) Analyze + convert: EnvelopedData -> JWE, decrypt JWE
                --------------------------------------------------------------""");
        try {
            ExampleUtil.ensureTempDir(ExampleUtil.TEMP_DIR);
            Properties props = ExampleUtil.loadProperties();
            AuthenticatedSdk sdk = ExampleUtil.authenticate(props);
            runScenario(sdk);
        } catch (Exception ex) {
            ExampleUtil.fatal("Scenario 26 failed", ex);
        }
        System.out.println("===== SCENARIO 26 END =====");
    }

    /**
     * The key must be imported before the CMS steps, because the analysis, conversion and
     * decryption all name it by kid.
     */
    private static void runScenario(AuthenticatedSdk sdk) throws Exception {
        // Needs to be registered before the enveloping steps below, which ask for the "BC"
        // provider by name.
        Security.addProvider(new BouncyCastleProvider());
        byte[] content = "Scenario-26 - legacy CMS content.".getBytes(StandardCharsets.UTF_8);
        // The same password protects the key entry, the stored PKCS#12 and the import request, so
        // the service can open the keystore with it.
        String pwd = "Sc26P12!";

        /* 1 ── local RSA key + certificate, imported as PKCS#12 */
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
        // Uses the default provider for RSA, not the BouncyCastle one registered above.
        kpg.initialize(2048);
        KeyPair kp = kpg.generateKeyPair();
        // Used only to sign the certificate; the CMS signer below builds its own ContentSigner.
        ContentSigner certSigner = new JcaContentSignerBuilder("SHA256withRSA").build(kp.getPrivate());
        X500Name dn = new X500Name("CN=Scenario26,O=Demo");
        // Self-signed: issuer and subject are the same dn. The serial is the current time in
        // milliseconds. Validity runs from now for 365 × 86,400,000 ms = 31,536,000,000 ms, which
        // overflows int, hence the long literal.
        X509Certificate cert = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(
                dn, BigInteger.valueOf(System.currentTimeMillis()), new Date(),
                new Date(System.currentTimeMillis() + 365L * 86_400_000L), dn, kp.getPublic()).build(certSigner));
        KeyStore ks = KeyStore.getInstance("PKCS12");
        // Loading with a null stream creates an empty keystore that entries can be added to.
        ks.load(null, pwd.toCharArray());
        // The private key is stored with its certificate as a one-element chain under the alias
        // "key".
        ks.setKeyEntry("key", kp.getPrivate(), pwd.toCharArray(), new Certificate[]{cert});
        ByteArrayOutputStream p12 = new ByteArrayOutputStream();
        // Serialised in memory; only its Base64 form is sent to the service.
        ks.store(p12, pwd.toCharArray());

        String kid = "sc26_rsa2048_" + System.currentTimeMillis();
        sdk.importKeystore(new KeystoreImportSpec()
                .setKid(kid)
                .setPassword(pwd)
                .setKeystoreContent(Base64.getEncoder().encodeToString(p12.toByteArray())));
        System.out.println("[1] PKCS#12 imported        -> kid = " + kid);

        /* 2 ── CMS messages made locally */
        CMSSignedDataGenerator sGen = new CMSSignedDataGenerator();
        // Signs with SHA256withRSA under the same private key the service now holds, identifying
        // the signer by cert.
        sGen.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(
                new JcaDigestCalculatorProviderBuilder().build())
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(kp.getPrivate()), cert));
        // Embeds the certificate in the SignedData so the signer's public key travels with the
        // message.
        sGen.addCertificates(new JcaCertStore(List.of(cert)));
        Path signedP7 = ExampleUtil.TEMP_DIR.resolve("scenario26_signed.p7s");
        // The true argument encapsulates the content inside the SignedData (attached), so the
        // workflow has the payload to carry into the JWS.
        Files.write(signedP7, sGen.generate(new CMSProcessableByteArray(content), true).getEncoded());

        CMSEnvelopedDataGenerator eGen = new CMSEnvelopedDataGenerator();
        // Key-transport recipient built from the certificate's RSA public key, so only the
        // matching private key can unwrap the content key.
        eGen.addRecipientInfoGenerator(new JceKeyTransRecipientInfoGenerator(cert).setProvider("BC"));
        // Content is encrypted with AES-256-CBC; the enveloped bytes stay in memory and go to the
        // service as Base64.
        byte[] enveloped = eGen.generate(new CMSProcessableByteArray(content),
                new JceCMSContentEncryptorBuilder(CMSAlgorithm.AES256_CBC).setProvider("BC").build()).getEncoded();
        System.out.println("[2] CMS SignedData          -> " + signedP7.toAbsolutePath());
        System.out.println("    CMS EnvelopedData       (" + enveloped.length + " bytes)");

        /* 3 ── SignedData through the migration workflow */
        Path jwsFile = ExampleUtil.TEMP_DIR.resolve("scenario26_signed.jws");
        // The file is sent in with a request for compact JWS, and the workflow writes its output
        // to jwsFile, which is read back just below.
        MigrationWorkflowResult wf = sdk.performMigrationWorkflow(signedP7.toFile(),
                new Pkcs7ConversionStreamRequest()
                        .serialization(Pkcs7ConversionStreamRequest.SerializationEnum.COMPACT)
                        .targetFormat(Pkcs7ConversionStreamRequest.TargetFormatEnum.JWS),
                jwsFile.toFile());
        System.out.println("[3] Workflow result         -> " + wf);
        // Printed for information only; the key was already imported in step 1 either way.
        System.out.println("    Key material needed     : " + wf.requiresKeyImport() + " (imported in step 1)");
        // trim removes surrounding whitespace such as a trailing newline, so only the compact
        // token is verified.
        VerifySignatureResult vr = sdk.verifySignature(FileIO.readUtf8(jwsFile).trim());
        ExampleUtil.printVerifyMeta("JWS FROM SIGNED DATA", vr);

        /* 4 ── EnvelopedData through analyse + convert */
        String envB64 = Base64.getEncoder().encodeToString(enveloped);
        // Analysis is given the decryption kid along with the Base64 message.
        Pkcs7AnalysisResponse analysis = sdk.analyzePkcs7(new Pkcs7AnalysisRequest()
                .pkcs7Data(envB64)
                .decryptionKid(kid));
        // A null recipient list is reported as 0 rather than failing on size().
        System.out.println("[4] Analysis                -> " + analysis.getDetectedFormat().getStructure()
                + ", recipients = " + (analysis.getRecipients() == null ? 0 : analysis.getRecipients().size()));
        // Sends the same Base64 message and kid, asking for compact JWE output.
        Pkcs7ConversionResponse conv = sdk.convertPkcs7ToJose(new Pkcs7ConversionRequest()
                .pkcs7Data(envB64)
                .decryptionKid(kid)
                .targetFormat(Pkcs7ConversionRequest.TargetFormatEnum.JWE)
                .serialization(Pkcs7ConversionRequest.SerializationEnum.COMPACT));
        System.out.println("    Converted               -> " + conv.getDetectedFormat() + " -> " + conv.getTargetFormat());
        // The converted JWE is decrypted on the service with no kid argument.
        DecryptResult dec = sdk.decrypt(conv.getJoseOutput());
        ExampleUtil.printDecryptMeta(dec);

        // Byte comparison against the content used to build both CMS messages.
        boolean decrypted = Arrays.equals(content, dec.getDecryptedData());
        // Both migrations must succeed: a verified JWS from the SignedData and a JWE that decrypts
        // to the original content.
        System.out.println(vr.isValid() && decrypted
                ? "SUCCESS - JWS verified and JWE decrypted to the original content."
                : "FAILURE - migrated JOSE output did not verify or decrypt.");
    }
}
