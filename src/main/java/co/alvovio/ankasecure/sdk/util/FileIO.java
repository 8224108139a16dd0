/*
 * Static helpers for whole-file reads and writes that forward every call to a single BaseImpl held
 * in a lazily initialized holder class. Reads copy the file in 8 KiB chunks into an in-memory
 * buffer until end of stream, so the whole file sits in memory. Writes create the file or truncate
 * an existing one. Text uses UTF-8, and readUtf8 also trims surrounding whitespace.
 */
package co.alvovio.ankasecure.sdk.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

/**
 * Utility for UTF-8 text and binary file I/O using BufferedInputStream/BufferedOutputStream.
 */
public final class FileIO {
    /**
     * Operations the static methods forward to; DelegateHolder binds them to BaseImpl.
     */
    interface IODelegate {
        String readTrimmed(Path path) throws IOException;

        void write(Path path, String text) throws IOException;
        
        void writeBytes(Path path, byte[] data) throws IOException;
        
        byte[] readBytes(Path path) throws IOException;
    }

    static final class BaseImpl implements IODelegate {
        /**
         * Both the chunk size for reads and the starting capacity of the output buffer, which
         * grows as needed.
         */
        private static final int BUF = 8192;
    
        @Override
        public String readTrimmed(Path path) throws IOException {
            try (BufferedInputStream in = new BufferedInputStream(new FileInputStream(path.toFile()));
                 ByteArrayOutputStream out = new ByteArrayOutputStream(BUF)) {

                byte[] buf = new byte[BUF];
                int len;
                // read may return fewer than BUF bytes, so only the first len bytes are copied; -1
                // marks end of stream.
                while ((len = in.read(buf, 0, BUF)) != -1) {
                    out.write(buf, 0, len);
                }
                // trim strips chars up to U+0020 at both ends; for example, a file holding "abc\n"
                // reads as "abc", and an empty file gives "".
                return out.toString(StandardCharsets.UTF_8).trim();
            }
        }

        @Override
        public void write(Path path, String text) throws IOException {
            // FileOutputStream creates or truncates the file; a missing parent directory throws
            // FileNotFoundException.
            try (BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(path.toFile()));
                 OutputStreamWriter w = new OutputStreamWriter(out, StandardCharsets.UTF_8)) {

                w.write(text);
                // Flushing pushes out chars still held by the encoder; the resources are then
                // closed in reverse order.
                w.flush();
            }
        }
        
        @Override
        public void writeBytes(Path path, byte[] data) throws IOException {
            try (BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(path.toFile()))) {
                out.write(data);
                out.flush();
            }
        }
        
        @Override
        public byte[] readBytes(Path path) throws IOException {
            try (BufferedInputStream in = new BufferedInputStream(new FileInputStream(path.toFile()));
                 ByteArrayOutputStream out = new ByteArrayOutputStream(BUF)) {

                byte[] buf = new byte[BUF];
                int len;
                while ((len = in.read(buf, 0, BUF)) != -1) {
                    out.write(buf, 0, len);
                }
                // No decoding or trimming here; an empty file gives a zero-length array.
                return out.toByteArray();
            }
        }
    }
    
    private static final class DelegateHolder {
        /**
         * The JVM initializes this holder once, on first use of DELEGATE, so every caller shares
         * one BaseImpl.
         */
        private static final IODelegate DELEGATE = new BaseImpl();
    }
    
    public static String readUtf8(Path path) throws IOException {
        return DelegateHolder.DELEGATE.readTrimmed(path);
    }
    
    public static void writeUtf8(Path path, String text) throws IOException {
        // No newline is added, and reading the file back with readUtf8 drops any leading or
        // trailing whitespace in the text.
        DelegateHolder.DELEGATE.write(path, text);
    }
    
    public static void writeBytes(Path path, byte[] data) throws IOException {
        DelegateHolder.DELEGATE.writeBytes(path, data);
    }
    
    public static byte[] readBytes(Path path) throws IOException {
        return DelegateHolder.DELEGATE.readBytes(path);
    }
    
    /**
     * A private constructor keeps the class static-only.
     */
    private FileIO() {}
}
