/*
 * Shows a debug-screen group describing the live Bedrock session and its counters. register()
 * installs one instance under ID, records that it ran, and asks the client to rebuild its entry
 * list when the client and its registry exist. Each display call skips absent or closed sessions,
 * refreshes a cached counter snapshot at most every half second, and hands the session and
 * snapshot to lines(), a static builder that also works on its own. text, number and sumPrefix
 * read the snapshot loosely, so a missing or non-numeric key becomes a fallback or zero.
 */
package dev.talrorix.ui.debug;

import dev.talrorix.account.Account;
import dev.talrorix.debug.DebugStats;
import dev.talrorix.mixin.ui.DebugScreenEntriesInvoker;
import dev.talrorix.session.TalrorixSession;
import dev.talrorix.session.BedrockLink;
import dev.talrorix.session.SessionManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.debug.DebugScreenDisplayer;
import net.minecraft.client.gui.components.debug.DebugScreenEntry;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Util;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LevelChunk;

import org.jspecify.annotations.Nullable;

/**
 * Adds an "Talrorix" group to the F3 screen: the Bedrock session (codec,
 * transport, server, RTT, account and auth outcome) and counters from
 * {@link DebugStats}.
 */
public final class TalrorixDebugEntry implements DebugScreenEntry {

    /**
     * Used both as the registration key and as the group key passed to addToGroup.
     */
    public static final Identifier ID = Identifier.fromNamespaceAndPath("talrorix", "talrorix");

    private static final long STATS_REFRESH_MS = 500;

    /**
     * Set only after the invoker call returns, so a registration that throws leaves it false.
     */
    private static volatile boolean registered;

    /**
     * Both start empty; display replaces them together, so stats is always the snapshot taken at
     * statsTakenAt.
     */
    private long statsTakenAt;
    private Map<String, Object> stats = Map.of();

    public static void register() {
        DebugScreenEntriesInvoker.talrorix$register(ID, new TalrorixDebugEntry());
        registered = true;
        Minecraft minecraft = Minecraft.getInstance();
        // Either may be absent if registration runs before the client is fully built; the rebuild
        // is then skipped.
        if (minecraft != null && minecraft.debugEntries != null) {
            minecraft.debugEntries.rebuildCurrentList();
        }
    }

    public static boolean registered() {
        return registered;
    }

    @Override
    public void display(DebugScreenDisplayer displayer, @Nullable Level level,
            @Nullable LevelChunk clientChunk, @Nullable LevelChunk serverChunk) {
        TalrorixSession session = SessionManager.current();
        // With no open session the group gets no lines at all.
        if (session == null || session.isClosed()) {
            return;
        }
        // The snapshot is refreshed at most every STATS_REFRESH_MS.
        long now = Util.getMillis();
        // Taken at 10 000 ms, a call at 10 499 reuses the old map, while one at 10 500 takes a new
        // snapshot.
        if (now - statsTakenAt >= STATS_REFRESH_MS) {
            stats = DebugStats.snapshot();
            statsTakenAt = now;
        }
        displayer.addToGroup(ID, lines(session, stats));
    }

    @Override
    public boolean isAllowed(boolean reducedDebugInfo) {
        // The group is shown even when reduced debug info is on.
        return true;
    }

    /** Builds the group's lines from a counter snapshot. */
    public static List<String> lines(TalrorixSession session, Map<String, Object> stats) {
        List<String> lines = new ArrayList<>();
        // May be null; the codec then comes only from the stats and the RTT shows "?".
        BedrockLink bedrock = session.bedrock();

        // The negotiated codec wins; the link's protocol version is the fallback.
        String codec = text(stats, "net.codec", null);
        if (codec == null && bedrock != null) {
            codec = Integer.toString(bedrock.protocolVersion());
        }

        lines.add(String.format(Locale.ROOT, "[Talrorix] Bedrock %s over %s",
                codec == null ? "?" : codec, text(stats, "net.transport", "?")));

        // -1 stands for no link; any negative latency prints as "?".
        long rtt = bedrock == null ? -1 : bedrock.latencyMs();
        lines.add(String.format(Locale.ROOT, "Server: %s, RTT %s",
                session.target(), rtt >= 0 ? rtt + " ms" : "?"));
        Account account = session.account();
        // The account line is left out entirely when there is no account.
        if (account != null) {
            lines.add(String.format(Locale.ROOT, "Account: %s (%s, auth %s)",
                    account.displayName(), account.isOffline() ? "offline" : "Microsoft",
                    text(stats, "net.auth", "?")));
        }

        // The unhandled counts add up every per-type counter, so unhandled.bedrock.a = 3 and
        // unhandled.bedrock.b = 2 print as 5.
        lines.add(String.format(Locale.ROOT,
                "Packets: %d in, %d out, unhandled %d Bedrock / %d Java",
                number(stats, "net.packets.in"), number(stats, "net.packets.out"),
                sumPrefix(stats, "unhandled.bedrock."), sumPrefix(stats, "unhandled.java.")));
        lines.add(String.format(Locale.ROOT,
                "Chunks %d, movement corrections %d, inventory rejects %d",
                number(stats, "world.chunksSent"),
                number(stats, "movement.corrections"),
                number(stats, "inventory.rejected")));

        // The error line only appears when there are errors.
        long errors = number(stats, "net.decodeErrors")
                + number(stats, "net.packetViolations")
                + number(stats, "world.chunkErrors");
        // With 0 decode, 2 violations and 0 chunk errors the total is 2, so the line appears with
        // all three counts.
        if (errors > 0) {
            lines.add(String.format(Locale.ROOT, "Errors: %d decode, %d violations, %d chunk",
                    number(stats, "net.decodeErrors"),
                    number(stats, "net.packetViolations"),
                    number(stats, "world.chunkErrors")));
        }
        return lines;
    }

    private static String text(Map<String, Object> stats, String key, String fallback) {
        Object value = stats.get(key);
        return value == null ? fallback : value.toString();
    }

    private static long number(Map<String, Object> stats, String key) {
        // A missing or non-numeric value reads as 0; a fractional Number is truncated by
        // longValue.
        return stats.get(key) instanceof Number n ? n.longValue() : 0L;
    }

    private static long sumPrefix(Map<String, Object> stats, String prefix) {
        long sum = 0;
        for (Map.Entry<String, Object> e : stats.entrySet()) {
            // Non-numeric values under the prefix are skipped instead of failing the sum.
            if (e.getKey().startsWith(prefix) && e.getValue() instanceof Number n) {
                sum += n.longValue();
            }
        }
        return sum;
    }
}
