/*
 * Generates an exportable ML-KEM-1024 key on the service, exports its metadata to a JSON file in
 * the temp directory, reads that file back with Gson, and encrypts a small text file to a detached
 * JWE using only the kty, alg and Base64 public key taken from the JSON. main prepares the temp
 * directory, loads properties and authenticates, then hands the authenticated SDK to runScenario;
 * any exception from those steps goes to ExampleUtil.fatal. The export must happen before
 * readMetadata, because the JSON that readMetadata parses is the file exportKey writes.
 */
package co.alvovio.ankasecure.sdk.examples;

import co.alvovio.ankasecure.sdk.AuthenticatedSdk;
import co.alvovio.ankasecure.sdk.model.EncryptResult;
import co.alvovio.ankasecure.sdk.model.ImportKeySpec;
import co.alvovio.ankasecure.sdk.util.FileIO;
import co.alvovio.secure.client.model.KeyRequest;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializer;

import java.io.IOException;
import java.io.Reader;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Properties;

/**
 * Scenario 16 – Streaming encryption with ML‑KEM‑1024
 * ===================================================
 *
 * <p><strong>Purpose :</strong></p>
 * <ul>
 *   <li>Generate an ML‑KEM‑1024 key.</li>
 *   <li>Export its Base64 {@code publicKey}.</li>
 *   <li>Encrypt a file in streaming (detached JWE) mode with only that key.</li>
 * </ul>
 *
 * <p><strong>Steps :</strong></p>
 * <ol>
 *   <li>Generate PQC key</li>
 *   <li>Export key metadata</li>
 *   <li>Utility-stream encrypt</li>
 * </ol>
 */
public final class ExampleScenario16 {

    /**
     * Private constructor: the class is only run through its static main.
     */
    private ExampleScenario16() { }

    public static void main(String[] args) {
        System.out.println("===== SCENARIO 16 START =====");
        System.out.println("""
                Purpose :
                  * Generate an ML-KEM-1024 key.
                  * Export its Base64 publicKey.
                  * Encrypt a file in streaming (detached JWE) mode with only that key.
                Steps   :
                  1) Generate PQC key
                  2) Export key metadata
                  3) Utility-stream encrypt
                --------------------------------------------------------------""");
        try {
            ExampleUtil.ensureTempDir(ExampleUtil.TEMP_DIR);
            Properties props = ExampleUtil.loadProperties();
            AuthenticatedSdk sdk = ExampleUtil.authenticate(props);
            // The temp directory is set up before runScenario, which writes the key JSON,
            // plaintext and ciphertext under ExampleUtil.TEMP_DIR.
            runScenario(sdk);
        } catch (Exception ex) {
            ExampleUtil.fatal("Scenario 16 failed", ex);
        }
        System.out.println("===== SCENARIO 16 END =====");
    }

    private static void runScenario(AuthenticatedSdk sdk) throws Exception {

        /* 1 ── Generate key */
        String kid = "sc16_kem1024_" + System.currentTimeMillis();
        // The kid ends in the current epoch milliseconds, so runs at least a millisecond apart
        // request different key ids; the key is asked for as exportable because step 2 exports it.
        sdk.generateKey(new KeyRequest()
                .kid(kid)
                .kty("ML-KEM")
                .alg("ML-KEM-1024")
                .exportable(true));
        System.out.println("[1] Key generated            -> kid = " + kid);

        /* 2 ── Export key metadata */
        Path metaJson = ExampleUtil.TEMP_DIR.resolve("scenario16_key.json");
        // Writes the key's metadata to scenario16_key.json; readMetadata below parses this same
        // file, so steps 2 and 4 share the path.
        sdk.exportKey(kid, metaJson);
        System.out.println("[2] Metadata exported        -> " + metaJson.toAbsolutePath());

        /* 3 ── Prepare sample data file */
        Path data = ExampleUtil.TEMP_DIR.resolve("scenario16_plain.txt");
        FileIO.writeUtf8(
                data,
                "Scenario 16 – ML-KEM-1024 utility-stream demo.");
        System.out.println("[3] Data file prepared       -> " + data.toAbsolutePath());

        /* 4 ── Extract public key from metadata JSON */
        ImportKeySpec meta = readMetadata(metaJson);
        String pubKeyB64 = meta.getPublicKey();
        // A null or blank publicKey is passed to ExampleUtil.fatal with no cause exception, since
        // without it there is no key to encrypt to.
        if (pubKeyB64 == null || pubKeyB64.isBlank()) {
            ExampleUtil.fatal("Exported JSON missing publicKey", null);
        }

        /* 5 ── Detached utility-stream encryption */
        Path cipher = ExampleUtil.TEMP_DIR.resolve("scenario16_detached.jwe");
        // No kid is passed: the encryption is driven only by the kty, alg and public key read from
        // the exported JSON, and the detached JWE is written to scenario16_detached.jwe.
        EncryptResult enc = sdk.encryptFileUtilityStream(
                meta.getKty(),
                meta.getAlg(),
                pubKeyB64,
                data,
                cipher);

        System.out.println("[4] Encrypted output         -> " + cipher.toAbsolutePath());
        ExampleUtil.printEncryptMeta(enc);
    }

    /* ============================================================
     * Helpers
     * ========================================================== */

    /** Read metadata JSON into {@link ImportKeySpec}. */
    private static ImportKeySpec readMetadata(Path json) throws IOException {

        // The reader is opened as UTF-8 and closed by try-with-resources whether or not parsing
        // succeeds; an IOException propagates to runScenario and on to main's catch.
        try (Reader r = Files.newBufferedReader(json, StandardCharsets.UTF_8)) {

            // The ZonedDateTime deserializer and serializer both use
            // DateTimeFormatter.ISO_OFFSET_DATE_TIME, which needs an explicit offset in the
            // date-time text.
            Gson gson = new GsonBuilder()
                    .disableHtmlEscaping()
                    .registerTypeAdapter(ZonedDateTime.class,
                            new JsonDeserializer<ZonedDateTime>() {
                                @Override
                                public ZonedDateTime deserialize(
                                        JsonElement el,
                                        Type type,
                                        JsonDeserializationContext ctx) {
                                    return ZonedDateTime.parse(
                                            el.getAsString(),
                                            DateTimeFormatter.ISO_OFFSET_DATE_TIME);
                                }
                            })
                    .registerTypeAdapter(ZonedDateTime.class,
                            (JsonSerializer<ZonedDateTime>) (src, type, ctx) ->
                                    new JsonPrimitive(
                                            src.format(DateTimeFormatter.ISO_OFFSET_DATE_TIME)))
                    .setPrettyPrinting()
                    .create();

            // Maps the parsed JSON object onto ImportKeySpec, whose publicKey, kty and alg getters
            // feed the encryption step.
            return gson.fromJson(r, ImportKeySpec.class);
        }
    }
}
