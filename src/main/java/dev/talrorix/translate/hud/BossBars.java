/*
 * Keeps a per-session table of Java boss bars keyed by Bedrock boss entity id. It turns Bedrock
 * boss events and entity removals into Java boss packets. onBossEvent creates a bar on CREATE and
 * edits it on later actions, while onRemoveEntity drops a bar whose boss entity goes away. Both
 * read and write the same State map, so an update reaches the client only after a CREATE for that
 * id has been seen. The private helpers normalize each bar's name, progress, color and overlay
 * before any packet is sent.
 */
package dev.talrorix.translate.hud;

import dev.talrorix.debug.DebugStats;
import dev.talrorix.session.TalrorixSession;
import dev.talrorix.translate.chat.BedrockText;
import dev.talrorix.translate.chat.BedrockTranslator;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundBossEventPacket;
import net.minecraft.world.BossEvent;

import org.cloudburstmc.protocol.bedrock.packet.BossEventPacket;
import org.cloudburstmc.protocol.bedrock.packet.RemoveEntityPacket;

/**
 * Mirrors Bedrock bosses onto Java clients as boss bars.
 *
 * <p>Bedrock keeps one boss per entity; Java keeps one bar per UUID.  We derive a stable UUID from
 * the Bedrock boss entity ID so updates and removal target the same bar.
 */
public final class BossBars {
    /**
     * Session-scoped store of live bars; size() reports the count without handing out the map.
     */
    public static final class State {
        /**
         * Keyed by the Bedrock boss unique entity id. An entry is put when the add packet is sent
         * and removed when the remove packet is sent, so the map mirrors the bars the client was
         * told about.
         */
        final Long2ObjectMap<Bar> bars = new Long2ObjectOpenHashMap<>();

        public int size() { return bars.size(); }
    }

    /**
     * Local concrete BossEvent carrying the UUID, name, progress, color and overlay that the
     * ClientboundBossEventPacket factories read.
     */
    static final class Bar extends BossEvent {
        Bar(UUID id, Component name, BossBarColor color, BossBarOverlay overlay) {
            super(id, name, color, overlay);
        }
    }

    private BossBars() {}

    /**
     * Builds a name-based UUID from a fixed prefix plus the id, so the same boss id always maps to
     * the same UUID; for id 42 the hashed text is talrorix:boss:42.
     */
    public static UUID uuid(long bossUniqueId) {
        return UUID.nameUUIDFromBytes(("talrorix:boss:" + bossUniqueId).getBytes(StandardCharsets.UTF_8));
    }

    static void onBossEvent(TalrorixSession session, BossEventPacket packet) {
        State state = session.state(State.class);
        long bossId = packet.getBossUniqueEntityId();
        Bar bar = state.bars.get(bossId);
        switch (packet.getAction()) {
            case CREATE -> {
                Component name = name(session, packet);
                if (bar == null) {
                    bar = new Bar(uuid(bossId), name, color(packet.getColor()), overlay(packet.getOverlay()));
                    bar.setProgress(progress(packet.getHealthPercentage()));
                    state.bars.put(bossId, bar);
                    session.sendJava(ClientboundBossEventPacket.createAddPacket(bar));
                    DebugStats.inc("formhud.boss.add");
                } else {
                    bar.setName(name);
                    bar.setProgress(progress(packet.getHealthPercentage()));
                    bar.setColor(color(packet.getColor()));
                    bar.setOverlay(overlay(packet.getOverlay()));
                    session.sendJava(ClientboundBossEventPacket.createUpdateNamePacket(bar));
                    session.sendJava(ClientboundBossEventPacket.createUpdateProgressPacket(bar));
                    session.sendJava(ClientboundBossEventPacket.createUpdateStylePacket(bar));
                    DebugStats.inc("formhud.boss.recreate");
                }
            }
            case REMOVE -> {
                // Unknown bosses are ignored. Removing from the map first turns later updates for
                // this id into no-ops until a new CREATE arrives.
                if (bar == null) return;
                state.bars.remove(bossId);
                session.sendJava(ClientboundBossEventPacket.createRemovePacket(bar.getId()));
                DebugStats.inc("formhud.boss.remove");
            }
            case UPDATE_PERCENTAGE -> {
                // Update actions that arrive before the matching CREATE have no bar to change and
                // are dropped.
                if (bar == null) return;
                bar.setProgress(progress(packet.getHealthPercentage()));
                session.sendJava(ClientboundBossEventPacket.createUpdateProgressPacket(bar));
            }
            case UPDATE_NAME -> {
                if (bar == null) return;
                bar.setName(name(session, packet));
                session.sendJava(ClientboundBossEventPacket.createUpdateNamePacket(bar));
            }
            // Both actions carry color and overlay, so both resend the style packet.
            case UPDATE_PROPERTIES, UPDATE_STYLE -> {
                if (bar == null) return;
                bar.setColor(color(packet.getColor()));
                bar.setOverlay(overlay(packet.getOverlay()));
                session.sendJava(ClientboundBossEventPacket.createUpdateStylePacket(bar));
            }
            // Any other action is only counted.
            default -> DebugStats.inc("formhud.boss.ignored");
        }
    }

    static void onRemoveEntity(TalrorixSession session, RemoveEntityPacket packet) {
        State state = session.state(State.class);
        long entityId = packet.getUniqueEntityId();
        // Removal of the local player's own entity never clears a boss bar.
        if (session.startGame() != null && session.startGame().getUniqueEntityId() == entityId) {
            return;
        }
        // The map remove doubles as the lookup. For entities that are not bosses it returns null
        // and nothing is sent.
        Bar bar = state.bars.remove(entityId);
        if (bar == null) return;
        session.sendJava(ClientboundBossEventPacket.createRemovePacket(bar.getId()));
        DebugStats.inc("formhud.boss.removeWithEntity");
    }

    private static Component name(TalrorixSession session, BossEventPacket packet) {
        // A null or empty title yields an empty component and skips localization. Otherwise the
        // title is localized, then translated with no arguments, then built into a component.
        String raw = packet.getTitle() == null ? "" : packet.getTitle().toString();
        if (raw.isEmpty()) return Component.empty();
        String localized = BedrockText.localizeString(session, raw);
        String translated = BedrockText.translateString(session, localized, List.of(),
                BedrockTranslator.Option.REQUIRE_PERCENT);
        return BedrockText.component(session, translated);
    }

    /**
     * Clamps to 0..1 and turns NaN into 0; for example 1.5 gives 1 and -0.2 gives 0.
     */
    private static float progress(float value) {
        return Float.isNaN(value) ? 0f : Math.max(0f, Math.min(1f, value));
    }

    /**
     * Values 1 to 7 pick a Java color, with 5 and 6 both giving PURPLE. Any other value, including
     * 0 and negatives, falls back to PINK.
     */
    static BossEvent.BossBarColor color(int bedrock) {
        return switch (bedrock) {
            case 1 -> BossEvent.BossBarColor.BLUE;
            case 2 -> BossEvent.BossBarColor.RED;
            case 3 -> BossEvent.BossBarColor.GREEN;
            case 4 -> BossEvent.BossBarColor.YELLOW;
            case 5, 6 -> BossEvent.BossBarColor.PURPLE;
            case 7 -> BossEvent.BossBarColor.WHITE;
            default -> BossEvent.BossBarColor.PINK;
        };
    }

    /**
     * Uses the Bedrock value as an index into the Java overlay enum order. Out-of-range values
     * such as -1 fall back to PROGRESS.
     */
    static BossEvent.BossBarOverlay overlay(int bedrock) {
        BossEvent.BossBarOverlay[] values = BossEvent.BossBarOverlay.values();
        return bedrock >= 0 && bedrock < values.length ? values[bedrock] : BossEvent.BossBarOverlay.PROGRESS;
    }
}
