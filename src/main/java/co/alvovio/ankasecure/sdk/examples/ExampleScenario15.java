/*
 * Stream-signs a file with ML-DSA-87 and verifies the detached signature from the exported public
 * key alone. It generates an exportable key, writes its export to a JSON file, and signs the data
 * file into a binary signature file. It then reads the JSON back into an ExportedKeySpec using a
 * Gson instance with ZonedDateTime adapters. The signature bytes are Base64-encoded and passed to
 * verifySignatureUtilityStream together with the key's kty, alg and public key and the data file,
 * with no kid. Because the public key comes from the JSON round trip, exportKey must write the
 * file before readExportedKey can run.
 */
package co.alvovio.ankasecure.sdk.examples;

import co.alvovio.ankasecure.sdk.AuthenticatedSdk;
import co.alvovio.ankasecure.sdk.model.ExportedKeySpec;
import co.alvovio.ankasecure.sdk.model.SignResult;
import co.alvovio.ankasecure.sdk.model.VerifySignatureResult;
import co.alvovio.ankasecure.sdk.util.FileIO;
import co.alvovio.secure.client.model.KeyRequest;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.io.IOException;
import java.io.Reader;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.Properties;

/**
 * Scenario 15 – Streamed signing and verification with ML-DSA-87.
 *
 * <ol>
 *   <li>Generate ML-DSA-87 key.</li>
 *   <li>Export public metadata.</li>
 *   <li>Stream-sign a file → detached JWS (binary).</li>
 *   <li>Stream-verify signature with
 *       {@code verifySignatureUtilityStream()}.</li>
 * </ol>
 */
public final class ExampleScenario15 {

    /**
     * Private constructor, so the class is used only through its static main.
     */
    private ExampleScenario15() {
    }

    public static void main(String[] args) {
        System.out.println("===== SCENARIO 15 START =====");

        System.out.println("""
                Purpose :
                  * Stream-sign a file with ML-DSA-87.
                  * Verify the detached JWS using only the exported public key.
                Steps   :
                  1) Generate ML-DSA-87 key
                  2) Export metadata
                  3) Stream-sign file
                  4) Stream-verify with utility
                --------------------------------------------------------------""");

        try {
            // The temp directory must exist before any payload, key JSON or signature file is
            // written.
            ExampleUtil.ensureTempDir(ExampleUtil.TEMP_DIR);
            Properties props = ExampleUtil.loadProperties();
            AuthenticatedSdk sdk = ExampleUtil.authenticate(props);
            runScenario(sdk);
        } catch (Exception ex) {
            ExampleUtil.fatal("Scenario 15 failed", ex);
        }

        System.out.println("===== SCENARIO 15 END =====");
    }

    private static void runScenario(AuthenticatedSdk sdk) throws Exception {
        /* Prepare sample payload file ------------------------------------- */
        Path data = ExampleUtil.TEMP_DIR.resolve("scenario15_data.txt");
        // The payload is written as UTF-8, and the same file is later streamed to both the signing
        // and the verifying call.
        FileIO.writeUtf8(data, "Scenario-15 payload – streamed ML-DSA-87 demo.");
        System.out.println("[1] Data file prepared       -> " + data.toAbsolutePath());

        /* Generate key & export metadata ---------------------------------- */
        String kid = "sc15_dsa87_" + System.currentTimeMillis();
        // The key is generated as exportable, and its export below supplies everything the
        // verifier receives.
        sdk.generateKey(new KeyRequest()
                .kid(kid)
                .kty("ML-DSA")
                .alg("ML-DSA-87")
                .exportable(true));
        System.out.println("[2] Key generated            -> kid = " + kid);

        Path keyJson = ExampleUtil.TEMP_DIR.resolve("scenario15_key.json");
        // This overload writes the export straight to keyJson, which readExportedKey parses later.
        sdk.exportKey(kid, keyJson);
        System.out.println("[3] Metadata exported        -> " + keyJson.toAbsolutePath());

        /* Stream-sign file ------------------------------------------------- */
        Path sig = ExampleUtil.TEMP_DIR.resolve("scenario15_detached.sig");
        // Produces a detached signature in sig. The data file is not modified and is read again
        // during verification.
        SignResult sMeta = sdk.signFileStream(kid, data, sig);
        System.out.println("[4] File signed              -> " + sig.toAbsolutePath());
        ExampleUtil.printSignMeta(sMeta);

        /* Read public key from JSON ---------------------------------------- */
        ExportedKeySpec pub = readExportedKey(keyJson);
        // The whole signature file is read into memory and encoded with standard Base64 with
        // padding, because the utility verifier takes the signature as a string.
        String sigB64 = Base64.getEncoder().encodeToString(Files.readAllBytes(sig));

        /* Stream-verify with utility --------------------------------------- */
        VerifySignatureResult vMeta = sdk.verifySignatureUtilityStream(
                pub.getKty(), pub.getAlg(), pub.getPublicKey(), sigB64, data);

        // String concatenation prints the boolean as true or false.
        System.out.println("[5] Signature valid?         -> " + vMeta.isValid());
        ExampleUtil.printVerifyMeta(vMeta);

        // The verdict comes from isValid() alone. An invalid signature prints FAILURE and does not
        // throw.
        System.out.println(vMeta.isValid()
                ? "[6] SUCCESS - signature verified."
                : "[6] FAILURE - signature invalid.");
    }

    /* ----------------------------------------------------------------- */
    private static ExportedKeySpec readExportedKey(Path json) throws IOException {
        // Reads the file explicitly as UTF-8, the same encoding that was assumed when writing text
        // elsewhere in these examples.
        try (Reader r = Files.newBufferedReader(json, StandardCharsets.UTF_8)) {
            Gson gson = new GsonBuilder()
                    .disableHtmlEscaping()
                    .registerTypeAdapter(ZonedDateTime.class,
                            (JsonDeserializer<ZonedDateTime>) (el, t, ctx) -> {
                                String s = el.getAsString();
                                // A blank date string becomes null instead of failing. Any other
                                // value must carry a zone offset, such as a value ending in
                                // +02:00; a value without an offset throws DateTimeParseException,
                                // which aborts the scenario.
                                return (s == null || s.isBlank())
                                        ? null
                                        : ZonedDateTime.parse(s,
                                        DateTimeFormatter.ISO_OFFSET_DATE_TIME);
                            })
                    .registerTypeAdapter(ZonedDateTime.class,
                            (JsonSerializer<ZonedDateTime>) (src, t, ctx) ->
                                    src == null ? JsonNull.INSTANCE :
                                            new JsonPrimitive(src.format(
                                                    DateTimeFormatter.ISO_OFFSET_DATE_TIME)))
                    .create();

            // Gson maps JSON fields onto ExportedKeySpec by field name, using the ZonedDateTime
            // adapter for date fields. getKty, getAlg and getPublicKey then return whatever the
            // export held for those fields.
            return gson.fromJson(r, ExportedKeySpec.class);
        }
    }
}
