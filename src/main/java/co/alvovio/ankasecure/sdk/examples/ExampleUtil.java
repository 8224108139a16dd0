/*
 * Helpers shared by the example programs: loading client configuration, turning stored encrypted
 * credentials into an authenticated SDK session, reporting fatal errors, preparing the scratch
 * directory, comparing streams and printing result metadata. loadProperties feeds authenticate,
 * which derives an AES key from the stored uuid and salt with PBKDF2, decrypts the client id and
 * secret with AES-GCM, and only then calls the SDK to authenticate. Setup failures go through
 * fatal, which prints a message matched to the error kind and ends the JVM with status 1. The
 * printers only write to standard output and leave the result objects as they were.
 */
package co.alvovio.ankasecure.sdk.examples;

import co.alvovio.ankasecure.sdk.AnkaSecureSdk;
import co.alvovio.ankasecure.sdk.AuthenticatedSdk;
import co.alvovio.ankasecure.sdk.exception.AnkaSecureSdkException;
import co.alvovio.ankasecure.sdk.exception.SdkErrorCode;
import co.alvovio.ankasecure.sdk.internal.util.JsonUtils;
import co.alvovio.ankasecure.sdk.model.DecryptResult;
import co.alvovio.ankasecure.sdk.model.DecryptResultMetadata;
import co.alvovio.ankasecure.sdk.model.DecryptVerifyResult;
import co.alvovio.ankasecure.sdk.model.EncryptResult;
import co.alvovio.ankasecure.sdk.model.ReencryptResult;
import co.alvovio.ankasecure.sdk.model.ResignResult;
import co.alvovio.ankasecure.sdk.model.SignEncryptResult;
import co.alvovio.ankasecure.sdk.model.SignResult;
import co.alvovio.ankasecure.sdk.model.VerifySignatureResult;
import co.alvovio.ankasecure.sdk.model.warning.CryptoWarning;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Common utility helpers for the example scenarios.
 */
public final class ExampleUtil {

    /**
     * Relative path, so the scratch directory is created and read under the process's current
     * working directory.
     */
    public static final Path TEMP_DIR = Path.of("temp_files");

    private static final Logger log = LoggerFactory.getLogger("co.alvovio.cli.dev");

    private ExampleUtil() { }

    /* --------------------------------------------------------------
     * Properties & authentication
     * -------------------------------------------------------------- */
    public static Properties loadProperties() {
        // The three sources are tried in order: ./cli.properties, then the file named by the
        // cli.config system property, then /cli.properties on the classpath. The first one found
        // is loaded alone and returned; values from different sources are never merged.
        Properties props = new Properties();
        File local = new File("cli.properties");
        try {
            if (local.isFile()) {
                try (InputStream in = new FileInputStream(local)) {
                    props.load(in);
                    System.out.println("Loaded config from " + local.getAbsolutePath());
                    return props;
                }
            }
            // If cli.config names a path that is not a regular file, the method moves on to the
            // classpath lookup without reporting anything.
            String sys = System.getProperty("cli.config");
            if (sys != null) {
                File f = new File(sys);
                if (f.isFile()) {
                    try (InputStream in = new FileInputStream(f)) {
                        props.load(in);
                        System.out.println("Loaded config from " + f.getAbsolutePath());
                        return props;
                    }
                }
            }
            try (InputStream in = ExampleUtil.class.getResourceAsStream("/cli.properties")) {
                if (in == null) {
                    fatal("Could not find cli.properties; run 'init' first.", null);
                    // fatal calls System.exit and does not return, but its signature is void. This
                    // throw tells the compiler the branch ends here, so no value is returned on
                    // this path.
                    throw new IllegalStateException("unreachable");
                }
                props.load(in);
                System.out.println("Loaded config from classpath /cli.properties");
                return props;
            }
        } catch (IOException e) {
            // Read errors from any of the three sources reach here and are rethrown unchecked, so
            // callers do not have to declare IOException.
            throw new UncheckedIOException("Failed to load configuration", e);
        }
    }

    /**
     * Needs all four properties written by the init step. The uuid and the hex salt rebuild the
     * AES key, and clientIdEnc and clientSecretEnc are the encrypted credentials. Returns only on
     * success; every failure path ends in fatal.
     */
    public static AuthenticatedSdk authenticate(Properties props) {
        String uuid = props.getProperty("client.uuid");
        String salt = props.getProperty("client.salt");
        String idEnc = props.getProperty("clientIdEnc");
        String secEnc = props.getProperty("clientSecretEnc");

        if (uuid == null || salt == null || idEnc == null || secEnc == null) {
            fatal("CLI not initialised; run 'init' first.", null);
            throw new IllegalStateException("unreachable");
        }

        // The SDK factory gets the whole Properties object, so any connection settings in the same
        // file travel with it.
        AnkaSecureSdk factory = new AnkaSecureSdk(props);
        try {
            byte[] key = deriveKey(uuid, salt);
            String clientId = decryptValue(idEnc, key);
            String secret = decryptValue(secEnc, key);
            AuthenticatedSdk sdk = factory.authenticateApplication(clientId, secret);
            System.out.println("Authenticated clientId=" + clientId);
            return sdk;
        } catch (AnkaSecureSdkException ex) {
            String cleanMsg = getCleanErrorMessage(ex.getHttpStatus(), ex.getResponseBody());
            fatal(MessageFormat.format("Authentication failed: {0}", cleanMsg), ex);
            throw new IllegalStateException("unreachable");
        } catch (Exception ex) {
            fatal("Error decrypting credentials", ex);
            throw new IllegalStateException("unreachable");
        }
    }

    /* --------------------------------------------------------------
     * JSON helper
     * -------------------------------------------------------------- */
    public static String toJson(Object o) {
        return JsonUtils.toJson(o);
    }

    /* --------------------------------------------------------------
     * Crypto helpers for credentials
     * -------------------------------------------------------------- */
    private static byte[] deriveKey(String uuid, String saltHex) {
        // PBKDF2-HMAC-SHA256 with the uuid as the password, 150,000 iterations and a 256-bit
        // output. The result is a 32-byte key, which makes the AES cipher in decryptValue AES-256.
        try {
            byte[] salt = hexToBytes(saltHex);
            PBEKeySpec spec = new PBEKeySpec(uuid.toCharArray(), salt, 150_000, 256);
            SecretKeyFactory f = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");
            return f.generateSecret(spec).getEncoded();
        } catch (Exception e) {
            throw new RuntimeException("Key derivation failed: " + e.getMessage(), e);
        }
    }

    /**
     * Expects an even number of hex digits. Each pair becomes one byte: "3f" gives (3 << 4) + 15 =
     * 63.
     */
    private static byte[] hexToBytes(String hex) {
        int len = hex.length();
        byte[] out = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            out[i / 2] = (byte) ((Character.digit(hex.charAt(i), 16) << 4)
                                 + Character.digit(hex.charAt(i + 1), 16));
        }
        return out;
    }

    /**
     * A blank or null input gives an empty string and no cipher call.
     */
    private static String decryptValue(String base64, byte[] key) throws Exception {
        if (base64 == null || base64.isBlank()) return "";
        // The decoded blob is laid out as a 12-byte GCM IV followed by the ciphertext with its
        // 16-byte (128-bit) tag at the end. doFinal checks the tag, so a wrong key or altered data
        // throws instead of returning garbage.
        byte[] blob = Base64.getDecoder().decode(base64);
        byte[] iv = Arrays.copyOfRange(blob, 0, 12);
        byte[] ct = Arrays.copyOfRange(blob, 12, blob.length);
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
        return new String(c.doFinal(ct), StandardCharsets.UTF_8);
    }

    /* --------------------------------------------------------------
     * HTTP error message cleanup
     * -------------------------------------------------------------- */
    private static String getCleanErrorMessage(int httpStatus, String responseBody) {
        // An HTML error page is replaced by the status text. A short plain body is kept: a 401
        // with body "invalid_client" becomes "HTTP 401: invalid_client". A null body, a body of
        // 200 or more characters, or one containing '<' falls back to the status text.
        if (responseBody != null && (responseBody.contains("<html>") || responseBody.contains("<HTML>"))) {
            return getHttpStatusMessage(httpStatus);
        }
        if (responseBody != null && responseBody.length() < 200 && !responseBody.contains("<")) {
            return "HTTP " + httpStatus + ": " + responseBody.trim();
        }
        return getHttpStatusMessage(httpStatus);
    }

    /**
     * Status 0 is reported as a connection failure. Codes not listed keep only the number, so 418
     * gives "HTTP 418".
     */
    private static String getHttpStatusMessage(int status) {
        return switch (status) {
            case 0 -> "Connection failed (check network, SSL certificates, or server availability)";
            case 400 -> "HTTP 400 - Bad Request";
            case 401 -> "HTTP 401 - Unauthorized";
            case 403 -> "HTTP 403 - Forbidden";
            case 404 -> "HTTP 404 - Not Found";
            case 500 -> "HTTP 500 - Internal Server Error";
            case 502 -> "HTTP 502 - Bad Gateway (service may be unavailable)";
            case 503 -> "HTTP 503 - Service Unavailable";
            case 504 -> "HTTP 504 - Gateway Timeout";
            default -> "HTTP " + status;
        };
    }

    /* --------------------------------------------------------------
     * Fatal helper (uses SDK SdkErrorCode taxonomy)
     * -------------------------------------------------------------- */
    public static void fatal(String msg, Throwable t) {
        // For SDK exceptions the message suffix depends on the error code: timeouts get retry
        // advice, HTTP errors show the status, and other codes show the exception message. Any
        // other throwable adds only its message, and a null throwable prints msg alone.
        if (t instanceof AnkaSecureSdkException ase) {
            SdkErrorCode code = ase.getErrorCode();
            switch (code) {
                case TIMEOUT -> System.err.println(msg + ": network timeout - please retry or increase timeout settings");
                case HTTP -> System.err.println(MessageFormat.format("{0}: server returned HTTP {1}", msg, ase.getHttpStatus()));
                case IO -> System.err.println(msg + ": I/O error - " + ase.getMessage());
                default -> System.err.println(msg + ": " + ase.getMessage());
            }
        } else {
            System.err.println(msg + (t != null ? ": " + t.getMessage() : ""));
        }
        // The stack trace is printed only when the JVM is started with
        // -Dankasecure.debugStack=true, because Boolean.getBoolean reads a system property, not an
        // environment variable.
        if (t != null && Boolean.getBoolean("ankasecure.debugStack")) {
            t.printStackTrace(System.err);
        }
        // Ends the process with status 1 for every caller, including the credential and config
        // paths above.
        System.exit(1);
    }

    /* --------------------------------------------------------------
     * File / IO helpers
     * -------------------------------------------------------------- */
    public static void ensureTempDir() {
        ensureTempDir(TEMP_DIR);
    }

    public static void ensureTempDir(Path dir) {
        try {
            // Creates any missing parents. A directory that already exists is not an error.
            Files.createDirectories(dir);
        } catch (IOException e) {
            fatal("Could not create temporary directory: " + dir.toAbsolutePath(), e);
        }
    }

    /** Compare two open streams byte-for-byte; streams remain open for caller close. */
    public static boolean streamsAreEqual(InputStream a, InputStream b) throws IOException {
        int lenA;
        int lenB;
        byte[] bufA = new byte[8192];
        byte[] bufB = new byte[8192];

        while (true) {
            // readNBytes fills the whole buffer unless the stream ends, so short reads of either
            // stream do not shift the chunks against each other.
            lenA = a.readNBytes(bufA, 0, bufA.length);
            lenB = b.readNBytes(bufB, 0, bufB.length);
            // Differing counts mean one stream ended before the other.
            if (lenA != lenB) return false;
            // Equal counts of zero mean both streams ended at the same point after matching every
            // earlier chunk.
            if (lenA == 0) return true;

            // Only the first lenA bytes are compared. Bytes left from an earlier, longer read sit
            // past that index and are ignored.
            for (int i = 0; i < lenA; i++) {
                if (bufA[i] != bufB[i]) return false;
            }
        }
    }

    /* --------------------------------------------------------------
     * Metadata pretty-printers
     * -------------------------------------------------------------- */
    public static String nullSafe(String s) {
        // Whitespace-only strings count as missing, as null does, so "  " also prints "(none)".
        return (s == null || s.isBlank()) ? "(none)" : s;
    }

    public static void printEncryptMeta(EncryptResult r) {
        System.out.println("    * Key requested : " + nullSafe(r.getKeyRequested()));
        System.out.println("    * Key used      : " + nullSafe(r.getActualKeyUsed()));
        System.out.println("    * Algorithm     : " + nullSafe(r.getAlgorithmUsed()));
        printWarnings(r.getWarnings());
    }

    public static void printDecryptMeta(DecryptResultMetadata m) {
        System.out.println("    * Key requested : " + nullSafe(m.getKeyRequested()));
        System.out.println("    * Key used      : " + nullSafe(m.getActualKeyUsed()));
        System.out.println("    * Algorithm     : " + nullSafe(m.getAlgorithmUsed()));
        printWarnings(m.getWarnings());
    }

    /**
     * Same fields as the metadata overload, read through getMeta(), with a heading line added
     * first.
     */
    public static void printDecryptMeta(DecryptResult r) {
        System.out.println("----- DECRYPT METADATA -----");
        System.out.println("    * Key requested : " + nullSafe(r.getMeta().getKeyRequested()));
        System.out.println("    * Key used      : " + nullSafe(r.getMeta().getActualKeyUsed()));
        System.out.println("    * Algorithm     : " + nullSafe(r.getMeta().getAlgorithmUsed()));
        printWarnings(r.getMeta().getWarnings());
    }

    public static void printSignMeta(SignResult r) {
        System.out.println("    * Key requested : " + nullSafe(r.getKeyRequested()));
        System.out.println("    * Key used      : " + nullSafe(r.getActualKeyUsed()));
        System.out.println("    * Algorithm     : " + nullSafe(r.getAlgorithmUsed()));
        printWarnings(r.getWarnings());
    }

    public static void printSignMeta(String heading, SignResult m) {
        System.out.println("----- " + heading + " -----");
        printSignMeta(m);
    }

    public static void printVerifyMeta(VerifySignatureResult r) {
        System.out.println("    * Key requested : " + nullSafe(r.getKeyRequested()));
        System.out.println("    * Key used      : " + nullSafe(r.getActualKeyUsed()));
        System.out.println("    * Algorithm     : " + nullSafe(r.getAlgorithmUsed()));
        printWarnings(r.getWarnings());
    }

    /**
     * Unlike the overload without a heading, this one also prints the validity flag before the key
     * details.
     */
    public static void printVerifyMeta(String heading, VerifySignatureResult m) {
        System.out.println("----- " + heading + " -----");
        System.out.println(MessageFormat.format("    * Valid         : {0}", m.isValid()));
        System.out.println("    * Key requested : " + nullSafe(m.getKeyRequested()));
        System.out.println("    * Key used      : " + nullSafe(m.getActualKeyUsed()));
        System.out.println("    * Algorithm     : " + nullSafe(m.getAlgorithmUsed()));
        printWarnings(m.getWarnings());
    }

    public static void printReencryptMeta(ReencryptResult m) {
        System.out.println("    * Old requested : " + nullSafe(m.getOldKeyRequested()));
        System.out.println("      Old used      : " + nullSafe(m.getOldKeyUsed()));
        System.out.println("      Old algorithm : " + nullSafe(m.getOldKeyAlgorithmUsed()));
        System.out.println("    * New requested : " + nullSafe(m.getNewKeyRequested()));
        System.out.println("      New used      : " + nullSafe(m.getNewKeyUsed()));
        System.out.println("      New algorithm : " + nullSafe(m.getNewKeyAlgorithmUsed()));
        printWarnings(m.getWarnings());
    }

    public static void printResignMeta(ResignResult m) {
        System.out.println("----- RE-SIGN METADATA -----");
        System.out.println("    * [Old] requested : " + nullSafe(m.getOldKeyRequested()));
        System.out.println("    * [Old] used      : " + nullSafe(m.getOldKeyUsed()));
        System.out.println("    * [Old] algorithm : " + nullSafe(m.getOldKeyAlgorithmUsed()));
        System.out.println("    * [New] requested : " + nullSafe(m.getNewKeyRequested()));
        System.out.println("    * [New] used      : " + nullSafe(m.getNewKeyUsed()));
        System.out.println("    * [New] algorithm : " + nullSafe(m.getNewKeyAlgorithmUsed()));
        printWarnings(m.getWarnings());
    }

    /**
     * Each layer prints its own key details followed by its own warnings, so a warning can be
     * traced to the sign step or the encrypt step.
     */
    public static void printSignEncryptMeta(SignEncryptResult r) {
        System.out.println("----- SIGN-ENCRYPT METADATA -----");
        System.out.println("  [SIGN LAYER]");
        System.out.println("    * Key requested : " + nullSafe(r.getSignKeyRequested()));
        System.out.println("    * Key used      : " + nullSafe(r.getActualSignKeyUsed()));
        System.out.println("    * Algorithm     : " + nullSafe(r.getSignAlgorithmUsed()));
        printWarnings(r.getSignWarnings());
        System.out.println("  [ENCRYPT LAYER]");
        System.out.println("    * Key requested : " + nullSafe(r.getEncryptKeyRequested()));
        System.out.println("    * Key used      : " + nullSafe(r.getActualEncryptKeyUsed()));
        System.out.println("    * Algorithm     : " + nullSafe(r.getEncryptAlgorithmUsed()));
        printWarnings(r.getEncryptWarnings());
    }

    public static void printDecryptVerifyMeta(DecryptVerifyResult r) {
        System.out.println("----- DECRYPT-VERIFY METADATA -----");
        System.out.println("  [DECRYPT LAYER]");
        System.out.println("    * Key requested : " + nullSafe(r.getDecryptKeyRequested()));
        System.out.println("    * Key used      : " + nullSafe(r.getActualDecryptKeyUsed()));
        System.out.println("    * Algorithm     : " + nullSafe(r.getDecryptAlgorithmUsed()));
        printWarnings(r.getDecryptWarnings());
        System.out.println("  [VERIFY LAYER]");
        System.out.println("    * Signature valid : " + r.isSignatureValid());
        System.out.println("    * Signing key     : " + nullSafe(r.getSigningKey()));
        System.out.println("    * Algorithm       : " + nullSafe(r.getSignAlgorithmUsed()));
        // The signer line is left out entirely when no signer info is present, rather than printed
        // as "(none)".
        if (r.getSignerInfo() != null) {
            System.out.println("    * Signer info     : " + r.getSignerInfo());
        }
        printWarnings(r.getVerifyWarnings());
    }

    public static void printWarnings(List<CryptoWarning> warnings) {
        // With no warnings, not even the "Warnings:" header is printed.
        if (warnings == null || warnings.isEmpty()) return;
        System.out.println("    * Warnings:");
        warnings.forEach(w -> System.out.println("      - " + w.message()));
    }
}
