package dev.talrorix.social;

import java.util.Locale;

/**
 * One row of the friends list, merged with the friend's presence.
 *
 * @param name        the Gamertag, used as shown
 * @param suffix      the Gamertag's {@code #} suffix, or {@code ""} when it has none
 * @param presenceText the presence line shown under the name, or {@code ""}
 * @param inMinecraft {@code true} when presence says the friend is in Minecraft
 */
public record Friend(
        String xuid,
        String name,
        String suffix,
        /** The avatar URL. */
        String pictureUrl,
        Presence presence,
        String presenceText,
        boolean favorite,
        boolean inMinecraft
) {

    /** How reachable the friend looks. */
    public enum Presence {
        ONLINE,
        AWAY,
        OFFLINE,
        /** Presence was not published or was not understood. */
        UNKNOWN;

        public boolean online() {
            // AWAY counts as online; only OFFLINE and UNKNOWN do not.
            return this == ONLINE || this == AWAY;
        }

        static Presence parse(String state) {
            if (state == null) {
                return UNKNOWN;
            }
            // Stripped and lowercased with the root locale, so " Online " matches and the default
            // locale cannot change the match.
            return switch (state.strip().toLowerCase(Locale.ROOT)) {
                case "online" -> ONLINE;
                case "away" -> AWAY;
                case "offline" -> OFFLINE;
                default -> UNKNOWN;
            };
        }
    }

    /** Defaults a missing name to the XUID and the other missing fields to empty or unknown. */
    public Friend {
        // A blank name falls back to the XUID, which can itself be null.
        if (name == null || name.isBlank()) {
            name = xuid;
        }
        if (suffix == null) {
            suffix = "";
        }
        if (presence == null) {
            presence = Presence.UNKNOWN;
        }
        if (presenceText == null) {
            presenceText = "";
        }
    }

    /** The name with the Gamertag suffix attached. */
    public String fullName() {
        // The # appears only with a non-empty suffix: name "Ab" and suffix "12" give "Ab#12".
        return suffix.isEmpty() ? name : name + "#" + suffix;
    }
}
