package dev.talrorix.bedrock.transport;

import dev.talrorix.Talrorix;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The {@code minecraft-services.net} endpoints the Xbox Live transport talks
 * to, and the one dev-only switch that redirects them as a set.
 * <p>
 * The {@code -Daqueduct.dev.xbox} switch points requests routed through
 * {@link #route} at one local mock, and {@link #checkAllowed} then refuses
 * anything that would leave this machine.
 */
public final class ServiceEndpoints {
    /** Set to {@code http://127.0.0.1:PORT} to route the stack at a local mock. */
    public static final String DEV_PROPERTY = "talrorix.dev.xbox";

    /** Production signaling base. */
    public static final URI SIGNALING = URI.create("wss://signal.franchise.minecraft-services.net");
    /** The JSON-RPC signaling path. */
    public static final String JSON_RPC_SIGNALING_PATH = "/ws/v1.0/messaging/connect";
    /** The legacy signaling path. */
    public static final String LEGACY_SIGNALING_PATH = "/ws/v1.0/signaling/";
    /** Game-build service discovery. */
    public static final String DISCOVERY = "https://client.discovery.minecraft-services.net/api/v1.0/discovery/MinecraftPE/builds/";

    /** Warn once about a bad value rather than once per request. */
    private static final AtomicBoolean WARNED = new AtomicBoolean();

    private ServiceEndpoints() {}

    /**
     * The validated dev base, or {@code null} when the switch is unset or not a
     * plain {@code http} loopback origin with a port.
     */
    public static URI devBase() {
        // The property is read on every call, so a change takes effect on the next request.
        String raw = System.getProperty(DEV_PROPERTY);
        if (raw == null || raw.isBlank()) {
            return null;
        }
        try {
            URI base = new URI(raw.trim());
            if ("http".equalsIgnoreCase(base.getScheme()) && isLoopback(base.getHost())
                    && base.getPort() > 0) {
                return base;
            }
        } catch (URISyntaxException ignored) {
            // Rejected below with one warning.
        }
        // Warns once per process, even if the value later changes to another bad one.
        if (WARNED.compareAndSet(false, true)) {
            Talrorix.LOG.warn("Ignoring -D{}: only http://127.0.0.1:<port>, http://localhost:<port> or http://[::1]:<port> is allowed",
                    DEV_PROPERTY);
        }
        return null;
    }

    public static boolean dev() {
        return devBase() != null;
    }

    /**
     * Redirects a production URI at the dev base as a proxy prefix: the base
     * path, then the original host, then the original path and query.
     * {@code wss}/{@code ws} become {@code ws}, everything else {@code http}.
     * Returned unchanged when dev mode is off.
     */
    public static URI route(URI prod) {
        URI base = devBase();
        if (base == null) {
            return prod;
        }
        // A scheme-less URI is treated as https, and so routes as http.
        String scheme = prod.getScheme() == null ? "https" : prod.getScheme().toLowerCase(Locale.ROOT);
        String routedScheme = scheme.equals("wss") || scheme.equals("ws") ? "ws" : "http";

        String basePath = base.getRawPath() == null ? "" : base.getRawPath();
        // One trailing slash is stripped so the join below does not double it.
        if (basePath.endsWith("/")) {
            basePath = basePath.substring(0, basePath.length() - 1);
        }
        // An empty path becomes "/", so the host segment is always followed by a path.
        String path = prod.getRawPath() == null || prod.getRawPath().isEmpty() ? "/" : prod.getRawPath();

        // prod must carry a host; a null host throws NullPointerException here. The fragment is
        // never copied.
        StringBuilder out = new StringBuilder()
                .append(routedScheme).append("://")
                .append(base.getRawAuthority())
                .append(basePath)
                .append('/').append(prod.getHost().toLowerCase(Locale.ROOT))
                .append(path);
        if (prod.getRawQuery() != null) {
            out.append('?').append(prod.getRawQuery());
        }
        return URI.create(out.toString());
    }

    /**
     * The gate for outbound attempts: when dev mode is on, an attempt whose
     * host is not loopback is refused before it leaves the process.
     * Production (switch unset) returns immediately without touching the
     * target. {@link ServiceDiscovery} falls back to its fixed host on this
     * throw.
     *
     * @throws IOException when dev mode is on and {@code target} is not loopback
     *         (or is {@code null})
     */
    public static void checkAllowed(URI target) throws IOException {
        if (!dev()) {
            return;
        }
        if (target == null || !isLoopback(target.getHost())) {
            throw new IOException("Dev routing is on (-D" + DEV_PROPERTY
                    + "); refusing a request that would leave this machine");
        }
    }

    /**
     * Refuses any target that is not loopback (or is {@code null}),
     * whether or not dev mode is on.
     */
    public static void checkLocal(URI target) throws IOException {
        // Unlike checkAllowed, this ignores the dev property entirely.
        if (target == null || !isLoopback(target.getHost())) {
            throw new IOException("A dev-mode Xbox client refuses a request that would leave this machine");
        }
    }

    static boolean isLoopback(String host) {
        if (host == null) {
            return false;
        }
        String h = host.toLowerCase(Locale.ROOT);
        // URI.getHost() returns IPv6 literals in brackets; strip them before comparing.
        if (h.startsWith("[") && h.endsWith("]")) {
            h = h.substring(1, h.length() - 1);
        }
        // Only these four exact spellings count. Other 127.x addresses or other IPv6 spellings of
        // ::1 are not loopback here.
        return h.equals("127.0.0.1") || h.equals("localhost") || h.equals("::1") || h.equals("0:0:0:0:0:0:0:1");
    }
}
