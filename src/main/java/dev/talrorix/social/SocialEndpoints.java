package dev.talrorix.social;

import dev.talrorix.bedrock.transport.ServiceEndpoints;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * The wire contract of the social layer: the hosts it talks to and the identifiers and contract
 * versions it sends, written down once, in this class.
 *
 * <p>All URLs are production hosts. {@link #route} and {@link #checkAllowed} delegate to
 * {@link ServiceEndpoints}.
 */
public final class SocialEndpoints {

    /** Bedrock's service-config id, which keys its sessions in the Multiplayer Session Directory. */
    public static final String SCID = "4fc10100-5f7a-4470-899b-280835760c07";

    /** The session template: Minecraft's lobby sessions. */
    public static final String TEMPLATE = "MinecraftLobby";

    /** The Multiplayer Session Directory's host. */
    public static final String SESSION_DIRECTORY_HOST = "sessiondirectory.xboxlive.com";

    /** The people hub's friends list, with detail, preferred colour and presence decorations. */
    public static final URI FRIENDS = URI.create(
            "https://peoplehub.xboxlive.com/users/me/people/friends"
                    + "/decoration/detail,preferredColor,presenceDetail");

    /** The activity handle query, including related info and custom properties. */
    public static final URI HANDLES_QUERY = URI.create(
            "https://" + SESSION_DIRECTORY_HOST + "/handles/query?include=relatedInfo,customProperties");

    /** The real-time activity socket, spoken over {@link #RTA_SUBPROTOCOL}. */
    public static final URI RTA = URI.create("wss://rta.xboxlive.com/connect");

    /** The batch profile settings service. */
    public static final URI PROFILES = URI.create(
            "https://profile.xboxlive.com/users/batch/profile/settings");

    /** The base of a connection's URL in the session directory, followed by the connection id. */
    public static final String MPSD_CONNECTIONS = "https://" + SESSION_DIRECTORY_HOST + "/connections/";

    /** The subprotocol requested on the RTA socket. */
    public static final String RTA_SUBPROTOCOL = "rta.xboxlive.com.V2";

    /** The people hub's contract header ({@code X-XBL-Contract-Version}). */
    public static final int PEOPLEHUB_CONTRACT = 7;

    /** The Multiplayer Session Directory's contract header. */
    public static final int MPSD_CONTRACT = 107;

    /** The batch profile service's contract header. */
    public static final int PROFILE_BATCH_CONTRACT = 2;

    /** A handle id is a uuid. */
    private static final Pattern HANDLE_ID =
            Pattern.compile("[0-9A-Fa-f]{8}-[0-9A-Fa-f]{4}-[0-9A-Fa-f]{4}-[0-9A-Fa-f]{4}-[0-9A-Fa-f]{12}");

    /** The characters and length accepted for a session name. */
    private static final Pattern SESSION_NAME = Pattern.compile("[A-Za-z0-9_\\-.]{1,128}");

    /**
     * The only hosts a picture URL may point at: xboxlive.com and its subdomains. The URL comes
     * from the service's data, so it is not fetched from anywhere else.
     */
    private static final Pattern PICTURE_HOST = Pattern.compile(
            "[a-z0-9\\-]+(\\.[a-z0-9\\-]+)*\\.xboxlive\\.com");

    /**
     * For example, "/serviceconfigs/" + SCID + "/sessionTemplates/MinecraftLobby/sessions/".
     */
    private static final String SESSIONS_PATH = "/serviceconfigs/" + SCID
            + "/sessionTemplates/" + TEMPLATE + "/sessions/";

    private SocialEndpoints() {
    }

    /** The session a handle id points at: {@code …/handles/{handleId}/session}. */
    public static URI handleSession(String handleId) throws IOException {
        // Only the uuid form reaches the path. It is lowercased, so "ABCD…" and "abcd…" give the
        // same URL.
        if (handleId == null || !HANDLE_ID.matcher(handleId).matches()) {
            throw new IOException("Not an activity handle id");
        }
        return URI.create("https://" + SESSION_DIRECTORY_HOST + "/handles/"
                + handleId.toLowerCase(Locale.ROOT) + "/session");
    }

    /** The URL of a lobby session by its name. */
    public static URI session(String name) throws IOException {
        // Letters, digits, '_', '-' and '.', 1 to 128 of them. No '/' or '?' can reach the URL.
        if (name == null || !SESSION_NAME.matcher(name).matches()) {
            throw new IOException("Not a session name");
        }
        return URI.create("https://" + SESSION_DIRECTORY_HOST + SESSIONS_PATH + name);
    }

    /**
     * The session a join found us: the {@code Content-Location} of a 2xx answer, resolved against
     * the session directory and accepted only when it names one of Minecraft's lobby sessions
     * over https without a query.
     */
    public static URI sessionFromContentLocation(String contentLocation) throws IOException {
        if (contentLocation == null || contentLocation.isBlank()) {
            throw new IOException("The session directory named no session");
        }
        URI located;
        try {
            // A relative Content-Location such as "/serviceconfigs/…" gets the directory's host.
            // An absolute one keeps its own host and is checked below.
            URI serviceRoot = new URI("https://" + SESSION_DIRECTORY_HOST + "/");
            located = serviceRoot.resolve(new URI(contentLocation.strip()));
        } catch (URISyntaxException | IllegalArgumentException e) {
            throw new IOException("The session directory named an unusable session URL", e);
        }
        String host = located.getHost() == null ? "" : located.getHost().toLowerCase(Locale.ROOT);
        String path = located.getRawPath() == null ? "" : located.getRawPath();
        // The prefix is compared case-insensitively. Lowercasing keeps the length, so the
        // substring below still cuts right after "/sessions/".
        if (!"https".equalsIgnoreCase(located.getScheme()) || !host.equals(SESSION_DIRECTORY_HOST)
                || located.getRawQuery() != null
                || !path.toLowerCase(Locale.ROOT).startsWith(SESSIONS_PATH.toLowerCase(Locale.ROOT))) {
            throw new IOException("The session directory named a session outside Minecraft's lobby sessions");
        }
        // The name is validated again and the URL is rebuilt from the canonical path. An empty
        // name, or one with a further '/', fails here.
        return session(path.substring(SESSIONS_PATH.length()));
    }

    /**
     * A picture URL sized to {@code size} pixels square, or {@code null} when the URL names a host
     * we will not call. {@code w}, {@code h} and {@code format} are replaced; other parameters are
     * kept.
     */
    public static URI picture(String displayPic, int size) {
        // Null, blank or unparseable input yields null rather than an exception.
        if (displayPic == null || displayPic.isBlank()) {
            return null;
        }
        URI parsed;
        try {
            parsed = new URI(displayPic.strip());
        } catch (URISyntaxException e) {
            return null;
        }
        String host = parsed.getHost() == null ? "" : parsed.getHost().toLowerCase(Locale.ROOT);
        String scheme = parsed.getScheme() == null ? "" : parsed.getScheme().toLowerCase(Locale.ROOT);
        // At least one label must precede "xboxlive.com", so the bare domain is refused. http is
        // accepted, but the result is always https.
        if (!PICTURE_HOST.matcher(host).matches() || !(scheme.equals("https") || scheme.equals("http"))) {
            return null;
        }
        if (host.equals("images-eds.xboxlive.com")) {
            // The picture is always fetched over https, from the image service's ssl host.
            host = "images-eds-ssl.xboxlive.com";
        }
        StringBuilder query = new StringBuilder();
        String rawQuery = parsed.getRawQuery();
        if (rawQuery != null) {
            // Names are matched case-insensitively, so "W=" is dropped too. Empty pieces from "&&"
            // are skipped.
            for (String parameter : rawQuery.split("&")) {
                String name = parameter.contains("=")
                        ? parameter.substring(0, parameter.indexOf('=')).toLowerCase(Locale.ROOT)
                        : parameter.toLowerCase(Locale.ROOT);
                if (name.equals("w") || name.equals("h") || name.equals("format")) {
                    continue;
                }
                if (!parameter.isEmpty()) {
                    query.append(parameter).append('&');
                }
            }
        }
        query.append("format=png&w=").append(size).append("&h=").append(size);
        // An empty path becomes "/". Port, user info and fragment are not carried over.
        String path = parsed.getRawPath() == null || parsed.getRawPath().isEmpty() ? "/" : parsed.getRawPath();
        return URI.create("https://" + host + path + "?" + query);
    }

    /** Route a production URL; delegates to {@link ServiceEndpoints#route}. */
    public static URI route(URI prod) {
        return ServiceEndpoints.route(prod);
    }

    /** Refuse a URL that may not be called; delegates to {@link ServiceEndpoints#checkAllowed}. */
    public static void checkAllowed(URI target) throws IOException {
        ServiceEndpoints.checkAllowed(target);
    }
}
