package co.alvovio.ankasecure.sdk.util;

import co.alvovio.ankasecure.core.registry.AsymmetricAlgorithmRegistry;
import co.alvovio.ankasecure.core.registry.AsymmetricAlgorithmSupport;
import co.alvovio.ankasecure.sdk.exception.CryptoOperationException;
import co.alvovio.ankasecure.sdk.exception.InvalidInputException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.text.MessageFormat;
import java.util.Base64;
import java.util.ResourceBundle;

import javax.crypto.AEADBadTagException;
import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.pqc.jcajce.provider.BouncyCastlePQCProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class providing multiple cryptographic operations using PQC and
 * standard AES-GCM.
 */
public final class PqcClientCryptoUtil {

   /**
    * AES-GCM IV length in bytes.
    */
   private static final int GCM_IV_LENGTH_BYTES = 12;

   /**
    * AES-GCM Tag length, in bits.
    */
   private static final int GCM_TAG_LENGTH_BITS = 128;

   /**
    * Logger for developer messages (debug level, etc.).
    */
   private static final Logger devLogger = LoggerFactory.getLogger("co.alvovio.cli.dev");

   /**
    * Logger for user-facing messages at info/warn/error level.
    */
   private static final Logger userLogger = LoggerFactory.getLogger("co.alvovio.cli.user");

   /**
    * Resource bundle for localized messages.
    */
   private static final ResourceBundle messages = ResourceBundle.getBundle("messages-sdk");

   static {
      // Register BouncyCastle providers if not already registered
      if (Security.getProvider("BC") == null) {
         // generateKeyPair requests the "BCPQC" provider by name, so both providers must be
         // registered when the class loads. The null checks keep an existing registration in
         // place.
         Security.addProvider(new BouncyCastleProvider());
      }
      if (Security.getProvider("BCPQC") == null) {
         Security.addProvider(new BouncyCastlePQCProvider());
      }
   }

   /**
    * Buffer size for stream operations.
    */
   public static final int CIPHER_INPUT_STREAM_BUFFER_SIZE = 16 * 1024;

   /**
    * The private constructor blocks instantiation, since the class offers only static methods.
    */
   private PqcClientCryptoUtil() {
       // Utility class
   }

   /**
    * Immutable record storing generated key pair info.
    */
   public record GeneratedKeyPair(PublicKey publicKey, PrivateKey privateKey, String publicKeyBase64, String privateKeyBase64) {
   }

   /**
    * Generates a key pair for the given algorithm using the BCPQC provider.
    *
    * @param algorithmName the key pair algorithm name
    * @return A GeneratedKeyPair object containing both public/private keys and their Base64-encoded forms.
    * @throws CryptoOperationException if not supported or on any failure.
    */
   public static GeneratedKeyPair generateKeyPair(String algorithmName) throws CryptoOperationException {
      devLogger.debug("generateKeyPair(...) => algorithm='{}'", algorithmName);

      try {
         // An unknown algorithm name or a missing provider raises NoSuchAlgorithmException or
         // NoSuchProviderException, which the first catch reports.
         KeyPairGenerator generator = KeyPairGenerator.getInstance(algorithmName, "BCPQC");
         KeyPair keyPair = generator.generateKeyPair();
         PublicKey publicKey = keyPair.getPublic();
         PrivateKey privateKey = keyPair.getPrivate();

         String publicKeyBase64 = Base64.getEncoder().encodeToString(publicKey.getEncoded());
         String privateKeyBase64 = Base64.getEncoder().encodeToString(privateKey.getEncoded());

         devLogger.info("Key pair generated for algorithm='{}'", algorithmName);
         return new GeneratedKeyPair(publicKey, privateKey, publicKeyBase64, privateKeyBase64);

      } catch (NoSuchAlgorithmException | NoSuchProviderException exception) {
         devLogger.error("Failed to generate key pair => algo='{}'", algorithmName, exception);
         String errMsg = MessageFormat.format(messages.getString("pqcUtilGenKeyError"), exception.getMessage());
         throw new CryptoOperationException(errMsg, exception);
      } catch (Exception exception) {
         devLogger.error("Unexpected error generating key pair => algo='{}'", algorithmName, exception);
         String errMsg = MessageFormat.format(messages.getString("pqcUtilGenKeyError"), exception.getMessage());
         throw new CryptoOperationException(errMsg, exception);
      }
   }

   /**
    * Encrypts data using AES-GCM with a raw AES key (not wrapped).<br>
    * The output format: [IV bytes] [AES-GCM ciphertext + Tag]
    *
    * @param aesKeyBytes Raw AES key bytes, e.g. length=16,24, or 32
    * @param data The plaintext data
    * @return A byte array with [IV + ciphertext + Tag]
    * @throws CryptoOperationException if encryption steps fail
    */
   public static byte[] encryptDataRaw(byte[] aesKeyBytes, byte[] data) throws CryptoOperationException {
      devLogger.debug("encryptDataRaw(...) => AES key size={} bytes, plaintext={} bytes",
            (aesKeyBytes == null ? 0 : aesKeyBytes.length),
            (data == null ? 0 : data.length));

      // Only null or empty keys are caught here. Other lengths besides 16, 24 or 32 bytes are
      // rejected by cipher.init and reported through the catch below.
      if (aesKeyBytes == null || aesKeyBytes.length == 0) {
         devLogger.error("encryptDataRaw => invalid AES key (null/empty).");
         String msg = messages.getString("pqcUtilBadAesKey");
         throw new CryptoOperationException(msg);
      }
      // A null plaintext is treated as empty and still produces IV plus tag, 28 bytes in all.
      byte[] safePlain = (data == null) ? new byte[0] : data;

      try (ByteArrayInputStream bais = new ByteArrayInputStream(safePlain);
           ByteArrayOutputStream baos = new ByteArrayOutputStream()) {

         // 1) Generate IV
         byte[] iv = new byte[GCM_IV_LENGTH_BYTES];
         // A fresh random IV is drawn on every call. Reusing an IV with the same key would break
         // GCM's confidentiality and integrity.
         CryptoRandomProvider.get().nextBytes(iv);

         // 2) Initialize AES-GCM cipher
         SecretKeySpec aesSecretKeySpec = new SecretKeySpec(aesKeyBytes, "AES");
         Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
         GCMParameterSpec gcmSpec = new GCMParameterSpec(GCM_TAG_LENGTH_BITS, iv);
         cipher.init(Cipher.ENCRYPT_MODE, aesSecretKeySpec, gcmSpec);

         // 3) Write IV first
         baos.write(iv);

         // 4) Then stream ciphertext+tag to output
         try (CipherOutputStream cos = new CipherOutputStream(baos, cipher)) {
            byte[] buffer = new byte[4096];
            int bytesRead;
            while ((bytesRead = bais.read(buffer)) != -1) {
               cos.write(buffer, 0, bytesRead);
            }
         }

         // The inner try has already closed the CipherOutputStream. Closing it runs doFinal, which
         // appends the 16-byte tag, so baos is complete only from this point. Closing baos along
         // with it is harmless, since a ByteArrayOutputStream stays readable after close.
         devLogger.info("AES-GCM encryption completed (raw).");
         return baos.toByteArray();

      } catch (Exception exception) {
         devLogger.error("Error during AES-GCM encryption. cause={}", exception.getMessage(), exception);
         String err = MessageFormat.format(messages.getString("pqcUtilAesEncError"), exception.getMessage());
         throw new CryptoOperationException(err, exception);
      }
   }

   /**
    * Decrypts data encrypted with {@link #encryptDataRaw(byte[], byte[])}.
    *
    * <p>It expects the format: [IV (12 bytes)] + [ciphertext + tag]</p>
    *
    * @param aesKeyBytes The raw AES key bytes
    * @param encryptedData The data from {@link #encryptDataRaw(byte[], byte[])}
    * @return The original plaintext
    * @throws CryptoOperationException On any cryptographic or I/O failure
    */
   public static byte[] decryptDataRaw(byte[] aesKeyBytes, byte[] encryptedData) throws CryptoOperationException {
   devLogger.debug("decryptDataRaw(...) => AES key size={} bytes, ciphertext={} bytes",
         (aesKeyBytes == null ? 0 : aesKeyBytes.length),
         (encryptedData == null ? 0 : encryptedData.length));

   if (aesKeyBytes == null || aesKeyBytes.length == 0) {
      devLogger.error("decryptDataRaw => invalid AES key (null/empty).");
      String msg = messages.getString("pqcUtilBadAesKey");
      throw new CryptoOperationException(msg);
   }
   // An empty or null ciphertext yields empty plaintext instead of an error. Output from
   // encryptDataRaw is never empty, because even an empty plaintext produces 28 bytes.
   if (encryptedData == null || encryptedData.length == 0) {
      devLogger.info("decryptDataRaw => ciphertext is null or empty, returning empty plaintext.");
      return new byte[0];
   }

   // Minimum check: IV(12) + Tag(16) => at least 28 bytes
   if (encryptedData.length < GCM_IV_LENGTH_BYTES + (GCM_TAG_LENGTH_BITS / Byte.SIZE)) {
      // The minimum is 12 IV bytes plus a 16-byte tag, so 28 bytes. Anything shorter cannot hold a
      // tag and is rejected before any cipher work.
      devLogger.error("decryptDataRaw => ciphertext too short (length={}, minimum={})", encryptedData.length,
            GCM_IV_LENGTH_BYTES + GCM_TAG_LENGTH_BITS / Byte.SIZE);
      String msg = messages.getString("pqcUtilIvLengthError");
      throw new CryptoOperationException(msg);
   }

   try (ByteArrayInputStream bais = new ByteArrayInputStream(encryptedData);
        ByteArrayOutputStream baos = new ByteArrayOutputStream()) {

      // Read IV
      byte[] iv = new byte[GCM_IV_LENGTH_BYTES];  // 12
      // The length check above guarantees at least 28 bytes, so this read fills all 12 IV bytes
      // from the in-memory stream.
      int actuallyRead = bais.read(iv);
      if (actuallyRead != GCM_IV_LENGTH_BYTES) {
         devLogger.error("decryptDataRaw => could not read full IV (expected={}, got={})",
               GCM_IV_LENGTH_BYTES, actuallyRead);
         String msg = messages.getString("pqcUtilIvLengthError");
         throw new CryptoOperationException(msg);
      }

      // Initialize AES-GCM cipher in DECRYPT_MODE
      SecretKeySpec aesSecretKeySpec = new SecretKeySpec(aesKeyBytes, "AES");
      Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
      GCMParameterSpec gcmSpec = new GCMParameterSpec(GCM_TAG_LENGTH_BITS, iv);
      cipher.init(Cipher.DECRYPT_MODE, aesSecretKeySpec, gcmSpec);

      // Stream remaining ciphertext + tag to CipherInputStream
      try (CipherInputStream cis = new CipherInputStream(bais, cipher)) {
         byte[] buffer = new byte[4096];
         int bytesRead;
         while ((bytesRead = cis.read(buffer)) != -1) {
            baos.write(buffer, 0, bytesRead);
         }
      }

      devLogger.info("AES-GCM decryption completed (raw).");
      return baos.toByteArray();

   } catch (Exception decryptEx) {
      devLogger.error("Error during AES-GCM decryption. cause={}", decryptEx.getMessage(), decryptEx);
      String msg = MessageFormat.format(messages.getString("pqcUtilAesDecError"), decryptEx.getMessage());
      throw new CryptoOperationException(msg, decryptEx);
   }
}


   /**
    * <p>Decapsulates a KEM by unwrapping the AES key, then decrypts data in
    * AES-GCM mode. Expects the ciphertext in the format:
    * <pre>
    *   [2-byte wrapped-key length] + [wrapped key] +
    *   [1-byte IV length] + [IV] + [symmetric data (ciphertext + tag)]
    * </pre>
    * </p>
    *
    * <p><strong>Error Handling</strong>: This method throws {@link InvalidInputException}
    * on a GCM tag mismatch, and {@link CryptoOperationException}
    * for other format, key, crypto or I/O errors.</p>
    *
    * @param privateKey the private key used to unwrap the AES key
    * @param kemAlgorithm the KEM algorithm name (only logged)
    * @param combinedCiphertext the format [KEM len][KEM cipher][IV len][IV][data]
    * @return the decrypted plaintext
    * @throws CryptoOperationException on generic crypto or I/O error
    */
   public static byte[] decapsulateKem(
         PrivateKey privateKey,
         String kemAlgorithm,
         byte[] combinedCiphertext) throws CryptoOperationException {

      devLogger.debug("decapsulateKem(...) => KEM algorithm='{}', ciphertext={} bytes",
            kemAlgorithm,
            (combinedCiphertext == null ? 0 : combinedCiphertext.length));

      // kemAlgorithm is not checked, because it is used only for logging.
      if (privateKey == null || combinedCiphertext == null || combinedCiphertext.length == 0) {
         devLogger.error("decapsulateKem => invalid arguments. privateKey or ciphertext is null/empty.");
         String msg = messages.getString("pqcUtilKemDecapInvalidArgs");
         throw new CryptoOperationException(msg);
      }

      // This counter serves only the success log entry.
      long totalDecryptedBytes = 0;
      try (ByteArrayInputStream dataIn = new ByteArrayInputStream(combinedCiphertext);
           ByteArrayOutputStream dataOut = new ByteArrayOutputStream()) {

         // 1) Read metadata (wrapped AES key + IV)
         DecryptionMetadata meta = readMetadata(dataIn);
         // After readMetadata the stream sits at the first symmetric byte. Everything left in the
         // array is treated as ciphertext plus tag.
         byte[] wrappedKey = meta.wrappedKey();
         byte[] iv = meta.iv();

         // 2) Unwrap the secret key to get AES
         SecretKey aesKey = unwrapSecretKey(privateKey, wrappedKey);
         // The key type and size are checked before the cipher is built, so a non-AES or odd-sized
         // key fails with its own message instead of a generic cipher error.
         validateAesKey(aesKey, privateKey.getAlgorithm());

         // 3) Initialize cipher for AES/GCM/NoPadding decrypt
         if (iv.length != GCM_IV_LENGTH_BYTES) {
            devLogger.error("Invalid IV length for AES/GCM. privateKeyAlg={}, ivLength={}",
                  privateKey.getAlgorithm(), iv.length);
            throw new InvalidInputException(
                  MessageFormat.format(messages.getString("invalidIvLength"), iv.length));
         }

         Cipher symmetricCipher = Cipher.getInstance("AES/GCM/NoPadding");
         GCMParameterSpec gcmSpec = new GCMParameterSpec(GCM_TAG_LENGTH_BITS, iv);
         symmetricCipher.init(Cipher.DECRYPT_MODE, aesKey, gcmSpec);

         // 4) Decrypt the symmetric ciphertext
         try (CipherInputStream cis = new CipherInputStream(dataIn, symmetricCipher)) {
            byte[] buffer = new byte[4096];
            int bytesRead;
            while ((bytesRead = cis.read(buffer)) != -1) {
               dataOut.write(buffer, 0, bytesRead);
               totalDecryptedBytes += bytesRead;
            }
         } catch (IOException streamEx) {
            // CipherInputStream reports a GCM tag mismatch as an IOException caused by
            // AEADBadTagException; that cause is rethrown for the tag-mismatch catch below.
            if (streamEx.getCause() instanceof AEADBadTagException tagEx) {
               throw tagEx;
            }
            throw streamEx;
         }

         devLogger.info("Successfully decrypted data with privateKeyAlg={}, totalDecryptedBytes={}",
               privateKey.getAlgorithm(), totalDecryptedBytes);
         return dataOut.toByteArray();

      } catch (AEADBadTagException tagEx) {
         devLogger.error("GCM tag mismatch or corrupted data => privateKeyAlg={}",
               privateKey.getAlgorithm(), tagEx);
         throw new InvalidInputException(messages.getString("failedDecryptDataWrongKey"), tagEx);
      } catch (InvalidKeyException keyEx) {
         devLogger.error("Invalid private key or mismatch => privateKeyAlg={}",
               privateKey.getAlgorithm(), keyEx);
         throw new CryptoOperationException(messages.getString("invalidPrivateKeyForDecrypt"), keyEx);
      } catch (IOException ioEx) {
         devLogger.error("I/O error => privateKeyAlg={}", privateKey.getAlgorithm(), ioEx);
         throw new CryptoOperationException(messages.getString("failedDecryptData"), ioEx);
      } catch (Exception ex) {
         devLogger.error("Failed to decrypt => privateKeyAlg={}", privateKey.getAlgorithm(), ex);
         throw new CryptoOperationException(messages.getString("failedDecryptData"), ex);
      }
   }

   // -----------------------------------------------------------------------
   // Private helper classes and methods
   // -----------------------------------------------------------------------

   /**
    * Minimal holder for reading the wrapped key + IV from the stream.
    *
    * @param wrappedKey the wrapped AES key
    * @param iv the IV for AES/GCM
    */
   private record DecryptionMetadata(byte[] wrappedKey, byte[] iv) {
   }

   /**
    * Reads the 2-byte length of the wrapped key, then that many bytes, then a
    * 1-byte IV length, then that many bytes.
    */
   private static DecryptionMetadata readMetadata(InputStream in)
         throws IOException, InvalidInputException {

      // 2 bytes => length of wrapped key
      int high = in.read();
      int low = in.read();
      // read() returns -1 at end of stream, so input shorter than the two length bytes is rejected
      // here.
      if (high < 0 || low < 0) {
         throw new InvalidInputException(messages.getString("encryptedDataNotValidBase64"));
      }
      // Big-endian 16-bit length, so the wrapped key is 0 to 65535 bytes; for example, high=0x04
      // and low=0x40 give 1088.
      int wrappedKeyLength = ((high & 0xFF) << 8) | (low & 0xFF);

      // readNBytes stops early at end of stream instead of failing, so the length comparison below
      // is what detects a truncated wrapped key.
      byte[] wrappedKey = in.readNBytes(wrappedKeyLength);
      if (wrappedKey.length < wrappedKeyLength) {
         throw new InvalidInputException(messages.getString("encryptedDataIncomplete"));
      }

      // 1 byte => IV length
      int ivLength = in.read();
      if (ivLength < 0) {
         throw new InvalidInputException(messages.getString("encryptedDataNotValidBase64"));
      }

      // The IV length comes from a single unsigned byte (0 to 255). Its required value of 12 is
      // enforced by the caller, not here.
      byte[] iv = in.readNBytes(ivLength);
      if (iv.length < ivLength) {
         throw new InvalidInputException(messages.getString("encryptedDataIncomplete"));
      }

      return new DecryptionMetadata(wrappedKey, iv);
   }

   /**
    * Unwraps the AES SecretKey from wrappedKey using the algorithm spec
    * registered for the private key's algorithm.
    */
   private static SecretKey unwrapSecretKey(PrivateKey privateKey, byte[] wrappedKey) throws Exception {
      // The unwrap spec is chosen by the private key's algorithm name, not by kemAlgorithm.
      AsymmetricAlgorithmRegistry.AsymmetricAlgorithmSpec spec =
            AsymmetricAlgorithmRegistry.findSpec(privateKey.getAlgorithm());
      return AsymmetricAlgorithmSupport.unwrapSecretKey(spec, privateKey, wrappedKey);
   }

   /**
    * Validates the unwrapped key is an AES key with correct size.
    */
   private static void validateAesKey(SecretKey aesKey, String privateKeyAlgorithm) throws InvalidInputException {
      // The comparison ignores case, so "aes" and "AES" both pass.
      if (!"AES".equalsIgnoreCase(aesKey.getAlgorithm())) {
         devLogger.error("Unwrapped key algorithm is not AES. kid={}, actualAlgo={}",
               privateKeyAlgorithm, aesKey.getAlgorithm());
         throw new InvalidInputException(messages.getString("wrongKeyAlgorithm"));
      }

      // Size in bits is the encoded length times 8; for example, a 16-byte key gives 128.
      int aesKeySizeBits = aesKey.getEncoded().length * 8;
      if (aesKeySizeBits != 128 && aesKeySizeBits != 192 && aesKeySizeBits != 256) {
         devLogger.error("Unwrapped AES key size is invalid. kid={}, sizeBits={}",
               privateKeyAlgorithm, aesKeySizeBits);
         throw new InvalidInputException(messages.getString("invalidAesKeySize"));
      }
   }
}
