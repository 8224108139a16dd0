/*
 * Wraps the OpenAPI client to offer JWS signing, verification and re-signing in three forms:
 * compact JWS files, detached signatures streamed over a file, and in-memory bytes or strings.
 * Each public method builds an error-context map, checks that input files are readable, makes one
 * REST call through the shared client, writes any output file, and maps the response into an SDK
 * result, parsing each raw warning with WarningParser. Any ApiException or IOException is rethrown
 * as an AnkaSecureSdkException through ExceptionTranslator, using a message key plus arguments.
 * The client is the only state the methods share, and they need no call order.
 */
package co.alvovio.ankasecure.sdk.internal.service.impl;

import co.alvovio.ankasecure.openapi.client.AnkaSecureOpenApiClient;
import co.alvovio.ankasecure.openapi.client.DualKeyMeta;
import co.alvovio.ankasecure.openapi.client.SingleKeyMeta;
import co.alvovio.ankasecure.sdk.exception.AnkaSecureSdkException;
import co.alvovio.ankasecure.sdk.internal.service.SignatureService;
import co.alvovio.ankasecure.sdk.internal.util.ExceptionTranslator;
import co.alvovio.ankasecure.sdk.internal.util.FileValidator;
import co.alvovio.ankasecure.sdk.internal.util.Util;
import co.alvovio.ankasecure.sdk.internal.util.WarningParser;
import co.alvovio.ankasecure.sdk.model.ResignResult;
import co.alvovio.ankasecure.sdk.model.SignResult;
import co.alvovio.ankasecure.sdk.model.VerifySignatureResult;
import co.alvovio.ankasecure.sdk.model.warning.CryptoWarning;
import co.alvovio.ankasecure.sdk.util.FileIO;
import co.alvovio.secure.client.invoker.ApiException;
import co.alvovio.secure.client.model.ResignDetachedJwsStreamRequest;
import co.alvovio.secure.client.model.ResignJwsRequest;
import co.alvovio.secure.client.model.ResignJwsResponse;
import co.alvovio.secure.client.model.SignJwsResponse;
import co.alvovio.secure.client.model.SignRequest;
import co.alvovio.secure.client.model.SignStreamRequest;
import co.alvovio.secure.client.model.VerifyJwsRequest;
import co.alvovio.secure.client.model.VerifySignatureResponse;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*────────────────────────────────────────────────────────────────────────────*
 * *  SignatureServiceImpl – Compact/JWS + Stream helpers                       *
 *────────────────────────────────────────────────────────────────────────────*/

public final class SignatureServiceImpl implements SignatureService
{

    /**
     * One static logger for the class; only the in-memory overloads write to it, and only at debug
     * level.
     */
    private static final Logger log =
            LoggerFactory.getLogger(SignatureServiceImpl.class);
    private final ResourceBundle msg =
            ResourceBundle.getBundle("messages-sdk");
    /**
     * The single client instance behind every REST call in this class; it is set once in the
     * constructor and never replaced.
     */
    private final AnkaSecureOpenApiClient api;

    public SignatureServiceImpl( AnkaSecureOpenApiClient api )
    {
        // A null client fails here with a NullPointerException naming "api", instead of failing
        // later on the first signing call.
        this.api = Objects.requireNonNull( api, "api" );
    }

    /*────────────────────────── Compact / JWS calls ──────────────────────────*/

    // 1) Sign a file (read input → Base64 → REST → write JWS → map result)
    @Override
    public SignResult signFile(
            String kid, Path input, Path jwsOut
                              ) throws AnkaSecureSdkException
    {
        // ------------ Context for errors ------------
        Map<String, String> ctx = Map.of(
                "kid", kid,
                "inputFile", input.toString(),
                "outputJwsFile", jwsOut.toString()
                                        );

        // ------------ Guard-clause -----------------
        FileValidator.ensureReadable( input, "Input file", ctx );

        // ------------ Execution & error path -------
        try
        {
            // The whole file is loaded into memory before encoding, so this path suits payloads
            // that fit in the heap; the streaming variant below avoids this.
            byte[] data = Files.readAllBytes( input );
            // Base64 turns every 3 bytes into 4 characters, so a 300-byte file becomes a
            // 400-character request field.
            String b64 = Base64.getEncoder().encodeToString( data );

            // Only the key id and the encoded payload are sent; the server picks the algorithm and
            // reports it, along with the key it actually used.
            SignJwsResponse rsp = api.signData(
                    new SignRequest().kid( kid ).data( b64 )
                                              );

            // The token is written before the result is built, so a write failure surfaces as a
            // translated error even though the server already produced a signature.
            FileIO.writeUtf8( jwsOut, (String) rsp.getJwsToken() );
            // A missing warnings list stays null in the result rather than becoming an empty list;
            // each present entry is parsed into a CryptoWarning.
            return mapSignResult(
                    (String) rsp.getJwsToken(),
                    rsp.getKeyRequested(),
                    rsp.getActualKeyUsed(),
                    rsp.getAlgorithmUsed(),
                    rsp.getWarnings() != null
                    ? rsp.getWarnings().stream()
                            .map( WarningParser::parse )
                            .collect( Collectors.toList() )
                    : null
                                );
        }
        catch ( ApiException | IOException ex )
        {
            // The message argument is just the file name, while the context map still carries the
            // full input and output paths.
            throw ExceptionTranslator.translateI18n(
                    "signFileError",
                    ex, ctx,
                    input.getFileName()
                                                   );
        }
    }

    // 2) Verify a JWS file (guard → read → REST → map result)
    @Override
    public VerifySignatureResult verifySignature(
            Path jwsFile
                                                ) throws AnkaSecureSdkException
    {

        // --- context for error messages
        Map<String, String> ctx = Map.of( "jwsFile", jwsFile.toString() );

        // --- guard-clause : file must exist and be readable
        FileValidator.ensureReadable( jwsFile, "JWS file", ctx );

        // The readability check above has already thrown if the file is missing or unreadable, so
        // this block only handles read and REST failures.
        try
        {
            // --- read and trim compact JWS
            String jws = FileIO.readUtf8( jwsFile ).trim();

            // --- REST call
            VerifySignatureResponse rsp =
                    api.verifyJws( new VerifyJwsRequest().jws( jws ) );

            // --- map to SDK result
            VerifySignatureResult out = new VerifySignatureResult();
            // The validity flag is copied straight from the response, so an invalid signature
            // comes back as a normal result, not as an exception.
            out.setValid( rsp.getValid() );
            out.setKeyRequested( rsp.getKeyRequested() );
            out.setActualKeyUsed( rsp.getActualKeyUsed() );
            out.setAlgorithmUsed( rsp.getAlgorithmUsed() );
            // Warnings follow the same null-preserving rule as in signing: null stays null, and
            // each entry is parsed.
            out.setWarnings(
                    rsp.getWarnings() != null
                    ? rsp.getWarnings().stream()
                            .map( WarningParser::parse )
                            .collect( Collectors.toList() )
                    : null
                           );
            // Nothing is written to disk on verification; the outcome is returned only through
            // this object.
            return out;
        }
        catch ( ApiException | IOException ex )
        {
            // Only the JWS file name is passed as a message argument; the full path stays in the
            // context map.
            throw ExceptionTranslator.translateI18n(
                    "verifySignatureError",
                    ex, ctx,
                    jwsFile.getFileName()
                                                   );
        }
    }


    // 3) Re-sign a JWS file (guard → read old JWS → REST → write new JWS)
    @Override
    public ResignResult resignFile(
            String newKid, Path oldJws, Path newJws
                                  ) throws AnkaSecureSdkException
    {
        // ---- context for error messages
        Map<String, String> ctx = Map.of(
                "newKid", newKid,
                "oldJwsFile", oldJws.toString(),
                "newJwsFile", newJws.toString()
                                        );

        // ---- guard clause : old JWS must exist and be readable
        FileValidator.ensureReadable( oldJws, "JWS file", ctx );

        // Only the old token is validated up front; the new output path is not checked, so a bad
        // target shows up as an IOException when writing.
        try
        {
            // ---- read current JWS (trim whitespace)
            String compactJws = FileIO.readUtf8( oldJws ).trim();

            // ---- REST call : re-sign
            ResignJwsResponse rsp = api.resignData(
                    new ResignJwsRequest()
                            .jwsToken( compactJws )
                            .newKid( newKid )
                                                  );

            // ---- write newly signed token to the new file
            FileIO.writeUtf8( newJws, (String) rsp.getJwsToken() );

            // ---- map to SDK result
            return mapResignResult(
                    (String) rsp.getJwsToken(),
                    rsp.getOldKeyRequested(),
                    rsp.getOldKeyUsed(),
                    rsp.getOldKeyAlgorithmUsed(),
                    rsp.getNewKeyRequested(),
                    rsp.getNewKeyUsed(),
                    rsp.getNewKeyAlgorithmUsed(),
                    rsp.getWarnings() != null
                    ? rsp.getWarnings().stream()
                            .map( WarningParser::parse )
                            .collect( Collectors.toList() )
                    : null
                                  );
        }
        catch ( ApiException | IOException ex )
        {
            // Unlike the sign and verify paths, this message also receives the new key id and the
            // underlying exception text.
            throw ExceptionTranslator.translateI18n(
                    "failedReSignData",
                    ex, ctx,
                    oldJws.getFileName(),
                    newKid,
                    ex.getMessage()
                                                   );
        }
    }


    /*────────────────────────── Detached-stream calls ─────────────────────────*/

    @Override
    public SignResult signFileStream(
            String kid, Path input, Path sigOut
                                    ) throws AnkaSecureSdkException
    {
        // ---------- context & guard ----------
        Map<String, String> ctx = Map.of(
                "kid", kid,
                "inputFile", input.toString(),
                "signatureFile", sigOut.toString()
                                        );
        // Only the input is checked; the signature output file is created or overwritten by the
        // client call below.
        FileValidator.ensureReadable( input, "Input file", ctx );

        // The client streams the input file and writes the detached signature to sigOut itself,
        // which is why the bytes are read back from disk afterwards.
        try
        {
            // ---------- REST call ----------
            SingleKeyMeta meta = api.signFileStream(
                    new SignStreamRequest().kid( kid ), input, sigOut );

            // Base64-encode detached signature bytes
            byte[] sigBytes = Files.readAllBytes( sigOut );
            // For detached signatures the jwsToken field carries the Base64 of the raw signature
            // bytes, not a compact JWS; a 64-byte signature becomes 88 characters.
            return mapSignResult(
                    Base64.getEncoder().encodeToString( sigBytes ),
                    meta.keyRequested(),
                    meta.keyUsed(),
                    meta.algorithmUsed(),
                    Util.collectWarnings( meta )
                                );
        }
        catch ( ApiException | IOException ex )
        {
            // Arguments are the key id, both file names and the underlying message, in the order
            // the messages-sdk entry expects.
            throw ExceptionTranslator.translateI18n(
                    "errorSignFileStream",
                    ex, ctx,
                    kid, input.getFileName(), sigOut.getFileName(), ex.getMessage()
                                                   );
        }
    }


    /**
     * Re-signs a detached signature: the old detached JWS and the original input are both needed,
     * and a fresh signature is written to newSigOut.
     */
    @Override
    public ResignResult resignFileStream(
            Path oldJws, String newKid, Path input, Path newSigOut
                                        ) throws AnkaSecureSdkException
    {
        // Map.of rejects null values, so a null newKid throws a NullPointerException here before
        // any validation or network call.
        Map<String, String> ctx = Map.of(
                "newKid", newKid,
                "oldJwsFile", oldJws.toString(),
                "inputFile", input.toString(),
                "newSignatureFile", newSigOut.toString()
                                        );

        // Both files are validated before any network traffic; if the old JWS fails, the input
        // file is never checked.
        FileValidator.ensureReadable( oldJws, "Detached JWS header", ctx );
        // The input must be the same payload the old signature covered, because only it is
        // streamed to the service.
        FileValidator.ensureReadable( input, "Input file", ctx );

        // The old detached JWS is read whole and trimmed, so a trailing newline from a text editor
        // is not sent as part of it.
        try
        {
            // ---------- Load old JWS header as string ----------
            String oldJwsJson = FileIO.readUtf8( oldJws ).trim();

            // ---------- Metadata for the re-sign request ----------
            ResignDetachedJwsStreamRequest meta =
                    new ResignDetachedJwsStreamRequest()
                            .oldJws( oldJwsJson )
                            .newKid( newKid );

            // ---------- Stream input, write new signature ----------
            DualKeyMeta svcMeta =
                    api.resignFileStream( meta, input, newSigOut );

            // ---------- Base64-encode new detached signature ----------
            byte[] newSigBytes = Files.readAllBytes( newSigOut );

            // ---------- Map DTO → SDK result ----------
            return mapResignResult(
                    Base64.getEncoder().encodeToString( newSigBytes ),
                    svcMeta.oldKey().keyRequested(),
                    svcMeta.oldKey().keyUsed(),
                    svcMeta.oldKey().algorithmUsed(),
                    svcMeta.newKey().keyRequested(),
                    svcMeta.newKey().keyUsed(),
                    svcMeta.newKey().algorithmUsed(),
                    Util.aggregateWarnings( svcMeta.oldKey(), svcMeta.newKey() )
                                  );
        }
        catch ( ApiException | IOException ex )
        {
            // The message receives the new key id, three file names and the underlying exception
            // text.
            throw ExceptionTranslator.translateI18n(
                    "errorResignFileStream",
                    ex, ctx,
                    newKid,
                    oldJws.getFileName(),
                    input.getFileName(),
                    newSigOut.getFileName(),
                    ex.getMessage()
                                                   );
        }
    }


    // ---------- Shared mapping helpers ----------
    private SignResult mapSignResult(
            String jwsToken, String keyRequested, String actualKeyUsed, String algUsed,
            List<CryptoWarning> warnings )
    {
        // Builds the immutable-style SignResult shared by the compact file path and the detached
        // stream path.
        return SignResult.builder()
                .jwsToken( jwsToken )
                .keyRequested( keyRequested )
                .actualKeyUsed( actualKeyUsed )
                .algorithmUsed( algUsed )
                .warnings( warnings )
                .build();
    }

    /**
     * Shared by both re-sign paths; the token argument is a compact JWS for the file path and a
     * Base64 signature for the stream path.
     */
    private ResignResult mapResignResult(
            String jwsToken,
            String oldKeyRequested, String oldKeyUsed, String oldAlg,
            String newKeyRequested, String newKeyUsed, String newAlg,
            List<CryptoWarning> warnings )
    {
        ResignResult r = new ResignResult();
        r.setJwsToken( jwsToken );
        r.setOldKeyRequested( oldKeyRequested );
        r.setOldKeyUsed( oldKeyUsed );
        r.setOldKeyAlgorithmUsed( oldAlg );
        r.setNewKeyRequested( newKeyRequested );
        r.setNewKeyUsed( newKeyUsed );
        r.setNewKeyAlgorithmUsed( newAlg );
        r.setWarnings( warnings );
        return r;
    }

    /*────────────────────────── Bytes-based overloads (in-memory payload) ──────────────────────────*/

    /**
     * Sign an in-memory byte array (library-internal use only).
     */
    @Override
    public SignResult signBytes( String kid, byte[] data )
            throws AnkaSecureSdkException
    {

        // Accessing data.length means a null array fails here with a NullPointerException, before
        // any request is built.
        log.debug( "signBytes ⇒ kid='{}'  size={} bytes", kid, data.length );

        // The bytes are encoded exactly as in signFile, so the server sees the same request shape
        // for in-memory and file payloads.
        SignRequest rq = new SignRequest()
                .kid( kid )
                .data( Base64.getEncoder().encodeToString( data ) );

        // Only ApiException can occur, because no file I/O happens in this overload.
        try
        {
            SignJwsResponse dto = api.signData( rq );
            // Mapping is delegated to mapSign, which reads the DTO directly instead of taking the
            // fields one by one.
            return mapSign( dto );
        }
        catch ( ApiException ex )
        {
            // The payload itself never enters the message; only the key id, the byte count and the
            // exception text do.
            throw ExceptionTranslator.translateI18n(
                    "signBytesError", ex, Map.of( "kid", kid ),
                    kid, data.length, ex.getMessage()
                                                   );
        }
    }

    /**
     * Verify a JWS token supplied as a String.
     */
    @Override
    public VerifySignatureResult verifySignatureBytes( String jwsToken )
            throws AnkaSecureSdkException
    {

        // Only the token length is logged, never its content.
        log.debug( "verifySignatureBytes ⇒ token.length={} chars",
                jwsToken.length() );

        // The token is sent as given, without the trim that the file-based verify applies.
        VerifyJwsRequest rq = new VerifyJwsRequest().jws( jwsToken );

        try
        {
            VerifySignatureResponse dto = api.verifyJws( rq );
            return mapVerify( dto );
        }
        catch ( ApiException ex )
        {
            // An abbreviated token is used in both the context map and the message, so a long JWS
            // never appears in full in error text.
            throw ExceptionTranslator.translateI18n(
                    "verifyBytesError", ex,
                    Map.of( "token", abbreviate( jwsToken ) ),
                    abbreviate( jwsToken ), jwsToken.length(), ex.getMessage()
                                                   );
        }
    }

    /**
     * Re-sign an existing JWS string with a new key.
     */
    @Override
    public ResignResult resignBytes( String newKid, String oldJws )
            throws AnkaSecureSdkException
    {

        // Only the new key id is logged; the old token stays out of the logs.
        log.debug( "resignBytes ⇒ newKid='{}'", newKid );

        // The old token is passed as given, without trimming, unlike resignFile.
        ResignJwsRequest rq = new ResignJwsRequest()
                .newKid( newKid )
                .jwsToken( oldJws );

        try
        {
            ResignJwsResponse dto = api.resignData( rq );
            return mapResign( dto );
        }
        catch ( ApiException ex )
        {
            // The context holds only the new key id; the old token is left out of the error
            // entirely.
            throw ExceptionTranslator.translateI18n(
                    "resignBytesError", ex,
                    Map.of( "newKid", newKid ),
                    newKid, ex.getMessage()
                                                   );
        }
    }

    /*────────────────────────── mappers (DTO → SDK) ──────────────────────────*/

    private SignResult mapSign( SignJwsResponse dto )
    {
        // Produces the same SignResult shape as mapSignResult, but pulls every field, including
        // the parsed warnings, from the DTO.
        return SignResult.builder()
                .jwsToken( (String) dto.getJwsToken() )
                .keyRequested( dto.getKeyRequested() )
                .actualKeyUsed( dto.getActualKeyUsed() )
                .algorithmUsed( dto.getAlgorithmUsed() )
                .warnings(
                        dto.getWarnings() != null
                        ? dto.getWarnings().stream()
                                .map( WarningParser::parse )
                                .collect( Collectors.toList() )
                        : null
                         )
                .build();
    }

    /**
     * Mirrors the mapping inside verifySignature, so file and string verification return identical
     * result shapes.
     */
    private VerifySignatureResult mapVerify( VerifySignatureResponse dto )
    {
        VerifySignatureResult r = new VerifySignatureResult();
        r.setValid( dto.getValid() );
        r.setKeyRequested( dto.getKeyRequested() );
        r.setActualKeyUsed( dto.getActualKeyUsed() );
        r.setAlgorithmUsed( dto.getAlgorithmUsed() );
        r.setWarnings(
                dto.getWarnings() != null
                ? dto.getWarnings().stream()
                        .map( WarningParser::parse )
                        .collect( Collectors.toList() )
                : null
                     );
        return r;
    }

    /**
     * Maps the compact re-sign response; here the token is always the new compact JWS returned by
     * the server.
     */
    private ResignResult mapResign( ResignJwsResponse dto )
    {
        ResignResult r = new ResignResult();
        r.setJwsToken( (String) dto.getJwsToken() );
        r.setOldKeyRequested( dto.getOldKeyRequested() );
        r.setOldKeyUsed( dto.getOldKeyUsed() );
        r.setOldKeyAlgorithmUsed( dto.getOldKeyAlgorithmUsed() );
        r.setNewKeyRequested( dto.getNewKeyRequested() );
        r.setNewKeyUsed( dto.getNewKeyUsed() );
        r.setNewKeyAlgorithmUsed( dto.getNewKeyAlgorithmUsed() );
        r.setWarnings(
                dto.getWarnings() != null
                ? dto.getWarnings().stream()
                        .map( WarningParser::parse )
                        .collect( Collectors.toList() )
                : null
                     );
        return r;
    }

    /**
     * Abbreviate long JWS strings for exception context.
     */
    private String abbreviate( String s )
    {
        // Null and any string up to 32 characters come back unchanged, because shortening them
        // would save nothing.
        if ( s == null || s.length() <= 32 )
        {
            return s;
        }
        // Keeps the first 16 and last 16 characters around an ellipsis, so a 100-character token
        // becomes 33 characters; a 33-character input also yields 33.
        return s.substring( 0, 16 ) + "…" + s.substring( s.length() - 16 );
    }
}
