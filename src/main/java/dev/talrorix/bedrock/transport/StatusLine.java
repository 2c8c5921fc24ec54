package dev.talrorix.bedrock.transport;

import dev.talrorix.bedrock.BedrockVersion;

import java.util.ArrayList;
import java.util.List;

/**
 * A Bedrock status string, fields split on unescaped {@code ;} with a
 * backslash escaping the next character. Every field is optional: a missing
 * text field reads as empty, a missing or malformed number as {@code -1}
 * (or {@code 0} for the GUID).
 */
public record StatusLine(
        String edition,
        String motd,
        int protocol,
        String version,
        int players,
        int maxPlayers,
        long serverGuid,
        String subMotd,
        String gameMode,
        String nintendoLimited,
        int ipv4Port,
        int ipv6Port,
        List<String> extras) {

    /**
     * line must be non-null. Fields past the twelfth are kept in order as an immutable extras
     * list.
     */
    public static StatusLine parse(String line) {
        List<String> f = split(line);
        return new StatusLine(
                text(f, 0),
                text(f, 1),
                integer(f, 2),
                text(f, 3),
                integer(f, 4),
                integer(f, 5),
                unsignedLong(f, 6),
                text(f, 7),
                text(f, 8),
                text(f, 9),
                integer(f, 10),
                integer(f, 11),
                f.size() > 12 ? List.copyOf(f.subList(12, f.size())) : List.of());
    }

    public boolean isBedrock() {
        return "MCPE".equalsIgnoreCase(edition) || "MCEE".equalsIgnoreCase(edition);
    }

    /**
     * Follows the advertised IPv4 game port when it is valid and not the
     * default 19132; otherwise keeps the dialed port.
     */
    public int followPort(int dialedPort) {
        // For example, an advertised 19133 is followed, while 0, -1, 70000 or 19132 keep the
        // dialed port.
        return ipv4Port > 0 && ipv4Port <= 65535 && ipv4Port != BedrockVersion.DEFAULT_PORT
                ? ipv4Port
                : dialedPort;
    }

    static List<String> split(String line) {
        var fields = new ArrayList<String>();
        var current = new StringBuilder();
        boolean escaped = false;
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            // A backslash takes the next character literally. A lone trailing backslash is
            // dropped.
            if (escaped) {
                current.append(c);
                escaped = false;
            } else if (c == '\\') {
                escaped = true;
            } else if (c == ';') {
                fields.add(current.toString());
                current.setLength(0);
            } else {
                current.append(c);
            }
        }
        // A trailing separator (not escaped) terminates a field, so the split
        // does not also invent an empty field past the end.
        if (!current.isEmpty() || !line.endsWith(";") || line.endsWith("\\;")) {
            fields.add(current.toString());
        }
        return fields;
    }

    private static String text(List<String> f, int i) {
        return i < f.size() ? f.get(i) : "";
    }

    private static int integer(List<String> f, int i) {
        if (i >= f.size()) return -1;
        try {
            // Non-numeric text and values beyond the int range both read as -1.
            return Integer.parseInt(f.get(i).trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static long unsignedLong(List<String> f, int i) {
        if (i >= f.size()) {
            return 0L;
        }
        String value = f.get(i).trim();
        try {
            // Unsigned first, so GUIDs above Long.MAX_VALUE still parse. For example,
            // "18446744073709551615" becomes -1L.
            return Long.parseUnsignedLong(value);
        } catch (NumberFormatException ignored) {
            // Also accept a signed decimal, but never throw on an untrusted GUID.
        }
        try {
            // Accepts a signed form such as "-5", which parseUnsignedLong rejects.
            return Long.parseLong(value);
        } catch (NumberFormatException ignored) {
            return 0L;
        }
    }
}
