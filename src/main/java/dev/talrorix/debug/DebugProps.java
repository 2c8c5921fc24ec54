package dev.talrorix.debug;

import java.nio.file.Path;
import java.util.Locale;

/**
 * Every {@code -Daqueduct.*} switch the debug surface reads.
 */
public final class DebugProps {

    /** Rig command/report directory enabling the rig layer. */
    public static final String RIG_DIR = "talrorix.rig.dir";
    /** {@code host[:port]} to join automatically once the client reaches the title screen. */
    public static final String AUTOCONNECT = "talrorix.autoconnect";
    /** {@code offline} forces the offline auth profile for Bedrock joins. */
    public static final String AUTH = "talrorix.auth";
    /** Display name for the offline profile (default {@value DEFAULT_OFFLINE_NAME}). */
    public static final String OFFLINE_NAME = "talrorix.offlineName";
    /** Packet trace destination file. */
    public static final String TRACE = "talrorix.trace";
    /** {@code accept} (default), {@code decline}, or {@code prompt} — server resource packs. */
    public static final String RIG_PACKS = "talrorix.rig.packs";
    /** {@code on} or {@code off} (default) — server audio. */
    public static final String RIG_AUDIO = "talrorix.rig.audio";
    /** {@code on} (default) or {@code off} — direct connection. */
    public static final String RIG_DIRECT = "talrorix.rig.direct";
    /** {@code on} or {@code off} (default) — human-like input. */
    public static final String RIG_HUMAN = "talrorix.rig.human";
    /**
     * No accessor in this class reads this property.
     */
    public static final String DEV_XBOX = "talrorix.dev.xbox";

    public static final String DEFAULT_OFFLINE_NAME = "TalrorixBot";
    /**
     * Used whenever a target omits its port.
     */
    public static final int DEFAULT_PORT = 19132;

    private DebugProps() {
    }

    /** Rig directory, or {@code null} when the rig layer is off. */
    public static Path rigDir() {
        String value = System.getProperty(RIG_DIR);
        // A blank value counts as unset. Relative paths are resolved against the working
        // directory.
        return value == null || value.isBlank() ? null : Path.of(value).toAbsolutePath();
    }

    public static boolean rigEnabled() {
        return rigDir() != null;
    }

    /** Auto-join target, or {@code null} when not configured. */
    public static Target autoconnect() {
        String value = System.getProperty(AUTOCONNECT);
        // Throws IllegalArgumentException for a value that is set but malformed.
        return value == null || value.isBlank() ? null : Target.parse(value);
    }

    /** True when the debug property demands the offline auth profile. */
    public static boolean forceOffline() {
        // Case-insensitive, surrounding spaces ignored. Any other value, including unset, means
        // false.
        return "offline".equalsIgnoreCase(System.getProperty(AUTH, "").trim());
    }

    public static String offlineName() {
        String value = System.getProperty(OFFLINE_NAME, "").trim();
        return value.isEmpty() ? DEFAULT_OFFLINE_NAME : value;
    }

    /** Server resource-pack policy for rig joins; anything unknown degrades to {@code accept}. */
    public static String rigPacks() {
        // Unknown values such as "yes" or "deny" fall back to "accept" instead of failing.
        String value = System.getProperty(RIG_PACKS, "accept").trim().toLowerCase(Locale.ROOT);
        return (value.equals("decline") || value.equals("prompt")) ? value : "accept";
    }

    public static boolean rigAudio() {
        return System.getProperty(RIG_AUDIO, "off").trim().equalsIgnoreCase("on");
    }

    public static boolean rigDirect() {
        // Only an explicit "off" disables it, so typos leave the direct connection on.
        return !System.getProperty(RIG_DIRECT, "on").trim().equalsIgnoreCase("off");
    }

    public static boolean rigHuman() {
        return System.getProperty(RIG_HUMAN, "off").trim().equalsIgnoreCase("on");
    }

    /** Packet trace destination, or {@code null} when tracing is off. */
    public static Path traceFile() {
        String value = System.getProperty(TRACE);
        return value == null || value.isBlank() ? null : Path.of(value).toAbsolutePath();
    }

    /** {@code host[:port]} (IPv4, IPv6 with or without brackets, or {@code bedrock:} prefix). */
    public record Target(String host, int port) {
        /**
         * Validation applies to parsed and hand-built targets alike. A parsed port of 0 or 70000
         * fails here, not in parsePort.
         */
        public Target {
            if (host == null || host.isBlank()) {
                throw new IllegalArgumentException("empty host");
            }
            if (port < 1 || port > 65535) {
                throw new IllegalArgumentException("port out of range: " + port);
            }
        }

        /** Parses {@code host}, {@code host:port}, {@code [ipv6]}, or {@code [ipv6]:port}; port
         *  defaults to {@value DebugProps#DEFAULT_PORT}. */
        public static Target parse(String value) {
            // Error messages quote the untrimmed input.
            String v = value.trim();
            if (v.toLowerCase(Locale.ROOT).startsWith("bedrock:")) {
                v = v.substring("bedrock:".length());
            }
            if (v.startsWith("//")) {
                v = v.substring(2);
            }
            if (v.startsWith("[")) {
                int end = v.indexOf(']');
                if (end < 0) {
                    throw new IllegalArgumentException("unclosed IPv6 bracket: " + value);
                }
                String host = v.substring(1, end);
                String rest = v.substring(end + 1);
                // "[::1]" with nothing after the bracket takes the default port.
                if (rest.isEmpty()) {
                    return new Target(host, DEFAULT_PORT);
                }
                // Anything after the bracket other than ":port", e.g. "[::1]x", is rejected.
                if (!rest.startsWith(":")) {
                    throw new IllegalArgumentException("bad address: " + value);
                }
                return new Target(host, parsePort(rest.substring(1), value));
            }
            int colon = v.indexOf(':');
            if (colon < 0) {
                return new Target(v, DEFAULT_PORT);
            }
            // More than one colon and no brackets: an unbracketed IPv6 literal with implied port.
            if (colon != v.lastIndexOf(':')) {
                return new Target(v, DEFAULT_PORT);
            }
            // "host:" yields an empty port string and fails in parsePort.
            return new Target(v.substring(0, colon), parsePort(v.substring(colon + 1), value));
        }

        private static int parsePort(String text, String original) {
            try {
                return Integer.parseInt(text.trim());
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("bad port in " + original, e);
            }
        }

        /** The {@code host:port} form {@code ServerAddress} expects, IPv6 hosts bracketed. */
        public String address() {
            // A host containing a colon can only be IPv6. It is bracketed so the port colon stays
            // unambiguous, e.g. "[::1]:19132".
            String h = host.indexOf(':') >= 0 ? "[" + host + "]" : host;
            return h + ":" + port;
        }

        @Override
        public String toString() {
            return address();
        }
    }
}
