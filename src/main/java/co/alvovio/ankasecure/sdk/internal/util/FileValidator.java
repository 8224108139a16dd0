package co.alvovio.ankasecure.sdk.internal.util;

import co.alvovio.ankasecure.sdk.exception.AnkaSecureSdkException;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Objects;

/**
 * FileValidator provides comprehensive validation for input file paths.
 * <p>
 * Validates:
 * - File existence (for read operations)
 * - File readability
 * - File writability (for output operations)
 * - Directory existence (for output files)
 * </p>
 * <p>
 * Provides clear error messages for I/O failures.
 * </p>
 */
public final class FileValidator {

  private FileValidator () {
    /* not instantiable */ }

  /**
   * Validates that a file exists and is readable.
   *
   * @param path File path to validate
   * @param label Label for error messages (e.g., "inputPath", "certificatePath")
   * @param ctx Context for error mapping
   * @throws AnkaSecureSdkException if file doesn't exist or isn't readable
   */
  public static void ensureReadable (final Path path, final String label, final Map<String, String> ctx) throws AnkaSecureSdkException {
    Objects.requireNonNull(path, "path");
    Objects.requireNonNull(label, "label");

    // A missing file, a directory and an unreadable file all produce the same error message.
    if (!Files.exists(path) || !Files.isRegularFile(path) || !Files.isReadable(path)) {
      // -1 means there is no HTTP status, following the same convention as ExceptionTranslator.
      throw new AnkaSecureSdkException(label + " not readable: " + path, -1, null, null, ctx);
    }
  }

  /**
   * Validates that a file path is writable.
   * <p>
   * For output files, validates that:
   * - Parent directory exists (if file path has parent)
   * - File either doesn't exist OR is writable if it exists
   * </p>
   *
   * @param path File path to validate
   * @param label Label for error messages (e.g., "outputPath")
   * @param ctx Context for error mapping
   * @throws AnkaSecureSdkException if directory doesn't exist or file isn't writable
   */
  public static void ensureWritable (final Path path, final String label, final Map<String, String> ctx) throws AnkaSecureSdkException {
    Objects.requireNonNull(path, "path");
    Objects.requireNonNull(label, "label");

    // Check parent directory exists (or path has no parent, i.e., current directory)
    final Path parent = path.getParent();
    // A bare file name has no parent, so the directory check is skipped and the file is resolved
    // against the working directory.
    if (parent != null && (!Files.exists(parent) || !Files.isDirectory(parent))) {
      throw new AnkaSecureSdkException(label + " directory does not exist: " + parent, -1, null, null, ctx);
    }

    // If file exists, check it's writable
    if (Files.exists(path) && !Files.isWritable(path)) {
      throw new AnkaSecureSdkException(label + " not writable: " + path, -1, null, null, ctx);
    }
  }

}
