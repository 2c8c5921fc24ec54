package dev.talrorix.session;

/**
 * A Bedrock destination: a display name, host and port.
 */
public record ServerTarget(String name, String host, int port) {

    /** Default Bedrock port. */
    public static final int DEFAULT_PORT = 19132;

    /**
     * Leaves out the display name, so logs show only host:port.
     */
    @Override
    public String toString() {
        return host + ":" + port;
    }
}
