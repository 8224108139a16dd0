/*
 * Reads three PQC transport settings from Properties once, at construction, with these defaults:
 * transport off, handshake path "/api/pqc-handshake/init", and a 600-second session TTL. All
 * fields are final, so later changes to the Properties have no effect.
 */
package co.alvovio.ankasecure.sdk.transport;

import java.time.Duration;
import java.util.Properties;

/**
 * Loads and exposes configuration for the PQC transport layer.
 */
public final class PqcTransportConfig {

    public static final String KEY_ENABLED            = "pqc.transport.enabled";
    public static final String KEY_HANDSHAKE_ENDPOINT = "pqc.handshake.endpoint";
    public static final String KEY_SESSION_TTL        = "pqc.session.ttl.seconds";

    private final boolean enabled;
    private final String handshakeEndpoint;
    private final Duration sessionTtl;

    public PqcTransportConfig(Properties props) {
        // parseBoolean is true only for "true" in any case; other text such as "yes" leaves the
        // transport off.
        this.enabled            = Boolean.parseBoolean(props.getProperty(KEY_ENABLED, "false"));
        this.handshakeEndpoint  = props.getProperty(KEY_HANDSHAKE_ENDPOINT, "/api/pqc-handshake/init");
        // Non-numeric text throws NumberFormatException from the constructor. A value of zero or
        // below makes every getSession call handshake.
        long ttlSeconds         = Long.parseLong(props.getProperty(KEY_SESSION_TTL, "600"));
        this.sessionTtl         = Duration.ofSeconds(ttlSeconds);
    }

    public boolean isEnabled()              { return enabled; }
    public String getHandshakeEndpoint()    { return handshakeEndpoint; }
    public Duration getSessionTtl()         { return sessionTtl; }
}
