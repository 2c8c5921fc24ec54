package dev.talrorix.bridge;

import com.google.common.net.HostAndPort;

import dev.talrorix.session.ServerTarget;

import java.util.Locale;

import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.resolver.ServerAddress;

/**
 * Reading Bedrock servers out of vanilla server-list entries.
 *
 * To a Java client a Bedrock server is a list entry like any other, only the address is prefixed with
 * {@code bedrock://} so it knows how to connect. Pure address parsing.
 */
public final class BedrockAddress {
    public static final String SCHEME = "bedrock://";

    private BedrockAddress() {
    }

    /** Whether {@code address} carries the {@code bedrock://} form. Scheme matching ignores case. */
    public static boolean hasScheme(String address) {
        return address != null && address.regionMatches(true, 0, SCHEME, 0, SCHEME.length());
    }

    /** {@code address} without any {@code bedrock://} prefix. */
    public static String stripScheme(String address) {
        return hasScheme(address) ? address.substring(SCHEME.length()) : address;
    }

    /**
     * The connection target for a server-list entry. A transfer carrying the server's address wins;
     * anything else is parsed from the entry, port defaulted.
     */
    public static ServerTarget target(ServerData server, ServerAddress transferred, boolean resolved) {
        // A transfer's address is used only when the caller marks it resolved and its host is
        // non-empty; otherwise the entry's own address is parsed.
        if (resolved && transferred != null && !transferred.getHost().isEmpty()) {
            return new ServerTarget(server.name, transferred.getHost(), transferred.getPort());
        }
        return parse(server.name, server.ip);
    }

    /** The connection target for a friend's session reached over the Xbox network; it has no address. */
    public static ServerTarget friendTarget(String name) {
        String label = name == null || name.isBlank() ? "xbox-friend" : name;
        // Built directly rather than through parse, whose range check would reject port 0.
        return new ServerTarget(label, "xbox-friend", 0);
    }

    /** The target for a {@code bedrock://host[:port]} address, or null when the address is malformed. */
    public static ServerTarget parse(String name, String address) {
        if (address == null) {
            return null;
        }
        String body = stripScheme(address.trim());
        if (body.endsWith("/")) {
            body = body.substring(0, body.length() - 1);
        }
        try {
            // With no port given, 19132 is filled in. A malformed body throws
            // IllegalArgumentException, which is caught below.
            HostAndPort parsed = HostAndPort.fromString(body).withDefaultPort(ServerTarget.DEFAULT_PORT);
            // ROOT locale, so lowercasing the host gives the same result whatever the default
            // locale.
            String host = parsed.getHost().toLowerCase(Locale.ROOT);
            int port = parsed.getPort();
            // A port of 0 can get through HostAndPort, so it is rejected here.
            if (host.isEmpty() || port <= 0 || port > 65535) {
                return null;
            }
            String label = name == null || name.isBlank() ? body : name;
            return new ServerTarget(label, host, port);
        } catch (IllegalArgumentException malformed) {
            return null;
        }
    }
}
