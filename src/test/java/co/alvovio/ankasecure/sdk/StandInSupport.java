package co.alvovio.ankasecure.sdk;

import co.alvovio.ankasecure.sdk.examples.ExampleUtil;
import standin.StandInServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

/**
 * Starts the stand-in service once per test JVM on a free loopback port and signs in the way the
 * examples do, from the cli.properties the stand-in writes.
 */
public final class StandInSupport {

    private static Path cliProperties;

    private StandInSupport() {
    }

    /** The folder holding the stand-in's cli.properties; the examples run from here. */
    public static synchronized Path workDir() {
        if (cliProperties == null) {
            try {
                Path dir = Files.createTempDirectory("standin");
                cliProperties = dir.resolve("cli.properties");
                StandInServer.start(0, cliProperties);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return cliProperties.getParent();
    }

    public static Properties properties() {
        Properties props = new Properties();
        try (InputStream in = new FileInputStream(workDir().resolve("cli.properties").toFile())) {
            props.load(in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return props;
    }

    public static AuthenticatedSdk sdk() {
        return ExampleUtil.authenticate(properties());
    }
}
