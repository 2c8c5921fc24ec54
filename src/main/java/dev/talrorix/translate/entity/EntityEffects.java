/*
 * Tracks status effects on entities from Bedrock mob effect packets, forwards them to the Java
 * client, and counts their durations down itself. onMobEffect keeps each effect as an int array of
 * duration, amplifier and flag bits in the entity's effects map, and registers the entity in the
 * session's Active set. tick, run once per tick, decrements those durations and sends Java removal
 * packets for effects that run out. resend replays the stored effects, for example after an entity
 * is spawned on the Java side.
 */
package dev.talrorix.translate.entity;

import dev.talrorix.Talrorix;
import dev.talrorix.debug.DebugStats;
import dev.talrorix.session.TalrorixSession;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.IntOpenHashSet;
import it.unimi.dsi.fastutil.ints.IntSet;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.Holder;
import net.minecraft.network.protocol.game.ClientboundRemoveMobEffectPacket;
import net.minecraft.network.protocol.game.ClientboundUpdateMobEffectPacket;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;

import org.cloudburstmc.protocol.bedrock.packet.MobEffectPacket;

public final class EntityEffects {
    /**
     * Per-session state: the entities that may hold effects, kept in insertion order, and the
     * effect ids already logged as unknown so each is logged once.
     */
    public static final class Active {
        final Set<TrackedEntity> entities = new LinkedHashSet<>();
        final IntSet loggedUnknown = new IntOpenHashSet();
    }

    private EntityEffects() {
    }

    public static void onMobEffect(final TalrorixSession session, final MobEffectPacket packet) {
        final TrackedEntity entity = session.state(EntityTracker.class).byRuntimeId(packet.getRuntimeEntityId());
        if (entity == null || !entity.living || packet.getEvent() == null) {
            return;
        }
        final int bedrockId = packet.getEffectId();
        final Holder<MobEffect> effect = EntityMappings.effect(bedrockId);
        if (effect == null) {
            // Id 0 is dropped without logging, and any other unmapped id is logged only the first
            // time it appears.
            if (bedrockId != 0 && session.state(Active.class).loggedUnknown.add(bedrockId)) {
                Talrorix.LOG.debug("Unknown Bedrock mob effect id {}", bedrockId);
            }
            return;
        }
        switch (packet.getEvent()) {
            case ADD, MODIFY -> {
                // Any negative duration is normalised to -1, which tick treats as never expiring.
                final int duration = packet.getDuration() < 0 ? -1 : packet.getDuration();
                // State: duration, amplifier, flags (1 = ambient, 2 = particles)
                entity.effects.put(bedrockId, new int[]{duration, Math.max(0, packet.getAmplifier()), (packet.isAmbient() ? 1 : 0) | (packet.isParticles() ? 2 : 0)});
                session.state(Active.class).entities.add(entity);
                if (!entity.spawned) {
                    return;
                }
                final MobEffectInstance instance = new MobEffectInstance(effect, duration, Math.max(0, packet.getAmplifier()), packet.isAmbient(), packet.isParticles(), true);
                // Darkness and nausea are sent with the blend flag; resend always sends false.
                final boolean blend = effect.value() == MobEffects.DARKNESS.value() || effect.value() == MobEffects.NAUSEA.value();
                session.sendJava(new ClientboundUpdateMobEffectPacket(entity.javaId, instance, blend));
                DebugStats.inc("entity.effect.add");
            }
            case REMOVE -> {
                // The entity stays in the Active set; tick drops it once its effects map is empty.
                entity.effects.remove(bedrockId);
                if (entity.spawned) {
                    session.sendJava(new ClientboundRemoveMobEffectPacket(entity.javaId, effect));
                }
                DebugStats.inc("entity.effect.remove");
            }
        }
    }

    public static void resend(final TalrorixSession session, final TrackedEntity entity) {
        if (!entity.spawned || !entity.living) {
            return;
        }
        for (final Int2ObjectMap.Entry<int[]> entry : entity.effects.int2ObjectEntrySet()) {
            final Holder<MobEffect> effect = EntityMappings.effect(entry.getIntKey());
            if (effect == null) {
                continue;
            }
            final int[] state = entry.getValue();
            final MobEffectInstance instance = new MobEffectInstance(effect, state[0], state[1], (state[2] & 1) != 0, (state[2] & 2) != 0, true);
            session.sendJava(new ClientboundUpdateMobEffectPacket(entity.javaId, instance, false));
        }
    }

    public static void tick(final TalrorixSession session) {
        final Active active = session.state(Active.class);
        if (active.entities.isEmpty()) {
            return;
        }
        final EntityTracker tracker = session.state(EntityTracker.class);
        // Removal packets are sent after iterating
        final List<Runnable> removals = new ArrayList<>();
        for (final Iterator<TrackedEntity> entityIterator = active.entities.iterator(); entityIterator.hasNext(); ) {
            final TrackedEntity entity = entityIterator.next();
            // Entities no longer tracked under their Java id, or with no effects left, leave the
            // set; an ADD registers them again.
            if (tracker.byJavaId(entity.javaId) != entity || entity.effects.isEmpty()) {
                entityIterator.remove();
                continue;
            }
            for (final Iterator<Int2ObjectMap.Entry<int[]>> iterator = entity.effects.int2ObjectEntrySet().iterator(); iterator.hasNext(); ) {
                final Int2ObjectMap.Entry<int[]> entry = iterator.next();
                final int[] remaining = entry.getValue();
                // A duration of 1 drops to 0 on the first tick and is removed; -1 is skipped and
                // never counts down.
                if (remaining[0] == -1 || --remaining[0] > 0) {
                    continue;
                }
                final Holder<MobEffect> effect = EntityMappings.effect(entry.getIntKey());
                iterator.remove();
                if (effect != null && entity.spawned) {
                    removals.add(() -> session.sendJava(new ClientboundRemoveMobEffectPacket(entity.javaId, effect)));
                }
            }
        }
        // Packets go out only after both iterations have finished, so no send happens while the
        // sets and maps are being walked.
        for (final Runnable removal : removals) {
            removal.run();
        }
    }
}
