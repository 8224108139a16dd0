/*
 * Declares the operations for working with keys and data from outside the service: encrypting and
 * verifying with a caller-supplied public key, importing and exporting keys and keystores,
 * analyzing PKCS#7 content and converting it to JOSE, and a migration workflow. The external-key
 * and export methods take Path, while the PKCS#7 stream and workflow methods take java.io.File.
 */
package co.alvovio.ankasecure.sdk.internal.service;

import co.alvovio.ankasecure.sdk.exception.AnkaSecureSdkException;
import co.alvovio.ankasecure.sdk.model.EncryptResult;
import co.alvovio.ankasecure.sdk.model.ExportedKeySpec;
import co.alvovio.ankasecure.sdk.model.ImportKeySpec;
import co.alvovio.ankasecure.sdk.model.KeystoreImportResult;
import co.alvovio.ankasecure.sdk.model.KeystoreImportSpec;
import co.alvovio.ankasecure.sdk.model.MigrationWorkflowResult;
import co.alvovio.ankasecure.sdk.model.VerifySignatureResult;
import co.alvovio.secure.client.model.Pkcs7AnalysisRequest;
import co.alvovio.secure.client.model.Pkcs7AnalysisResponse;
import co.alvovio.secure.client.model.Pkcs7AnalysisStreamRequest;
import co.alvovio.secure.client.model.Pkcs7ConversionRequest;
import co.alvovio.secure.client.model.Pkcs7ConversionResponse;
import co.alvovio.secure.client.model.Pkcs7ConversionStreamRequest;

import java.io.File;
import java.nio.file.Path;

/**
 * Internal abstraction for migration, import/export, and PKCS#7 operations.
 * Provides external key operations, keystore import, PKCS#7 conversion, and migration workflows.
 */
public interface MigrationService {
    // External key operations
    EncryptResult encryptWithExternalPublicKey(String kty, String alg, String publicKeyB64, Path input, Path output) throws AnkaSecureSdkException;
    /**
     * The public key and signature arrive as Base64 strings, while the signed data is read from
     * the input path.
     */
    VerifySignatureResult verifyWithExternalPublicKey(String kty, String alg, String publicKeyB64, String signatureB64, Path input) throws AnkaSecureSdkException;
    ExportedKeySpec importKey(ImportKeySpec spec) throws AnkaSecureSdkException;
    KeystoreImportResult importKeystore(KeystoreImportSpec spec) throws AnkaSecureSdkException;
    /**
     * Writes the export to a file and returns nothing; exportKey returns an ExportedKeySpec
     * instead of writing a file.
     */
    void exportKeyToFile(String keyId, Path output) throws AnkaSecureSdkException;
    ExportedKeySpec exportKey(String keyId) throws AnkaSecureSdkException;
    /**
     * The data file comes first and the JWS file second.
     */
    VerifySignatureResult verifySignatureStream(Path dataFile, Path jwsFile) throws AnkaSecureSdkException;
    VerifySignatureResult verifySignatureUtilityStream(String kty, String alg, String publicKeyB64, String signatureB64, Path input) throws AnkaSecureSdkException;
    /**
     * Takes the same arguments as encryptWithExternalPublicKey.
     */
    EncryptResult encryptFileUtilityStream(String kty, String alg, String publicKeyB64, Path input, Path output) throws AnkaSecureSdkException;
    Pkcs7AnalysisResponse analyzePkcs7(Pkcs7AnalysisRequest request) throws AnkaSecureSdkException;
    Pkcs7AnalysisResponse analyzePkcs7Stream(Pkcs7AnalysisStreamRequest request, File pkcs7File) throws AnkaSecureSdkException;
    Pkcs7ConversionResponse convertPkcs7ToJose(Pkcs7ConversionRequest request) throws AnkaSecureSdkException;
    /**
     * Unlike the other PKCS#7 methods, this returns a File rather than a response object.
     */
    File convertPkcs7ToJoseStream(Pkcs7ConversionStreamRequest request, File pkcs7File, File outputJoseFile) throws AnkaSecureSdkException;
    /**
     * The PKCS#7 file comes first here, whereas convertPkcs7ToJoseStream takes the request first
     * and the file second.
     */
    MigrationWorkflowResult performMigrationWorkflow(File pkcs7File, Pkcs7ConversionStreamRequest conversionRequest, File outputJoseFile) throws AnkaSecureSdkException;
}
