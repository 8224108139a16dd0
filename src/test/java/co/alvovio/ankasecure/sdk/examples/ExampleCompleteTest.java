/*
 * Runs ExampleComplete in a separate java process that uses this JVM's java binary and class path,
 * then checks its exit code and the summary lines it prints.
 */
package co.alvovio.ankasecure.sdk.examples;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import co.alvovio.ankasecure.sdk.StandInSupport;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Runs the complete example suite against the stand-in; a child JVM, since failing scenarios call System.exit. */
class ExampleCompleteTest {

    @Test
    void allScenariosPass(@TempDir Path dir) throws Exception {
        Path log = dir.resolve("example-complete.log");
        String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
        // stderr is merged into stdout and written to a log file, so the assertions see everything
        // the child printed.
        Process child = new ProcessBuilder(List.of(java, "-cp", System.getProperty("java.class.path"),
                        ExampleComplete.class.getName()))
                .directory(StandInSupport.workDir().toFile())
                .redirectErrorStream(true)
                .redirectOutput(log.toFile())
                .start();
        // Closing stdin gives the child end-of-file at once, so a scenario that reads the console
        // does not block.
        child.getOutputStream().close();

        boolean finished = child.waitFor(5, TimeUnit.MINUTES);
        // On timeout the child is killed before the log is read, and the assertTrue below then
        // fails and shows what was written.
        if (!finished) {
            child.destroyForcibly();
        }
        // Only ASCII text is checked; Latin-1 reads any bytes the console charset gave the check marks.
        String output = new String(Files.readAllBytes(log), StandardCharsets.ISO_8859_1);

        assertTrue(finished, "ExampleComplete did not finish in 5 minutes:\n" + output);
        assertEquals(0, child.exitValue(), output);
        assertTrue(output.contains("ALL EXAMPLES PASSED SUCCESSFULLY"), output);
        assertTrue(output.contains("Passed:          34"), output);
    }
}
