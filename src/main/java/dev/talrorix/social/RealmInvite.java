/*
 * Extracts a Realm invite code from user-typed text and returns null whenever none can be found.
 * Text without a colon must itself match CODE; anything else is parsed as a URI and handled by
 * scheme: minecraft links go through fromQuery(), and http or https links are accepted only for
 * the realms.gg hosts, taking their first path segment. Each returned value has passed CODE after
 * URL decoding.
 */
package dev.talrorix.social;

import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Reads a Realm invite code from a bare code, a realms.gg link, or a {@code minecraft:} link carrying the code in its
 * query.
 */
public final class RealmInvite {
    /**
     * Four to 64 letters, digits, underscores or hyphens, matched against the whole string.
     */
    private static final Pattern CODE = Pattern.compile("[A-Za-z0-9_\\-]{4,64}");

    private RealmInvite() {
    }

    /**
     * The code a link carries, or null when the text carries none.
     */
    public static String code(String input) {
        if (input == null) {
            return null;
        }
        String text = input.strip();
        // Over-long text is refused before any URI parsing.
        if (text.isEmpty() || text.length() > 512) {
            return null;
        }
        String lower = text.toLowerCase(java.util.Locale.ROOT);
        // A realms.gg link may arrive without its scheme.
        if (lower.startsWith("realms.gg/") || lower.startsWith("www.realms.gg/")) {
            text = "https://" + text;
        }
        // No colon means a bare code such as "AbCd123", accepted only if the whole text matches
        // CODE.
        if (!text.contains(":")) {
            return CODE.matcher(text).matches() ? text : null;
        }
        URI uri;
        try {
            uri = new URI(text);
        } catch (URISyntaxException e) {
            return null;
        }
        String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(java.util.Locale.ROOT);
        if (scheme.equals("minecraft")) {
            // The code sits in the query after the scheme-specific part.
            String rest = uri.getRawSchemeSpecificPart();
            // A minecraft link without a question mark carries no code.
            int query = rest == null ? -1 : rest.indexOf('?');
            return query < 0 ? null : fromQuery(rest.substring(query + 1));
        }
        if (!scheme.equals("https") && !scheme.equals("http")) {
            return null;
        }
        String host = uri.getHost() == null ? "" : uri.getHost().toLowerCase(java.util.Locale.ROOT);
        if (!host.equals("realms.gg") && !host.equals("www.realms.gg")) {
            return null;
        }
        String path = uri.getRawPath() == null ? "" : uri.getRawPath();
        for (String segment : path.split("/")) {
            if (!segment.isEmpty()) {
                String decoded = URLDecoder.decode(segment, StandardCharsets.UTF_8);
                return CODE.matcher(decoded).matches() ? decoded : null;
            }
        }
        return null;
    }

    /**
     * Parameter names match case-insensitively, and the first recognized name decides: an invalid
     * value there returns null without trying later parameters, and '+' decodes to a space, which
     * CODE rejects.
     */
    private static String fromQuery(String query) {
        if (query == null) {
            return null;
        }
        for (String part : query.split("&")) {
            int equals = part.indexOf('=');
            // Parts without '=' or with an empty name are skipped.
            if (equals <= 0) {
                continue;
            }
            String name = part.substring(0, equals).toLowerCase(java.util.Locale.ROOT);
            if (name.equals("inviteid") || name.equals("acceptrealminvite") || name.equals("code")) {
                String value = URLDecoder.decode(part.substring(equals + 1), StandardCharsets.UTF_8);
                return CODE.matcher(value).matches() ? value : null;
            }
        }
        return null;
    }
}
