// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.client.multiplayer.resolver;

public final class ServerAddress {
    private final String host;
    private final int port;

    public ServerAddress(String host, int port) {
        this.host = host;
        this.port = port;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public static ServerAddress parseString(String value) {
        String text = value.strip();
        String host = text;
        int port = 25565;
        if (text.startsWith("[")) {
            int end = text.indexOf(']');
            if (end > 0) {
                host = text.substring(1, end);
                String rest = text.substring(end + 1);
                if (rest.startsWith(":")) port = parsePort(rest.substring(1), port);
            }
        } else {
            int colon = text.lastIndexOf(':');
            if (colon >= 0 && text.indexOf(':') == colon) {
                host = text.substring(0, colon);
                port = parsePort(text.substring(colon + 1), port);
            }
        }
        return new ServerAddress(host.toLowerCase(java.util.Locale.ROOT), port);
    }

    public static boolean isValidAddress(String value) {
        if (value.isBlank()) return false;
        ServerAddress address = parseString(value);
        return !address.host.isEmpty() && address.port > 0 && address.port <= 65535;
    }

    private static int parsePort(String text, int fallback) {
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            // An unreadable port falls back to the default here; the game treats the whole address
            // as invalid.
            return fallback;
        }
    }

    @Override
    public String toString() {
        return host + ":" + port;
    }
}
