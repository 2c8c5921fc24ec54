package dev.talrorix.ui;

import net.minecraft.resources.Identifier;

/**
 * The sprites drawn by the mod's UI: the mod's own icons plus a few vanilla
 * server-list sprites.
 */
public final class UiSprites {

    /** Icon for Bedrock worlds in the server list. */
    public static final Identifier BEDROCK_SERVER = sprite("server_list/bedrock");

    /** Gear glyph for settings buttons. */
    public static final Identifier SETTINGS = sprite("icon/settings");

    /**
     * Vanilla sprites live in the default namespace; the mod's own sprites go through sprite()
     * instead.
     */
    public static final Identifier CHECKMARK = Identifier.withDefaultNamespace("icon/checkmark");
    public static final Identifier UNREACHABLE = Identifier.withDefaultNamespace("server_list/unreachable");
    public static final Identifier JOIN = Identifier.withDefaultNamespace("server_list/join");
    public static final Identifier JOIN_HIGHLIGHTED = Identifier.withDefaultNamespace("server_list/join_highlighted");

    /**
     * Animation frames for pinging(), indexed 0 to 4.
     */
    private static final Identifier[] PINGING = {
            Identifier.withDefaultNamespace("server_list/pinging_1"),
            Identifier.withDefaultNamespace("server_list/pinging_2"),
            Identifier.withDefaultNamespace("server_list/pinging_3"),
            Identifier.withDefaultNamespace("server_list/pinging_4"),
            Identifier.withDefaultNamespace("server_list/pinging_5")};

    private static final Identifier[] PING = {
            Identifier.withDefaultNamespace("server_list/ping_1"),
            Identifier.withDefaultNamespace("server_list/ping_2"),
            Identifier.withDefaultNamespace("server_list/ping_3"),
            Identifier.withDefaultNamespace("server_list/ping_4"),
            Identifier.withDefaultNamespace("server_list/ping_5")};

    private UiSprites() {}

    /** Five-bar latency sprite (ms; negative = unknown). */
    public static Identifier pingBars(long latencyMs) {
        // An unknown latency gets the same sprite as a latency of 1000 ms or more.
        if (latencyMs < 0) {
            return PING[0];
        }
        // Under 150 ms gives PING[4], 150 to 299 gives PING[3], 300 to 599 gives PING[2], and 600
        // to 999 gives PING[1].
        if (latencyMs < 150L) {
            return PING[4];
        }
        if (latencyMs < 300L) {
            return PING[3];
        }
        if (latencyMs < 600L) {
            return PING[2];
        }
        if (latencyMs < 1000L) {
            return PING[1];
        }
        return PING[0];
    }

    /**
     * The pulsing dots shown while pinging, 100 ms per frame; rows are
     * staggered so the list ripples.
     */
    public static Identifier pinging(long millis, int row) {
        // Masking with 7 gives 0 to 7, even for negative input. Each row is shifted by two frames
        // (200 ms). For example, millis 1250 and row 1 give (12 + 2) & 7 = 6.
        int frame = (int) ((millis / 100L + row * 2L) & 7L);
        // Frames 5 to 7 fold back to 3 to 1, so the cycle runs 0,1,2,3,4,3,2,1 and stays inside
        // the five-entry array. For example, 6 becomes 2.
        if (frame > 4) {
            frame = 8 - frame;
        }
        return PINGING[frame];
    }

    /**
     * All of the mod's own sprites are in the "talrorix" namespace.
     */
    private static Identifier sprite(String path) {
        return Identifier.fromNamespaceAndPath("talrorix", path);
    }
}
