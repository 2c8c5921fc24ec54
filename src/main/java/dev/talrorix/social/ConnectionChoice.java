package dev.talrorix.social;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import dev.talrorix.bedrock.PeerTarget;
import dev.talrorix.bedrock.XboxSignalingKind;

import java.util.List;
import java.util.regex.Pattern;

/**
 * Which of a friend's published connections to dial, and what {@link PeerTarget} that entry maps to.
 *
 * <p>Entries are tried in this order: a JSON-RPC entry with a message id, a WebSocket entry with a
 * NetherNet id, a JSON-RPC entry with a NetherNet id (dialled over WebSocket signalling), and
 * finally the first IPv4, IPv6, UPnP or unknown-IP entry with a usable host and port.
 */
public sealed interface ConnectionChoice {
    /**
     * Values of an entry's ConnectionType field; types 4 and 5 have no constant and are never
     * chosen.
     */
    int TYPE_IPV4 = 1;
    int TYPE_IPV6 = 2;
    int TYPE_WEBSOCKET = 3;
    int TYPE_UPNP = 6;
    int TYPE_JSON_RPC = 7;
    int TYPE_UNKNOWN_IP = 8;

    PeerTarget target(int protocol, String nonce);

    /**
     * Returns null when there is no SupportedConnections array or no entry qualifies, leaving the
     * fallback to the caller.
     */
    static ConnectionChoice choose(JsonObject custom) {
        JsonArray entries = Json.array(custom, "SupportedConnections");
        if (entries == null) {
            return null;
        }
        // Non-object elements are dropped first. Each pass below scans the whole list, so a match
        // of an earlier kind wins even when it sits later in the list.
        List<JsonObject> list = entries.asList().stream()
                .filter(JsonElement::isJsonObject)
                .map(JsonElement::getAsJsonObject)
                .toList();
        for (JsonObject entry : list) {
            String pmsgId = Json.string(entry, "PmsgId");
            if (type(entry) == TYPE_JSON_RPC && pmsgId != null
                    && PMSG_ID.matcher(pmsgId.strip()).matches()) {
                return new Xbox(XboxSignalingKind.JSON_RPC, pmsgId.strip());
            }
        }
        for (JsonObject entry : list) {
            // Through the customs-level fallback, a WebSocket entry without its own id still
            // qualifies when the customs publish one.
            String id = netherNetId(entry, custom);
            if (type(entry) == TYPE_WEBSOCKET && id != null) {
                return new Xbox(XboxSignalingKind.WEBSOCKET, id);
            }
        }
        for (JsonObject entry : list) {
            String id = netherNetId(entry, custom);
            if (type(entry) == TYPE_JSON_RPC && id != null) {
                return new Xbox(XboxSignalingKind.WEBSOCKET, id);
            }
        }
        for (JsonObject entry : list) {
            int type = type(entry);
            if (type != TYPE_IPV4 && type != TYPE_IPV6 && type != TYPE_UPNP && type != TYPE_UNKNOWN_IP) {
                continue;
            }
            String host = Json.string(entry, "HostIpAddress");
            // A missing HostPort reads as 0 and passes the 0 to 65535 range check.
            int port = Json.integer(entry, "HostPort", 0);
            if (host != null && HOST.matcher(host.strip()).matches()
                    && port >= 0 && port <= 0xFFFF) {
                String clean = host.strip();
                // Brackets are removed only when they wrap the whole host, so "[::1]" becomes
                // "::1".
                if (clean.startsWith("[") && clean.endsWith("]")) {
                    clean = clean.substring(1, clean.length() - 1);
                }
                return new Direct(clean, port);
            }
        }
        return null;
    }

    private static int type(JsonObject entry) {
        // -1 for a missing or unreadable type matches none of the constants.
        return Json.integer(entry, "ConnectionType", -1);
    }

    private static String netherNetId(JsonObject entry, JsonObject custom) {
        // Lookup order: the entry's NetherNetId, then the entry's WebRTCNetworkId, then the
        // customs-level WebRTCNetworkId.
        String id = Json.unsignedId(entry, "NetherNetId");
        if (id == null) {
            id = Json.unsignedId(entry, "WebRTCNetworkId");
        }
        if (id == null) {
            id = Json.unsignedId(custom, "WebRTCNetworkId");
        }
        return id;
    }

    /** Dial over NetherNet signalling. */
    record Xbox(XboxSignalingKind kind, String remoteId) implements ConnectionChoice {
        @Override
        public PeerTarget target(int protocol, String nonce) {
            return new PeerTarget.XboxNetherNet(kind, remoteId, protocol, nonce);
        }
    }

    /** Dial a host and port directly. */
    record Direct(String host, int port) implements ConnectionChoice {
        @Override
        public PeerTarget target(int protocol, String nonce) {
            return new PeerTarget.Direct(host, port, protocol, nonce);
        }
    }

    /** A published message id: letters, digits and dashes. */
    Pattern PMSG_ID = Pattern.compile("[0-9A-Za-z\\-]{1,64}");

    /** A single host: an address or a DNS name, IPv6 optionally in brackets. */
    Pattern HOST = Pattern.compile("[0-9A-Za-z.:\\-\\[\\]%]{1,255}");
}
