/*
 * Copies the loaded properties, switches pqc.transport.enabled on in the copy and authenticates
 * with it. It then runs an ordinary key generation and an encrypt/decrypt round trip, printing the
 * result metadata and comparing the bytes. runScenario receives only the SDK, so the transport
 * setting reaches it solely through authentication.
 */
package co.alvovio.ankasecure.sdk.examples;

import co.alvovio.ankasecure.sdk.AuthenticatedSdk;
import co.alvovio.ankasecure.sdk.model.DecryptResult;
import co.alvovio.ankasecure.sdk.model.EncryptResult;
import co.alvovio.ankasecure.sdk.model.KeyMetadata;
import co.alvovio.secure.client.model.KeyRequest;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Properties;

/**
 * Scenario 34 – Post-quantum protected transport.
 *
 * <p>With {@code pqc.transport.enabled=true} the SDK runs an ML-KEM handshake with the service
 * before its first request body, then encrypts request bodies and decrypts response bodies with
 * the session key (streaming and interoperability uploads excepted). The calls themselves are
 * unchanged.</p>
 */
public final class ExampleScenario34 {

    /**
     * Private, so the class is used only through its static main.
     */
    private ExampleScenario34() { }

    public static void main(String[] args) {
        System.out.println("===== SCENARIO 34 START =====");
        System.out.println("""
                Purpose :
                  * Run ordinary calls over the post-quantum protected transport.
                Steps   :
                  1) Copy the properties with pqc.transport.enabled=true
                  2) Authenticate (ML-KEM handshake before the first body)
                  3) Generate ML-KEM-768 key
                  4) Encrypt / decrypt through the protected transport
                  5) Validate round trip
                --------------------------------------------------------------""");
        try {
            ExampleUtil.ensureTempDir(ExampleUtil.TEMP_DIR);
            Properties props = ExampleUtil.loadProperties();
            // The loaded properties stay untouched; only the copy turns the transport on.
            Properties pqcProps = new Properties();
            // putAll brings over every loaded entry, so the copy keeps all the other settings
            // needed to authenticate.
            pqcProps.putAll(props);
            // Setting the flag after putAll makes it win over any value the loaded file had for
            // the same key; in the reverse order the file's value would overwrite it.
            pqcProps.setProperty("pqc.transport.enabled", "true");
            // The value is read back from the copy, so the printout shows what authenticate
            // actually receives.
            System.out.println("[1] Transport enabled       -> pqc.transport.enabled = "
                    + pqcProps.getProperty("pqc.transport.enabled"));
            AuthenticatedSdk sdk = ExampleUtil.authenticate(pqcProps);
            runScenario(sdk);
        } catch (Exception ex) {
            ExampleUtil.fatal("Scenario 34 failed", ex);
        }
        System.out.println("===== SCENARIO 34 END =====");
    }

    private static void runScenario(AuthenticatedSdk sdk) throws Exception {
        // Reached only after authenticate returned without throwing.
        System.out.println("[2] Authenticated over PQC transport");

        /* 3 ── key */
        String kid = "sc34_mlkem768_" + System.currentTimeMillis();
        KeyMetadata meta = sdk.generateKey(new KeyRequest()
                .kid(kid)
                .kty("ML-KEM")
                .alg("ML-KEM-768"));
        System.out.println("[3] Key generated           -> kid = " + meta.getKid() + ", status = " + meta.getStatus());

        /* 4 ── round trip, bodies protected by the session key */
        byte[] plaintext = "Scenario-34 - sent inside the PQC transport.".getBytes(StandardCharsets.UTF_8);
        // Encrypts under the locally built kid rather than meta.getKid().
        EncryptResult enc = sdk.encrypt(kid, plaintext);
        // Prints the length of the JWE string in characters, not the length of the plaintext.
        System.out.println("[4] JWE created             (length = " + enc.getJweToken().length() + ")");
        ExampleUtil.printEncryptMeta(enc);
        DecryptResult dec = sdk.decrypt(enc.getJweToken());
        // Decoded as UTF-8 to mirror how the plaintext was encoded.
        System.out.println("    Decrypted text          : " + new String(dec.getDecryptedData(), StandardCharsets.UTF_8));
        // The byte comparison below decides the outcome; the printed text does not.
        ExampleUtil.printDecryptMeta(dec);

        /* 5 ── outcome */
        System.out.println(Arrays.equals(plaintext, dec.getDecryptedData())
                ? "[5] SUCCESS - round trip over the PQC transport matches."
                : "[5] FAILURE - data mismatch over the PQC transport!");
    }
}
