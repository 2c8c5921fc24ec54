/*
 * Turns disconnect and connect-failure causes from four sources into localization key strings:
 * login PlayStatus values, transport disconnect reasons, DisconnectFailReason values and integer
 * peer connect error codes. Each mapper is a switch over static constants, so the class holds no
 * mutable state, and its tables are fixed at class initialization. A key from forConnectError can
 * then go through forPeer, which swaps friend-world keys for Realm ones. Any key can be turned
 * into text with english, which falls back to the key itself. sessionErrorName separately turns a
 * session error ordinal into a name for display or logging.
 */
package dev.talrorix.bedrock;

import java.util.Map;

import org.cloudburstmc.netty.channel.TransportDisconnectReason;
import org.cloudburstmc.protocol.bedrock.data.DisconnectFailReason;
import org.cloudburstmc.protocol.bedrock.packet.PlayStatusPacket;

/**
 * Maps disconnect causes to localization keys, and holds English text for
 * every key it uses.
 */
public final class DisconnectReasons {

    // PlayStatus: login refused.
    public static final String OUTDATED_CLIENT = "disconnectionScreen.outdatedClient";
    public static final String OUTDATED_SERVER = "disconnectionScreen.outdatedServer";
    public static final String INVALID_TENANT = "disconnectionScreen.invalidTenant";
    public static final String EDU_TO_VANILLA = "disconnectionScreen.editionMismatchEduToVanilla";
    public static final String VANILLA_TO_EDU = "disconnectionScreen.editionMismatchVanillaToEdu";
    /**
     * Several mappers return this key: forPlayStatus for FAILED_SERVER_FULL_SUB_CLIENT,
     * forTransport for NO_FREE_INCOMING_CONNECTIONS, forConnectError for code 40 and forFailReason
     * for SERVER_FULL.
     */
    public static final String SERVER_FULL = "disconnectionScreen.serverFull";
    public static final String EDITOR_TO_VANILLA = "disconnectionScreen.editor.mismatchEditorToVanilla";
    public static final String VANILLA_TO_EDITOR = "disconnectionScreen.editor.mismatchVanillaToEditor";

    // Transport-level and general disconnects.
    public static final String TIMEOUT = "disconnectionScreen.timeout";
    /**
     * Returned by forTransport for CONNECTION_LOST, and by forFailReason for both CONNECTION_LOST
     * and ZOMBIE_CONNECTION.
     */
    public static final String CONNECTION_LOST = "disconnectionScreen.connectionLost";
    /**
     * Fallback of forFailReason, both for a null reason and for any reason its switch has no case
     * for. forTransport also returns it when the remote peer closed or aborted, or on DISCONNECTED
     * or SHUTTING_DOWN.
     */
    public static final String DISCONNECTED = "disconnectionScreen.disconnected";
    /**
     * Returned only by forTransport's default branch, for transport reasons that none of its named
     * cases cover.
     */
    public static final String NO_REASON = "disconnectionScreen.noReason";
    /**
     * Returned by forTransport for five request-stage reasons, and by forFailReason for
     * CANT_CONNECT and four related reasons.
     */
    public static final String CANT_CONNECT = "disconnectionScreen.cantConnect";
    public static final String RESOURCE_PACK = "disconnectionScreen.resourcePack";
    /**
     * Reached from forFailReason's three authentication reasons and from forConnectError code 38.
     * forPeer leaves it unchanged for Realms because it has no Realm counterpart.
     */
    public static final String NOT_AUTHENTICATED = "disconnectionScreen.notAuthenticated";
    /**
     * forFailReason maps NOT_ALLOWED, NO_PERMISSIONS and the four NONCE_ reasons here, and
     * forConnectError maps code 39 here.
     */
    public static final String NOT_ALLOWED = "disconnectionScreen.notAllowed";

    // Keys for DisconnectFailReason values.
    public static final String KICKED = "disconnectionScreen.title.kickedFromWorld";
    public static final String IDLE = "disconnectionScreen.body.idleTooLong";
    public static final String BANNED = "disconnectionScreen.title.bannedByHost";
    public static final String LOGGED_IN_ELSEWHERE = "disconnectionScreen.loggedinOtherLocation";
    public static final String ID_CONFLICT = "disconnectionScreen.serverIdConflict";
    public static final String INVALID_SKIN = "disconnectionScreen.invalidSkin";
    public static final String INVALID_NAME = "disconnectionScreen.invalidName";
    public static final String VERSION_MISMATCH = "disconnectionScreen.title.versionMismatch";
    public static final String INCOMPATIBLE_PACK = "disconnectionScreen.title.incompatiblePack";
    public static final String WORLD_CORRUPTION = "disconnectionScreen.worldCorruption";
    public static final String HOST_SUSPENDED = "disconnectionScreen.hostSuspended";
    public static final String INVALID_LEVEL = "disconnectionScreen.invalidLevel";
    public static final String BLOCK_MISMATCH = "disconnectionScreen.blockMismatch";
    public static final String UNEXPECTED_PACKET = "disconnectionScreen.unexpectedPacket";
    /**
     * Returned for BAD_PACKET from both forTransport and forFailReason, so both layers show the
     * same text.
     */
    public static final String BAD_PACKET = "disconnectionScreen.badPacket";
    public static final String MULTIPLAYER_DISABLED = "disconnectionScreen.multiplayerDisabled";
    public static final String EXPIRED_TOKEN = "disconnectionScreen.body.expiredToken";

    // Generic join failures.
    public static final String MULTIPLAYER_CONNECTION = "disconnectionScreen.title.multiplayerConnection";
    public static final String SERVER_NOT_FOUND = "disconnectionScreen.title.serverNotFound";

    // Talrorix's own connect failures.
    public static final String NO_ANSWER = "talrorix.net.connect.no_answer";
    public static final String UNKNOWN_HOST = "talrorix.net.connect.unknown_host";
    /**
     * forPeer rewrites five keys in this group to the REALM_ key with the same suffix when the
     * peer kind is REALM: host gone, unreachable, refused, version and needs Microsoft.
     * XBOX_SIGN_IN and XBOX_SERVICE_UNREACHABLE have no Realm counterpart and pass through
     * unchanged.
     */
    public static final String XBOX_HOST_GONE = "talrorix.net.xbox.host_gone";
    public static final String XBOX_UNREACHABLE = "talrorix.net.xbox.unreachable";
    public static final String XBOX_SIGN_IN = "talrorix.net.xbox.sign_in";
    public static final String XBOX_SERVICE_UNREACHABLE = "talrorix.net.xbox.service_unreachable";
    public static final String XBOX_REFUSED = "talrorix.net.xbox.refused";
    public static final String XBOX_NEEDS_MICROSOFT = "talrorix.net.xbox.needs_microsoft";
    public static final String XBOX_VERSION = "talrorix.net.xbox.version";
    // Realm peer failures; forPeer picks these when the peer is a Realm.
    public static final String REALM_NEEDS_MICROSOFT = "talrorix.net.realm.needs_microsoft";
    public static final String REALM_HOST_GONE = "talrorix.net.realm.host_gone";
    public static final String REALM_UNREACHABLE = "talrorix.net.realm.unreachable";
    public static final String REALM_REFUSED = "talrorix.net.realm.refused";
    public static final String REALM_VERSION = "talrorix.net.realm.version";
    /**
     * Unlike the Realm keys above it, this key and REALM_TIMELINE come straight from
     * forFailReason's REALMS_ reasons. They are returned whatever the peer kind, and forPeer's
     * default hands them back unchanged.
     */
    public static final String REALM_CANT_CONNECT = "talrorix.net.realm.cant_connect";
    public static final String REALM_TIMELINE = "talrorix.net.realm.timeline";

    // Multiplayer session error names, by ordinal.
    private static final String[] SESSION_ERRORS = {
            "None",
            "DestinationNotLoggedIn",
            "NegotiationTimeout",
            "WrongTransportVersion",
            "FailedToCreatePeerConnection",
            "ICE",
            "ConnectRequest",
            "ConnectResponse",
            "CandidateAdd",
            "InactivityTimeout",
            "FailedToCreateOffer",
            "FailedToCreateAnswer",
            "FailedToSetLocalDescription",
            "FailedToSetRemoteDescription",
            "NegotiationTimeoutWaitingForResponse",
            "NegotiationTimeoutWaitingForAccept",
            "IncomingConnectionIgnored",
            "SignalingParsingFailure",
            "SignalingUnknownError",
            "SignalingUnicastMessageDeliveryFailed",
            "SignalingBroadcastDeliveryFailed",
            "SignalingMessageDeliveryFailed",
            "SignalingTurnAuthFailed",
            "SignalingFallbackToBestEffortDelivery",
            "NoSignalingChannel",
            "NotLoggedIn",
            "SignalingFailedToSend",
            "RelayServerConfiguration",
            "RelayServerConfiguration",
            "RelayServerConfiguration",
            "RelayServerConfiguration",
            "RelayServerConfigurationResultParsingErrorNoExpiration",
            "DataChannelClosed",
            "InternalErrorJsonSerialization",
            "InvalidArgument",
            "GenericFailure",
            "FailedToCreateIdentityAssertion",
            "IdentityNotAllowed",
            "NotAuthenticated",
            "NotAllowed",
            "ServerFull"
    };

    /**
     * All members are static, and the private constructor keeps the class from being instantiated.
     */
    private DisconnectReasons() {
    }

    // English text for every key above.
    private static final java.util.Map<String, String> ENGLISH = java.util.Map.ofEntries(
            java.util.Map.entry(OUTDATED_CLIENT, "Could not connect: Outdated client!"),
            java.util.Map.entry(OUTDATED_SERVER, "The server is on an older version of Minecraft."),
            java.util.Map.entry(INVALID_TENANT, "Could not connect: this world belongs to a different organization."),
            java.util.Map.entry(EDU_TO_VANILLA, "The server is not running Minecraft Education."),
            java.util.Map.entry(VANILLA_TO_EDU, "The server runs an edition of Minecraft this client cannot join."),
            java.util.Map.entry(SERVER_FULL, "Wow this server is popular! Check back later to see if space opens up."),
            java.util.Map.entry(EDITOR_TO_VANILLA, "The server is not in Editor mode."),
            java.util.Map.entry(VANILLA_TO_EDITOR, "The server is in Editor mode."),
            java.util.Map.entry(TIMEOUT, "Connection timed out. Check your internet connection and try again."),
            java.util.Map.entry(CONNECTION_LOST, "The connection to the server was lost."),
            java.util.Map.entry(DISCONNECTED, "Disconnected from Server"),
            java.util.Map.entry(NO_REASON, "You have been disconnected."),
            java.util.Map.entry(CANT_CONNECT, "Unable to connect to world."),
            java.util.Map.entry(RESOURCE_PACK, "Encountered a problem while downloading or applying resource pack."),
            java.util.Map.entry(NOT_AUTHENTICATED, "You need to sign in to Microsoft services to join this server."),
            java.util.Map.entry(NOT_ALLOWED, "You are not invited to play on this server."),
            java.util.Map.entry(KICKED, "You were kicked from the world."),
            java.util.Map.entry(IDLE, "You were idle for too long."),
            java.util.Map.entry(BANNED, "You are banned from this server."),
            java.util.Map.entry(LOGGED_IN_ELSEWHERE, "You logged in from another location."),
            java.util.Map.entry(ID_CONFLICT, "Your account is already playing on this server from another device."),
            java.util.Map.entry(INVALID_SKIN, "The server did not accept your skin."),
            java.util.Map.entry(INVALID_NAME, "The server did not accept your name."),
            java.util.Map.entry(VERSION_MISMATCH, "Version mismatch"),
            java.util.Map.entry(INCOMPATIBLE_PACK, "The server needs a pack this client cannot use."),
            java.util.Map.entry(WORLD_CORRUPTION, "Disconnected because the world is corrupted."),
            java.util.Map.entry(HOST_SUSPENDED, "Disconnected because the server is unavailable."),
            java.util.Map.entry(INVALID_LEVEL, "The server sent an invalid world."),
            java.util.Map.entry(BLOCK_MISMATCH, "The server's blocks do not match this client's."),
            java.util.Map.entry(UNEXPECTED_PACKET, "Disconnected after an unexpected packet."),
            java.util.Map.entry(BAD_PACKET, "The server sent a broken packet."),
            java.util.Map.entry(MULTIPLAYER_DISABLED, "The world is in single player mode."),
            java.util.Map.entry(EXPIRED_TOKEN,
                    "Your sign-in was refused as expired. Check that your system clock is right, then try again."),
            java.util.Map.entry(MULTIPLAYER_CONNECTION, "Multiplayer connection failed."),
            java.util.Map.entry(SERVER_NOT_FOUND, "Server not found."),
            java.util.Map.entry(NO_ANSWER,
                    "No Bedrock server answered at that address. Check the address and port, and that the server is running."),
            java.util.Map.entry(UNKNOWN_HOST, "That server address could not be found. Check how it is spelled."),
            java.util.Map.entry(XBOX_HOST_GONE,
                    "Your friend's world is no longer open. They may have left it or gone offline."),
            java.util.Map.entry(XBOX_UNREACHABLE,
                    "Could not reach your friend's world. A firewall or the network between you may be blocking the connection."),
            java.util.Map.entry(XBOX_SIGN_IN,
                    "The Minecraft multiplayer service did not accept your sign-in. Try again, or sign in again from the accounts screen."),
            java.util.Map.entry(XBOX_SERVICE_UNREACHABLE,
                    "Could not reach the Minecraft multiplayer service. Check your internet connection and try again."),
            java.util.Map.entry(XBOX_REFUSED, "Your friend's world did not accept the connection."),
            java.util.Map.entry(XBOX_NEEDS_MICROSOFT,
                    "Joining friends needs a Microsoft account. Pick one on the accounts screen."),
            java.util.Map.entry(REALM_NEEDS_MICROSOFT,
                    "Joining a Realm needs a Microsoft account. Pick one on the accounts screen."),
            java.util.Map.entry(REALM_HOST_GONE,
                    "The Realm isn't reachable on the Minecraft multiplayer service right now. Try again in a moment."),
            java.util.Map.entry(REALM_UNREACHABLE,
                    "Could not reach the Realm. A firewall or the network may be blocking the connection."),
            java.util.Map.entry(REALM_REFUSED, "The Realm did not accept the connection."),
            java.util.Map.entry(REALM_VERSION,
                    "The Realm runs a version of Bedrock Edition that Talrorix can't connect to. Talrorix joins 1.26.60 and 1.26.70."),
            java.util.Map.entry(REALM_CANT_CONNECT, "Could not connect to the Realm. Try again in a moment."),
            java.util.Map.entry(REALM_TIMELINE,
                    "This Realm uses Realm Stories. Go back to the Friends tab to opt in, then join again."),
            java.util.Map.entry(XBOX_VERSION,
                    "Your friend's world runs a version of Bedrock Edition that Talrorix can't connect to. Talrorix joins 1.26.60 and 1.26.70 worlds."));

    /** English text for a key, or the key itself when there is none. */
    public static String english(String translationKey) {
        // ENGLISH is built with Map.ofEntries, so it is immutable and class initialization fails
        // if a key is entered twice. A null key throws NullPointerException here instead of
        // returning a fallback. Example: english(TIMEOUT) gives the timed-out sentence, while
        // english("custom.key") returns "custom.key", so a missing entry shows the raw key rather
        // than null.
        return ENGLISH.getOrDefault(translationKey, translationKey);
    }

    /** Whether English text exists for the key. */
    public static boolean isKnown(String translationKey) {
        // Lets a caller tell real text apart from english's fallback, which is the key itself.
        // Every key constant in this class has an entry, so this is true for each of them and
        // false for any other string.
        return ENGLISH.containsKey(translationKey);
    }

    // LOGIN_SUCCESS and PLAYER_SPAWN are not failures and map to null.
    public static String forPlayStatus(PlayStatusPacket.Status status) {
        // A switch expression with no default, so the compiler requires a case for every Status
        // constant, and a null status throws NullPointerException. The null returned for
        // LOGIN_SUCCESS and PLAYER_SPAWN means no failure. Callers must check for it before
        // calling english, which throws on null.
        return switch (status) {
            case LOGIN_FAILED_CLIENT_OLD -> OUTDATED_CLIENT;
            case LOGIN_FAILED_SERVER_OLD -> OUTDATED_SERVER;
            case LOGIN_FAILED_INVALID_TENANT -> INVALID_TENANT;
            case LOGIN_FAILED_EDITION_MISMATCH_EDU_TO_VANILLA -> EDU_TO_VANILLA;
            case LOGIN_FAILED_EDITION_MISMATCH_VANILLA_TO_EDU -> VANILLA_TO_EDU;
            case FAILED_SERVER_FULL_SUB_CLIENT -> SERVER_FULL;
            case EDITOR_TO_VANILLA_MISMATCH -> EDITOR_TO_VANILLA;
            case VANILLA_TO_EDITOR_MISMATCH -> VANILLA_TO_EDITOR;
            case LOGIN_SUCCESS, PLAYER_SPAWN -> null;
        };
    }

    /**
     * Unlike forPlayStatus, this switch has a default, so reasons without a case give NO_REASON,
     * while a null reason still throws NullPointerException. Example: TIMED_OUT gives TIMEOUT, and
     * SHUTTING_DOWN gives DISCONNECTED.
     */
    public static String forTransport(TransportDisconnectReason reason) {
        return switch (reason) {
            case TIMED_OUT -> TIMEOUT;
            case CONNECTION_LOST -> CONNECTION_LOST;
            case CLOSED_BY_REMOTE_PEER, ABORTED_BY_REMOTE_PEER, DISCONNECTED,
                 SHUTTING_DOWN -> DISCONNECTED;
            // Having no free incoming connection slots is shown to the user as a full server.
            case NO_FREE_INCOMING_CONNECTIONS -> SERVER_FULL;
            case BAD_PACKET -> BAD_PACKET;
            case CONNECTION_REQUEST_FAILED, ALREADY_CONNECTED,
                 IP_RECENTLY_CONNECTED, INCOMPATIBLE_PROTOCOL_VERSION,
                 TRANSPORT_FAILED -> CANT_CONNECT;
            default -> NO_REASON;
        };
    }

    /** Key for a peer connect error code. */
    public static String forConnectError(int error) {
        // Codes are matched as plain integers, and any code with no case, including 0 and
        // negatives, gives MULTIPLAYER_CONNECTION. Example: 14 gives XBOX_UNREACHABLE, while 41
        // gives MULTIPLAYER_CONNECTION. Results are friend-world keys, so pass them through
        // forPeer to get the Realm wording. In SESSION_ERRORS the same ordinals 38 to 40 hold
        // NotAuthenticated, NotAllowed and ServerFull.
        return switch (error) {
            case 1, 24, 25 -> XBOX_HOST_GONE;
            case 2, 5, 9, 14, 15, 32 -> XBOX_UNREACHABLE;
            // Code 3 is the only code mapped to the version key, and forPeer turns it into
            // REALM_VERSION for Realm peers.
            case 3 -> XBOX_VERSION;
            case 16, 37 -> XBOX_REFUSED;
            case 22, 36 -> XBOX_SIGN_IN;
            // Codes 38 to 40 reuse the game's own keys rather than Talrorix's.
            case 38 -> NOT_AUTHENTICATED;
            case 39 -> NOT_ALLOWED;
            case 40 -> SERVER_FULL;
            default -> MULTIPLAYER_CONNECTION;
        };
    }

    /** Display or log name for a multiplayer session error ordinal. */
    public static String sessionErrorName(int error) {
        // The bounds check before indexing keeps an out-of-range ordinal from throwing
        // ArrayIndexOutOfBoundsException. Example: 5 gives "ICE" and 40 gives "ServerFull", while
        // 41 gives "code 41" and -1 gives "code -1".
        return error >= 0 && error < SESSION_ERRORS.length
                ? SESSION_ERRORS[error] : "code " + error;
    }

    /** Swap a friend-world key for the matching Realm key when the peer is a Realm. */
    public static String forPeer(String key, PeerRendezvous.Kind kind) {
        // Any kind other than REALM, and a null key, return the key as given, so this can be
        // applied to forPlayStatus's null without a check. Example: XBOX_UNREACHABLE with REALM
        // gives REALM_UNREACHABLE, and with FRIEND_WORLD it comes back unchanged.
        if (kind != PeerRendezvous.Kind.REALM || key == null) {
            return key;
        }
        // A switch on a String compares with equals, so a key built at run time with the same text
        // also matches, not only these constants.
        return switch (key) {
            case XBOX_HOST_GONE -> REALM_HOST_GONE;
            case XBOX_UNREACHABLE -> REALM_UNREACHABLE;
            case XBOX_REFUSED -> REALM_REFUSED;
            case XBOX_VERSION -> REALM_VERSION;
            case XBOX_NEEDS_MICROSOFT -> REALM_NEEDS_MICROSOFT;
            // Keys without a Realm version come back unchanged, such as XBOX_SIGN_IN,
            // NOT_AUTHENTICATED or any REALM_ key.
            default -> key;
        };
    }

    /**
     * Key for a disconnect fail reason. Connection-level reasons all map to
     * the generic multiplayer connection failure.
     */
    public static String forFailReason(DisconnectFailReason reason) {
        // Null gets DISCONNECTED here first, because the switch below would throw
        // NullPointerException on null.
        if (reason == null) return DISCONNECTED;
        // The name-prefix test runs before the switch, so every constant whose name starts with
        // CONN_ maps to MULTIPLAYER_CONNECTION without needing its own case below.
        if (reason.name().startsWith("CONN_")
                || reason == DisconnectFailReason.NETHER_NET_DATA_CHANNEL_CLOSED
                || reason == DisconnectFailReason.NETHER_NET_IDENTITY_NOT_ALLOWED
                || reason == DisconnectFailReason.LEGACY_DISCONNECT) {
            return MULTIPLAYER_CONNECTION;
        }
        // Every other reason is matched by constant. Example: NONCE_EXPIRED gives NOT_ALLOWED, and
        // KICKED_FOR_EXPLOIT gives KICKED.
        return switch (reason) {
            case SERVER_FULL -> SERVER_FULL;
            case TIMEOUT -> TIMEOUT;
            // A zombie connection is shown to the user as a lost connection.
            case CONNECTION_LOST, ZOMBIE_CONNECTION -> CONNECTION_LOST;
            case OUTDATED_CLIENT -> OUTDATED_CLIENT;
            case OUTDATED_SERVER -> OUTDATED_SERVER;
            case VERSION_MISMATCH, EDITION_VERSION_MISMATCH -> VERSION_MISMATCH;
            case NOT_AUTHENTICATED, NOT_AUTHENTICATED_FAST_FAIL,
                 HOST_ACCEPTS_NO_TYPE_OF_AUTH -> NOT_AUTHENTICATED;
            case NOT_ALLOWED, NO_PERMISSIONS, NONCE_MISSING,
                 NONCE_NOT_FOUND, NONCE_EXPIRED, NONCE_NOT_VALID -> NOT_ALLOWED;
            case KICKED, KICKED_FOR_EXPLOIT -> KICKED;
            case KICKED_FOR_IDLE -> IDLE;
            case DENY_LISTED -> BANNED;
            case LOGGED_IN_OTHER_LOCATION -> LOGGED_IN_ELSEWHERE;
            case SERVER_ID_CONFLICT -> ID_CONFLICT;
            case SKIN_ISSUE, INVALID_PLATFORM_SKIN, BANNED_SKIN,
                 PLATFORM_LOCKED_SKINS_ERROR -> INVALID_SKIN;
            case INVALID_NAME -> INVALID_NAME;
            case EXPIRED_TOKEN -> EXPIRED_TOKEN;
            case INVALID_TENANT -> INVALID_TENANT;
            case EDITION_MISMATCH_EDU_TO_VANILLA -> EDU_TO_VANILLA;
            case EDITION_MISMATCH_VANILLA_TO_EDU -> VANILLA_TO_EDU;
            case EDITOR_MISMATCH_EDITOR_TO_VANILLA -> EDITOR_TO_VANILLA;
            case EDITOR_MISMATCH_VANILLA_TO_EDITOR -> VANILLA_TO_EDITOR;
            case RESOURCE_PACK_PROBLEM, RESOURCE_PACK_LOADING_FAILED -> RESOURCE_PACK;
            case INCOMPATIBLE_PACK -> INCOMPATIBLE_PACK;
            case WORLD_CORRUPTION, LEVEL_STORAGE_CORRUPTION -> WORLD_CORRUPTION;
            case HOST_SUSPENDED -> HOST_SUSPENDED;
            case INVALID_LEVEL -> INVALID_LEVEL;
            case BLOCK_MISMATCH -> BLOCK_MISMATCH;
            case UNKNOWN_PACKET, UNEXPECTED_PACKET -> UNEXPECTED_PACKET;
            case BAD_PACKET -> BAD_PACKET;
            case MULTIPLAYER_DISABLED -> MULTIPLAYER_DISABLED;
            case SERVER_NOT_FOUND -> SERVER_NOT_FOUND;
            case CANT_CONNECT, CANT_CONNECT_NO_INTERNET, GAME_SETUP_FAILED,
                 SESSION_NOT_FOUND, INVITE_SESSION_NOT_FOUND -> CANT_CONNECT;
            // These Realm failures map to a Realm key directly, whatever the PeerRendezvous kind,
            // and forPeer passes them through unchanged.
            case REALMS_WORLD_UNASSIGNED, REALMS_SERVER_CANT_CONNECT,
                 REALMS_SERVER_HIDDEN, REALMS_SERVER_DISABLED_BETA,
                 REALMS_SERVER_DISABLED, REALMS_SESSION_NOT_FOUND_DEPRECATED -> REALM_CANT_CONNECT;
            case REALMS_TIMELINE_REQUIRED -> REALM_TIMELINE;
            // An unmatched reason gives the same key as a null reason.
            default -> DISCONNECTED;
        };
    }
}
