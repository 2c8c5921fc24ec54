package dev.talrorix.bedrock.connection;

import dev.talrorix.bedrock.XboxSignalingKind;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

import org.cloudburstmc.netty.channel.nethernet.signaling.HttpSignalingSettings;

/**
 * How a join reaches its server: RakNet on a port, NetherNet over HTTP
 * signaling, NetherNet on the LAN, or NetherNet over Xbox signaling.
 */
public record TransportPlan(Kind kind, InetSocketAddress address, String host,
                            HttpSignalingSettings.Scheme scheme,
                            InetSocketAddress rakNetFallback, String networkId,
                            XboxSignalingKind xboxSignaling, String remoteId,
                            String nonce) {

    public enum Kind {
        RAKNET("RakNet"),
        NETHERNET_HTTP("NetherNet"),
        NETHERNET_LAN("NetherNet LAN"),
        NETHERNET_XBOX("NetherNet (Xbox)");

        private final String label;

        Kind(String label) {
            this.label = label;
        }

        public String label() {
            return label;
        }
    }

    /** A plan without any of the Xbox fields. */
    public TransportPlan(Kind kind, InetSocketAddress address, String host,
                         HttpSignalingSettings.Scheme scheme,
                         InetSocketAddress rakNetFallback, String networkId) {
        // The three Xbox fields stay null here; only xbox() fills them.
        this(kind, address, host, scheme, rakNetFallback, networkId, null, null, null);
    }

    public static TransportPlan rakNet(String host, InetSocketAddress address) {
        return new TransportPlan(Kind.RAKNET, address, host, HttpSignalingSettings.Scheme.AUTO,
                null, null);
    }

    public static TransportPlan netherNet(String host, InetSocketAddress address,
                                          HttpSignalingSettings.Scheme scheme,
                                          InetSocketAddress rakNetFallback,
                                          String networkId) {
        return new TransportPlan(Kind.NETHERNET_HTTP, address, host, scheme, rakNetFallback,
                networkId);
    }

    public static TransportPlan lan(String host, InetSocketAddress address) {
        return new TransportPlan(Kind.NETHERNET_LAN, address, host, HttpSignalingSettings.Scheme.AUTO,
                null, null);
    }

    public static TransportPlan xbox(XboxSignalingKind signaling, String remoteId, String nonce) {
        // An Xbox plan has a null address and an empty host. serverAddress() and addressKey() both
        // branch on the kind before they touch either.
        return new TransportPlan(Kind.NETHERNET_XBOX, null, "", HttpSignalingSettings.Scheme.AUTO,
                null, null, signaling, remoteId, nonce);
    }

    /** A copy of this plan with a different nonce. */
    public TransportPlan withNonce(String value) {
        return new TransportPlan(kind, address, host, scheme, rakNetFallback, networkId,
                xboxSignaling, remoteId, value);
    }

    /**
     * LAN and Xbox plans also count as NetherNet, not only HTTP signaling.
     */
    public boolean netherNet() {
        return kind != Kind.RAKNET;
    }

    /**
     * The server address under this plan's scheme. For HTTP signaling it is
     * {@code scheme://host:port:port}, with https unless the scheme is HTTP.
     */
    public String serverAddress() {
        return serverAddress(scheme);
    }

    /** {@link #serverAddress()} under an explicit scheme. */
    public String serverAddress(HttpSignalingSettings.Scheme spoken) {
        // This must come before address.getPort(), because an Xbox plan's address is null.
        if (kind == Kind.NETHERNET_XBOX) {
            return "";
        }
        int port = address.getPort();
        if (kind == Kind.NETHERNET_HTTP) {
            String bracketed = host.indexOf(':') >= 0 && !host.startsWith("[")
                    ? "[" + host + "]"
                    : host;
            // Every scheme except HTTP gives https, including AUTO.
            return (spoken == HttpSignalingSettings.Scheme.HTTP ? "http://" : "https://")
                    + bracketed + ":" + port + ":" + port;
        }
        // RakNet and LAN use a plain host:port with no brackets, for example localhost:19132.
        return host + ":" + port;
    }

    /**
     * The key this server is filed under in per-server data. An Xbox server
     * has no address, so it is keyed by a hash of its remote id.
     */
    public String addressKey(String target) {
        // Every other kind keeps the caller's target unchanged. An Xbox plan needs a non-null
        // remoteId here.
        return kind == Kind.NETHERNET_XBOX ? hashedKey(remoteId) : target;
    }

    static String hashedKey(String id) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(id.getBytes(StandardCharsets.UTF_8));
            // Only the first 6 digest bytes are kept, so the key is "xbox:" followed by 12
            // lowercase hex digits.
            return "xbox:" + HexFormat.of().formatHex(digest, 0, 6);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e); // SHA-256 is a JDK guarantee
        }
    }

    /** A readable name for the transport, with the scheme for HTTP signaling. */
    public String describe() {
        if (kind == Kind.NETHERNET_HTTP) {
            return kind.label() + " (" + scheme + ")";
        }
        // Only WEBSOCKET signaling gets the legacy label. Every other Xbox signaling kind uses the
        // plain kind label.
        if (kind == Kind.NETHERNET_XBOX && xboxSignaling == XboxSignalingKind.WEBSOCKET) {
            return "NetherNet (Xbox, legacy)";
        }
        return kind.label();
    }
}
