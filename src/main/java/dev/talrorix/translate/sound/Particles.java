/*
 * Translates Bedrock particle packets into Java particle payloads for one session. Named particles
 * are filtered by dimension and looked up as a ParticleSpec in ParticleData. Their spec options
 * may then be replaced by an eyeblossom trail, a creaking-heart trail, the block at the position
 * or a molang colour, and they are sent either anchored to a tracked entity or as a plain
 * particles packet. Legacy numeric types follow the same lookup and decode their int data field as
 * an item, a block runtime id, a colour or a note pitch. Block lookups go through BlockTranslator,
 * and trail jitter uses the random held in SoundState.
 */
package dev.talrorix.translate.sound;

import dev.talrorix.debug.DebugStats;
import dev.talrorix.session.TalrorixSession;
import dev.talrorix.translate.entity.EntityTracker;
import dev.talrorix.translate.item.ItemTranslator;
import dev.talrorix.translate.world.BlockTranslator;
import dev.talrorix.translate.world.WorldState;
import dev.talrorix.translate.world.chunk.DimensionInfo;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ColorParticleOption;
import net.minecraft.core.particles.DustColorTransitionOptions;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ItemParticleOption;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.particles.ShriekParticleOption;
import net.minecraft.core.particles.SpellParticleOption;
import net.minecraft.core.particles.TrailParticleOption;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemStackTemplate;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.cloudburstmc.math.vector.Vector3f;
import org.cloudburstmc.protocol.bedrock.data.ParticleType;
import org.cloudburstmc.protocol.bedrock.data.definitions.ItemDefinition;
import org.cloudburstmc.protocol.bedrock.data.inventory.ItemData;
import org.cloudburstmc.protocol.bedrock.packet.SpawnParticleEffectPacket;

/** Named and legacy Bedrock particle packets to Java particle packets. */
public final class Particles {

    /** Eyeblossom open/close trail colours. */
    static final int EYEBLOSSOM_OPEN_COLOR = 0xFC7812;
    static final int EYEBLOSSOM_CLOSE_COLOR = 0x5F5F5F;

    private Particles() {
    }

    /** Named particle: mapped spec, with special handling for trails, block-at-position and molang colours. */
    static void onSpawnParticleEffect(TalrorixSession session, SpawnParticleEffectPacket packet) {
        DimensionInfo dimension = session.state(WorldState.class).dimension();
        // A packet for another dimension is dropped; while the session has no dimension yet, every
        // packet passes.
        if (dimension != null && packet.getDimensionId() != dimension.bedrockId()) return;
        String id = packet.getIdentifier();
        Vector3f pos = packet.getPosition();
        // Without an identifier or a position there is nothing to place, so the packet is ignored.
        if (id == null || pos == null) return;
        SoundState state = session.state(SoundState.class);
        ParticleData data = ParticleData.get();
        ParticleSpec spec = data.named(id);
        if (spec == null) {
            // Ids that ParticleData lists as having no Java mapping are counted apart from unknown
            // pack particles; both log once per id key and send nothing.
            if (data.namedUnmapped(id)) {
                DebugStats.inc("sound.particle.noJava");
                state.logOnce("particle:" + id, "Bedrock particle {} has no Java equivalent", id);
            } else {
                DebugStats.inc("sound.particle.custom");
                state.logOnce("particle:" + id, "Custom pack particle {} cannot be rendered by Java particles; skipped", id);
            }
            return;
        }
        DebugStats.inc("sound.particle.named");
        // The molang JSON arrives as an Optional that may itself be null, so both a null Optional
        // and an empty one reach parse as null.
        MolangVariables vars = MolangVariables.parse(packet.getMolangVariablesJson() == null ? null
                : packet.getMolangVariablesJson().orElse(null));
        float x = pos.getX(), y = pos.getY(), z = pos.getZ();
        ParticleOptions options = spec.options();
        // Each branch may set options to null, and a null result drops the packet at the check
        // below.
        switch (id) {
            case "minecraft:eyeblossom_open" -> options = trailUp(state, x, y, z, EYEBLOSSOM_OPEN_COLOR);
            case "minecraft:eyeblossom_close" -> options = trailUp(state, x, y, z, EYEBLOSSOM_CLOSE_COLOR);
            case "minecraft:creaking_heart_trail" -> options = directedTrail(vars, x, y, z);
            default -> {
                // These ids draw the block found at the particle rather than the spec's options;
                // when no block is found the particle is dropped.
                if (ParticleData.BLOCK_AT_POSITION.contains(id)) {
                    BlockState block = blockAtOrBelow(session, x, y, z);
                    options = block == null ? null : new BlockParticleOption(ParticleTypes.BLOCK, block);
                } else if (options != null && !vars.isEmpty()) {
                    options = recolor(options, vars.color(Integer.MIN_VALUE));
                }
            }
        }
        if (options == null) return;
        // An id of -1 means the particle is not attached to an entity.
        long entity = packet.getUniqueEntityId();
        if (entity != -1L) {
            int javaId = session.state(EntityTracker.class).javaIdByUniqueId(entity);
            // An attached particle whose entity has no Java id is dropped rather than spawned at
            // its raw position.
            if (javaId == -1) return;
            SoundPackets.payload(session, new SoundPayloads.EntityParticles(javaId, options,
                    x, y, z, spec.dx(), spec.dy(), spec.dz(), spec.speed(), spec.count()));
        } else {
            SoundPackets.particles(session, spec, options, x, y, z);
        }
    }

    /** Trail rising from the position to a jittered point above it, lasting 25 ticks. */
    static TrailParticleOption trailUp(SoundState state, float x, float y, float z, int color) {
        // nextFloat is in [0, 1), so from (10, 64, 10) the target lands in x [9.5, 10.5), y [65.5,
        // 66.5) and z [9.5, 10.5).
        Vec3 target = new Vec3(x + state.random.nextFloat() - 0.5D,
                y + state.random.nextFloat() + 1.5D,
                z + state.random.nextFloat() - 0.5D);
        return new TrailParticleOption(target, color, 25);
    }

    /**
     * Trail driven by direction/lifetime/speed molang: target is offset along
     * direction * (speed * maxLifetime), duration = maxLifetime * 20 ticks.
     */
    static TrailParticleOption directedTrail(MolangVariables vars, float x, float y, float z) {
        // Without a direction no trail can be aimed, so this returns null and the caller drops the
        // particle.
        if (!vars.has("variable.direction.x")) return null;
        // Lifetime is floored at 0.05 s so the duration below rounds to at least 1 tick. Example:
        // max_lifetime 2 and speed 3 give distance 6, so direction (0, 1, 0) puts the target 6
        // blocks up and the duration is 40 ticks.
        float lifetime = Math.max(0.05F, vars.get("variable.max_lifetime", 1.0F));
        float distance = vars.get("variable.particle_initial_speed", 1.0F) * lifetime;
        Vec3 target = new Vec3(
                x + vars.get("variable.direction.x", 0.0F) * distance,
                y + vars.get("variable.direction.y", 0.0F) * distance,
                z + vars.get("variable.direction.z", 0.0F) * distance);
        // The default colour carries the same RGB as EYEBLOSSOM_OPEN_COLOR, and the alpha byte is
        // masked off because trails take plain RGB.
        return new TrailParticleOption(target, vars.color(0xFFFC7812) & 0xFFFFFF,
                Math.max(1, Math.round(lifetime * 20.0F)));
    }

    /**
     * Swaps in a new colour for the colourable option types and keeps their scale, power, target
     * or duration; a dust transition gets the same colour at both ends, and any other type comes
     * back unchanged.
     */
    static ParticleOptions recolor(ParticleOptions options, int argb) {
        if (argb == Integer.MIN_VALUE) return options;
        int rgb = argb & 0xFFFFFF;
        if (options instanceof DustParticleOptions dust) return new DustParticleOptions(rgb, dust.getScale());
        if (options instanceof DustColorTransitionOptions transition) {
            return new DustColorTransitionOptions(rgb, rgb, transition.getScale());
        }
        if (options instanceof ColorParticleOption color) return ColorParticleOption.create(color.getType(), opaque(argb));
        if (options instanceof SpellParticleOption spell) {
            return SpellParticleOption.create(spell.getType(), rgb, spell.getPower());
        }
        if (options instanceof TrailParticleOption trail) return new TrailParticleOption(trail.target(), rgb, trail.duration());
        return options;
    }

    /**
     * A zero alpha byte is raised to full, so 0x00FF0000 becomes 0xFFFF0000 while 0x80FF0000 is
     * kept as is.
     */
    static int opaque(int argb) {
        return (argb >>> 24) == 0 ? argb | 0xFF000000 : argb;
    }

    /** Legacy particle type ids to Java particles. */
    static void legacy(TalrorixSession session, ParticleType type, float x, float y, float z, int data) {
        SoundState state = session.state(SoundState.class);
        // MOB_APPEARANCE skips ParticleData and goes to LevelEvents.guardianCurse, and
        // Dedupe.deduped("echo") is called only when that returns false.
        if (type == ParticleType.MOB_APPEARANCE) {
            DebugStats.inc("sound.particle.legacy");
            if (!LevelEvents.guardianCurse(session, false)) Dedupe.deduped("echo");
            return;
        }
        ParticleData particles = ParticleData.get();
        ParticleSpec spec = particles.legacy(type);
        if (spec == null) {
            DebugStats.inc("sound.particle.noJava");
            state.logOnce("legacy:" + type, "Bedrock particle type {} has no Java equivalent", type);
            return;
        }
        DebugStats.inc("sound.particle.legacy");
        // The data field means something different for each type: a packed item, a block runtime
        // id, an RGB colour or a note value.
        ParticleOptions options = switch (type) {
            case ICON_CRACK, FOOD -> itemParticle(session, data);
            case TERRAIN, BRUSH_DUST -> blockParticle(session, data);
            // Falling dust reads the low 24 bits as its colour and uses it for both ends at scale
            // 1.
            case FALLING_DUST -> new DustColorTransitionOptions(data & 0xFFFFFF, data & 0xFFFFFF, 1.0F);
            case MOB_SPELL, MOB_SPELL_AMBIENT, MOB_SPELL_INSTANTANEOUS ->
                    ColorParticleOption.create(ParticleTypes.ENTITY_EFFECT, opaque(data));
            case EYEBLOSSOM_OPEN -> trailUp(state, x, y, z, EYEBLOSSOM_OPEN_COLOR);
            case EYEBLOSSOM_CLOSE -> trailUp(state, x, y, z, EYEBLOSSOM_CLOSE_COLOR);
            // A negative data value is clamped to 0.
            case SHRIEK -> new ShriekParticleOption(Math.max(0, data));
            // The note value is clamped to 0..24 and sent divided by 24 in the x-offset slot, so
            // 12 becomes 0.5. It is sent here, and yielding null stops the shared send below.
            case NOTE -> {
                SoundPackets.particle(session, ParticleTypes.NOTE, x, y, z,
                        Mth.clamp(data, 0, 24) / 24.0F, 0.0F, 0.0F, 1.0F, 0);
                yield null;
            }
            default -> spec.options();
        };
        if (options == null) return;
        SoundPackets.particles(session, spec, options, x, y, z);
    }

    /** Networked item id packed into the high 16 bits, meta in the low 16. */
    static ParticleOptions itemParticle(TalrorixSession session, int data) {
        // Example: data 0x01230004 looks up networked item id 0x0123 (291) with damage 4.
        ItemDefinition definition = session.codecHelper()
                .getItemDefinitions().getDefinition(data >>> 16);
        if (definition == null) return null;
        ItemStack stack = ItemTranslator.toJava(session, ItemData.builder()
                .definition(definition).damage(data & 0xFFFF).count(1).build());
        // A translation that yields an empty stack is dropped, because fromNonEmptyStack needs a
        // non-empty stack.
        if (stack.isEmpty()) return null;
        return new ItemParticleOption(ParticleTypes.ITEM, ItemStackTemplate.fromNonEmptyStack(stack));
    }

    static ParticleOptions blockParticle(TalrorixSession session, int runtimeId) {
        BlockState state = javaBlock(session, runtimeId);
        return state == null ? null : new BlockParticleOption(ParticleTypes.BLOCK, state);
    }

    /** Translated Java block for a Bedrock runtime id, or null when it has no Java mapping. */
    static BlockState javaBlock(TalrorixSession session, int runtimeId) {
        // A runtime id whose Bedrock name is "minecraft:unknown" yields null instead of a
        // translated state.
        if ("minecraft:unknown".equals(BlockTranslator.bedrockName(session, runtimeId))) return null;
        return BlockTranslator.toJava(session, runtimeId);
    }

    /** Block at the position, falling back one below when it is unknown or air. */
    static BlockState blockAtOrBelow(TalrorixSession session, float x, float y, float z) {
        // containing floors each coordinate, so (3.7, 64.2, -0.5) is block (3, 64, -1).
        BlockPos pos = BlockPos.containing(x, y, z);
        BlockState state = mirrored(session, pos);
        // The block one below is tried when the first lookup is unknown or air, and air there also
        // yields null.
        if (state == null || state.isAir()) state = mirrored(session, pos.below());
        return state == null || state.isAir() ? null : state;
    }

    private static BlockState mirrored(TalrorixSession session, BlockPos pos) {
        // Positions BlockTranslator does not know return null instead of a guessed block.
        if (!BlockTranslator.isKnown(session, pos)) return null;
        return javaBlock(session, BlockTranslator.bedrockAt(session, pos));
    }
}
