/*
 * Migrates ciphertext from an imported RSA key to an ML-KEM-768 key and checks the result
 * round-trips. It first builds an RSA-2048 key pair with a self-signed certificate locally and
 * stores it in a PKCS#12 file. The file's bytes are Base64-encoded and imported under a
 * timestamped kid, using the same password that protected the file. It exports that key to JSON,
 * reads its publicKey field, and encrypts a plaintext file locally with that public key. Next it
 * generates an ML-KEM-768 key, re-encrypts the RSA ciphertext to that key, decrypts the result,
 * and compares it with the original plaintext. Every intermediate artifact is a file in the temp
 * directory, and each step reads the one written by the step before it.
 */
package co.alvovio.ankasecure.sdk.examples;

import co.alvovio.ankasecure.sdk.AuthenticatedSdk;
import co.alvovio.ankasecure.sdk.model.DecryptResultMetadata;
import co.alvovio.ankasecure.sdk.model.KeystoreImportSpec;
import co.alvovio.ankasecure.sdk.model.ReencryptResult;
import co.alvovio.ankasecure.sdk.util.FileIO;
import co.alvovio.secure.client.model.KeyRequest;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.math.BigInteger;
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
import java.util.Properties;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * Scenario 13 – RSA (PKCS#12) key generation, import, encrypt, re-encrypt,
 * and decryption using Anka services.
 *
 * <ol>
 *   <li>Generate a new RSA-2048 key and store it in PKCS#12.</li>
 *   <li>Import the keystore as a persisted key (decrypt-only).</li>
 *   <li>Encrypt a payload locally with {@code encryptFileUtilityStream()}.</li>
 *   <li>Generate an ML-KEM-768 key.</li>
 *   <li>Call {@code reencryptFileStream()} to upgrade the ciphertext.</li>
 *   <li>Decrypt the re-encrypted file and verify plaintext match.</li>
 * </ol>
 */
public final class ExampleScenario13 {

    /**
     * Private constructor, so the class is used only through its static main.
     */
    private ExampleScenario13() {
    }

    public static void main(String[] args) {
        System.out.println("===== SCENARIO 13 START =====");
        System.out.println("""
                Purpose :
                  * Generate + import a legacy RSA-2048 key.
                  * Encrypt and re-encrypt via ML-KEM-768 migration.
                  * Verify plaintext integrity post-migration.
                Steps   :
                  1) Generate RSA PKCS#12
                  2) Import as decrypt-only key
                  3) Local encrypt → detached ciphertext
                  4) Generate ML-KEM-768 key
                  5) Stream re-encrypt (RSA ➜ KEM)
                  6) Stream decrypt PQC ciphertext
                  7) Validate plaintext match
                ----------------------------------------------------------------""");
        try {
            // The temp directory must exist before runScenario writes the keystore and the
            // ciphertext files into it.
            ExampleUtil.ensureTempDir(ExampleUtil.TEMP_DIR);
            Properties props = ExampleUtil.loadProperties();
            AuthenticatedSdk sdk = ExampleUtil.authenticate(props);
            runScenario(sdk);
        } catch (Exception ex) {
            // Any failure, including a keystore, JSON or SDK error, stops the scenario here, so
            // later files may be missing or left over from an earlier run.
            ExampleUtil.fatal("Scenario 13 failed", ex);
        }
        System.out.println("===== SCENARIO 13 END =====");
    }

    private static void runScenario(AuthenticatedSdk sdk) throws Exception {
        // Fixed file names mean each run writes over the previous run's keystore, ciphertexts and
        // decrypted output.
        Path p12File   = ExampleUtil.TEMP_DIR.resolve("sc13_legacy_rsa.p12");
        Path rsaPubJson = ExampleUtil.TEMP_DIR.resolve("sc13_rsa_pub.json");
        Path plainFile  = ExampleUtil.TEMP_DIR.resolve("sc13_plain.txt");
        Path rsaCt      = ExampleUtil.TEMP_DIR.resolve("sc13_rsa.ct");
        Path kemCt      = ExampleUtil.TEMP_DIR.resolve("sc13_kem.ct");
        Path kemDec     = ExampleUtil.TEMP_DIR.resolve("sc13_kem.dec.txt");
        // The same password is used to protect the key entry, to store the keystore and to unlock
        // it during import. Changing it in only one place would make the import unable to open the
        // file.
        String p12Pwd   = "LegacyP12!";

        /* 1) Generate PKCS#12 */
        generatePkcs12(p12File, p12Pwd);
        // At this point the PKCS#12 file holds one private key entry under the alias "key".
        System.out.println("[1] PKCS#12 created          -> " + p12File.toAbsolutePath());

        /* 2) Import keystore */
        String rsaKid = "sc13_legacy_rsa_" + System.currentTimeMillis();
        // The whole .p12 file is read into memory and encoded with the standard Base64 alphabet
        // with padding, then sent as the keystore content.
        KeystoreImportSpec importSpec = new KeystoreImportSpec()
                .setKid(rsaKid)
                .setPassword(p12Pwd)
                .setKeystoreContent(Base64.getEncoder().encodeToString(Files.readAllBytes(p12File)));
        // After this call the server holds the imported RSA key under rsaKid. Both export and
        // re-encryption below refer to it by that kid.
        sdk.importKeystore(importSpec);
        System.out.println("[2] RSA-2048 key imported     -> kid = " + rsaKid);

        /* 3) Encrypt locally */
        FileIO.writeUtf8(plainFile, "Scenario-13 – legacy RSA ciphertext.");
        System.out.println("[3] Plaintext ready          -> " + plainFile.toAbsolutePath());

        // export public part
        sdk.exportKey(rsaKid, rsaPubJson);
        // Reads the publicKey field from the JSON that exportKey just wrote. If that field is
        // absent, get returns null, getAsString throws a NullPointerException, and the scenario
        // ends in fatal. The value is passed as-is to encryptFileUtilityStream, together with kty
        // RSA and alg RSA-2048, to produce rsaCt.
        String rsaPubB64 = extractPublicKey(rsaPubJson);

        // initial encryption with RSA public key
        sdk.encryptFileUtilityStream(
                "RSA",       // kty
                "RSA-2048",  // alg
                rsaPubB64,
                plainFile,
                rsaCt);
        // rsaCt is the ciphertext that the server must later open with the imported private key.
        System.out.println("    RSA ciphertext created    -> " + rsaCt.toAbsolutePath());

        /* 4) Generate ML-KEM-768 */
        String kemKid = "sc13_kem768_" + System.currentTimeMillis();
        // The ML-KEM-768 key is the re-encryption target. It is requested as exportable, the same
        // way as the other generated keys.
        sdk.generateKey(new KeyRequest()
                .kid(kemKid)
                .kty("ML-KEM")
                .alg("ML-KEM-768")
                .exportable(true));
        System.out.println("[4] ML-KEM-768 key created     -> kid = " + kemKid);

        /* 5) Stream re-encrypt */
        ReencryptResult rr = sdk.reencryptFileStream(
                kemKid, // targetKeyId
                rsaKid, // sourceKeyId
                rsaCt,
                kemCt);

        // reencryptFileStream takes the target kid first and the source kid second. It reads rsaCt
        // and writes kemCt.
        System.out.println("[5] Re-encrypted ciphertext   -> " + kemCt.toAbsolutePath());
        ExampleUtil.printReencryptMeta(rr);

        /* 6) Stream decrypt PQC file */
        DecryptResultMetadata decMeta = sdk.decryptFileStream(kemCt, kemDec);
        System.out.println("[6] Decrypted ML-KEM file     -> " + kemDec.toAbsolutePath());
        // nullSafe is applied because getAlgorithmUsed may be null in the returned metadata.
        System.out.println("    Algorithm used           : " + ExampleUtil.nullSafe(decMeta.getAlgorithmUsed()));

        // Both files are read whole as UTF-8 strings and compared exactly. Any difference, even
        // trailing whitespace, counts as a mismatch.
        boolean match = FileIO.readUtf8(plainFile).equals(FileIO.readUtf8(kemDec));
        System.out.println(match
                ? "[7] SUCCESS – plaintext matches."
                : "[7] FAILURE – plaintext mismatch.");
    }

    /* ------------------------------------------------------------------ */
    private static void generatePkcs12(Path out, String pwd) throws Exception {
        // Registers Bouncy Castle as a JCA provider. If a provider with the same name is already
        // registered, addProvider returns -1 and changes nothing, so repeated calls have no
        // further effect.
        Security.addProvider(new BouncyCastleProvider());
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
        // A 2048-bit modulus matches the RSA-2048 algorithm name passed later to
        // encryptFileUtilityStream.
        kpg.initialize(2048);
        KeyPair kp = kpg.generateKeyPair();
        // PKCS#12 key entries need a certificate chain, so a one-element self-signed chain is
        // created for the private key.
        X509Certificate cert = createSelfSigned(kp, "CN=LegacyRSA,O=Demo");
        KeyStore ks = KeyStore.getInstance("PKCS12");
        // load(null, ...) initializes an empty in-memory keystore. Calling setKeyEntry before any
        // load throws KeyStoreException.
        ks.load(null, pwd.toCharArray());
        ks.setKeyEntry("key", kp.getPrivate(), pwd.toCharArray(), new Certificate[]{cert});
        // newOutputStream with no options creates the file or truncates an existing one, and
        // try-with-resources closes it even if store throws.
        try (OutputStream os = Files.newOutputStream(out)) {
            ks.store(os, pwd.toCharArray());
        }
    }

    /**
     * Builds a self-signed X.509 v3 certificate: the subject and the issuer are the same name, and
     * it is signed with the pair's own private key.
     */
    private static X509Certificate createSelfSigned(KeyPair kp, String dn) throws Exception {
        X500Name subject = new X500Name(dn);
        Instant now = Instant.now();
        Date notBefore = Date.from(now);
        // Validity runs from the current instant to 365 days later.
        Date notAfter = Date.from(now.plus(365, ChronoUnit.DAYS));
        // The signature algorithm is SHA256withRSA, which needs an RSA private key. A key of
        // another type would fail at build time.
        ContentSigner signer = new JcaContentSignerBuilder("SHA256withRSA").build(kp.getPrivate());
        // The serial number is the current epoch milliseconds, so two certificates built in the
        // same millisecond would share a serial.
        X509CertificateHolder holder = new JcaX509v3CertificateBuilder(
                subject,
                BigInteger.valueOf(now.toEpochMilli()),
                notBefore,
                notAfter,
                subject,
                kp.getPublic()
        ).build(signer);
        // Converts the Bouncy Castle holder into a standard java.security X509Certificate for use
        // in the KeyStore chain.
        return new JcaX509CertificateConverter().setProvider(new BouncyCastleProvider()).getCertificate(holder);
    }

    private static String extractPublicKey(Path json) throws IOException {
        // Opens the exported JSON with the UTF-8 default of newBufferedReader. The top-level value
        // must be an object, or getAsJsonObject throws.
        try (Reader r = Files.newBufferedReader(json)) {
            JsonObject o = JsonParser.parseReader(r).getAsJsonObject();
            return o.get("publicKey").getAsString();
        }
    }
}
