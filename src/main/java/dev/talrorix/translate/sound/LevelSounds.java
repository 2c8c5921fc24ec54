package dev.talrorix.translate.sound;

import dev.talrorix.debug.DebugStats;
import dev.talrorix.session.TalrorixSession;
import dev.talrorix.translate.entity.EntityTracker;
import dev.talrorix.translate.entity.TrackedEntity;
import dev.talrorix.translate.world.BlockTranslator;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockState;

import org.cloudburstmc.math.vector.Vector3f;
import org.cloudburstmc.protocol.bedrock.data.SoundEvent;
import org.cloudburstmc.protocol.bedrock.packet.LevelSoundEvent1Packet;
import org.cloudburstmc.protocol.bedrock.packet.LevelSoundEvent2Packet;
import org.cloudburstmc.protocol.bedrock.packet.LevelSoundEventPacket;

/**
 * Plays Bedrock {@code LevelSoundEvent} sounds locally — the engine sounds: footsteps, block
 * place/break/hit, fall, eat, use, swing, bow, item, ambient, pops and the rest. All three sound
 * packets funnel through {@link #play}; candidate event names are resolved against the same clip
 * map entity sounds use.
 *
 * <p>Volume and pitch are drawn from the resolved sound's ranges.
 */
public final class LevelSounds {

    private LevelSounds() {}

    /** Events that can fall back to the block's own Java sound. */
    final static Set<String> BLOCK_EVENTS =
            Set.of("place", "break", "hit", "step", "fall", "land", "item.use.on", "heavy.step");

    /** Bedrock name of a block the translator does not know. */
    static final String UNKNOWN_BLOCK = "minecraft:unknown";

    /** Java sound events the Java client already plays on its own. */
    final static Set<String> JAVA_AMBIENT = Set.of(
            "block.furnace.lit", "block.blastfurnace.fire_crackle",
            "block.smoker.smoke", "block.campfire.crackle");

    /**
     * Bedrock's newest sound packet: the only one of the three that carries an entity unique id
     * and a fire-at position.
     */
    static void onLevelSound(TalrorixSession session, LevelSoundEventPacket packet) {
        Vector3f position = packet.getPosition();
        // A fire-at position, when present, replaces the packet position for both deduplication
        // and playback.
        if (packet.getFireAtPosition() != null) {
            position = packet.getFireAtPosition();
            DebugStats.inc("sound.levelSound.fireAt");
        }
        play(session, packet.getSound(), position, packet.getExtraData(),
                packet.getIdentifier(), packet.isBabySound(), packet.isRelativeVolumeDisabled(),
                packet.getEntityUniqueId());
    }

    static void onLevelSound1(TalrorixSession session, LevelSoundEvent1Packet packet) {
        // This packet variant has no entity identifier, so an empty string and -1 are passed
        // instead; entity lookup then falls back to nothing.
        play(session, packet.getSound(), packet.getPosition(), packet.getExtraData(), "",
                packet.isBabySound(), packet.isRelativeVolumeDisabled(), -1);
    }

    static void onLevelSound2(TalrorixSession session, LevelSoundEvent2Packet packet) {
        play(session, packet.getSound(), packet.getPosition(), packet.getExtraData(),
                packet.getIdentifier(), packet.isBabySound(), packet.isRelativeVolumeDisabled(), -1);
    }

    static void play(TalrorixSession session, SoundEvent event, Vector3f position,
            int extraData, String entityIdentifier, boolean baby, boolean relativeVolumeDisabled,
            long entityUniqueId) {
        SoundState state = session.state(SoundState.class);
        // A null event means the codec met a sound name it cannot map. It is logged once per
        // session state, not once per packet.
        if (event == null) {
            DebugStats.inc("sound.levelSound.unknownEvent");
            state.logOnce("event:null",
                    "LevelSoundEvent with a sound name this codec does not know; not played");
            return;
        }
        DebugStats.inc("sound.levelSound");
        String name = event.getSerializeName();
        // A missing position becomes NaN on all three axes. That is the marker the finite check in
        // send uses.
        float x = position == null ? Float.NaN : position.getX();
        float y = position == null ? Float.NaN : position.getY();
        float z = position == null ? Float.NaN : position.getZ();
        // {@code record.null} stops the playing disc's music.
        if (name.equals("record.null")) {
            Jukeboxes.stop(session, x, y, z);
            return;
        }
        // Disc sounds go to the jukebox handling when it takes them.
        if (name.startsWith("record.") && Jukeboxes.start(session, name, x, y, z)) {
            return;
        }
        // Note sounds carry instrument and key in the extra data.
        if (name.equals("note")) {
            note(session, extraData, x, y, z);
            return;
        }
        // Skip sounds the Java client already plays itself, before resolving any pack/protocol sound.
        String duplicate = duplicate(session, state, name, x, y, z, entityUniqueId, entityIdentifier);
        if (duplicate != null) {
            Dedupe.deduped(duplicate);
            return;
        }
        Resolved resolved = resolve(session, name, extraData, entityIdentifier, baby, entityUniqueId);
        if (resolved == null) {
            DebugStats.inc("sound.levelSound.unmapped");
            DebugStats.note("sound.levelSound.lastUnmapped", name + "/" + entityIdentifier);
            state.logOnce("event:" + name + "/" + entityIdentifier,
                    "No Java sound for LevelSoundEvent {} (entity '{}', data {})",
                    name, entityIdentifier, extraData);
            return;
        }
        // The echo check runs before played() records this sound.
        long source = Dedupe.sourceId(session, entityUniqueId);
        if (Dedupe.echo(session, resolved.sound.id(), source, x, y, z)) return;
        state.played(resolved.sound.id(), source, x, y, z);
        // Volume is drawn before pitch, so both consume the session's random in a fixed order.
        float volume = pick(state, resolved.minVolume, resolved.maxVolume);
        float pitch = pick(state, resolved.minPitch, resolved.maxPitch);
        send(session, resolved.sound, x, y, z, volume, pitch, relativeVolumeDisabled);
    }

    static void send(TalrorixSession session, JavaSound sound, float x, float y, float z,
            float volume, float pitch, boolean relativeVolumeDisabled) {
        if (!Dedupe.finite(x, y, z)) {
            // No usable position: play it at the listener, volume capped at 1.
            SoundPackets.atListener(session, sound, Math.min(volume, 1f), pitch);
        } else {
            // relativeVolumeDisabled is Bedrock's "play this globally" flag: a huge volume lets it
            // reach far beyond the normal range.
            SoundPackets.positional(session, sound, x, y, z, relativeVolumeDisabled ? SoundPackets.GLOBAL_VOLUME : volume, pitch);
        }
    }

    /** A uniform draw between {@code min} and {@code max}, or {@code min} when the range is empty. */
    static float pick(SoundState state, float min, float max) {
        // Example: min 0.8, max 1.2 gives 0.8 + r * 0.4, in [0.8, 1.2). An equal or inverted range
        // returns min without touching the random.
        return max <= min ? min : min + state.random.nextFloat() * (max - min);
    }

    /**
     * Returns a label for the first rule that matches, or null when the sound should play. The
     * label is only passed on to Dedupe.deduped.
     */
    private static String duplicate(TalrorixSession session, SoundState state, String event,
            float x, float y, float z, long entityUniqueId, String entityIdentifier) {
        if (JAVA_AMBIENT.contains(event)) return "javaAmbient";
        if (Dedupe.localPlayerSound(session, event, entityUniqueId, entityIdentifier, x, y, z)) {
            return "localPlayer";
        }
        // The recent-hurt check applies only to sounds whose source is the local player.
        if (Dedupe.isLocal(session, entityUniqueId)) {
            long local = session.state(EntityTracker.class).localPlayer().uniqueId;
            if (event.equals("hurt")
                    && state.recently(SoundState.Kind.LOCAL_HURT, local, x, y, z, 0)) {
                return "localHurt";
            }
        }
        if (Dedupe.predictedInteraction(session, event, x, y, z)) return "predicted";
        // Hits on a block the local player is mining are already played by the Java client.
        if (event.equals("hit") && Dedupe.locallyMined(session, x, y, z)) return "mining";
        return null;
    }

    /**
     * {@code note} — a note in a chosen instrument: {@code extraData} packs the instrument index
     * above the low byte, which holds the key.
     */
    static void note(TalrorixSession session, int extraData, float x, float y, float z) {
        SoundData data = SoundData.get();
        // Example: extraData 0x0512 gives instrument 5 and key 18, so pitch is 2^(6/12), about
        // 1.414. Key 0 gives 0.5, key 12 gives 1.0 and key 24 gives 2.0.
        int instrument = extraData >> 8;
        int key = extraData & 0xff;
        String bedrock = data.instrument(instrument);
        JavaSound sound = sound(session, bedrock);
        if (sound == null) return;
        // Instruments from 20 up play at their own pitch; the rest shift by semitones around key 12.
        float pitch = instrument >= SoundData.FIRST_MOB_HEAD_INSTRUMENT ? 1f : (float) Math.pow(2, (key - 12) / 12.0);
        DebugStats.inc("sound.note");
        // Notes always go to the RECORDS category at a fixed volume of 3 and are never played
        // globally.
        send(session, sound.withSource(SoundSource.RECORDS), x, y, z, 3f, pitch, false);
    }

    /**
     * Precedence is session pack, then server resource packs, then the static map. A null name
     * resolves to nothing.
     */
    static JavaSound sound(TalrorixSession session, String bedrockName) {
        if (bedrockName == null) return null;
        JavaSound pack = session.state(PackSounds.class).sound(bedrockName);
        if (pack != null) return pack;
        JavaSound server = serverPackSound(session, bedrockName);
        return server != null ? server : SoundData.get().sound(bedrockName);
    }

    /** Whether the sound is defined by a session pack or the server's resource packs. */
    static boolean fromServerPack(TalrorixSession session, String bedrockName) {
        return session.state(PackSounds.class).sound(bedrockName) != null
                || serverPackSound(session, bedrockName) != null;
    }

    private static JavaSound serverPackSound(TalrorixSession session, String bedrockName) {
        // Fully qualified because this package has its own class of the same simple name.
        Identifier id = dev.talrorix.translate.pack.PackSounds.event(session, bedrockName);
        if (id == null) return null;
        return new JavaSound(id, dev.talrorix.translate.pack.PackSounds.source(session, bedrockName));
    }

    /**
     * Resolve an event to a Java sound, or {@code null} when nothing can play it. Lookup goes by
     * precedence: pack entries before the static map, then the entity relation, then the block
     * relation, then the generic one.
     */
    static Resolved resolve(TalrorixSession session, String event, int extraData,
            String entityIdentifier, boolean baby, long entityUniqueId) {
        SoundData data = SoundData.get();
        PackSounds pack = session.state(PackSounds.class);
        String entity = entityKey(session, entityIdentifier, entityUniqueId);
        // An extraData of -1 means no block. Any other value is treated as a block runtime id.
        String blockName = extraData == -1 ? null : BlockTranslator.bedrockName(session, extraData);
        boolean knownBlock = blockName != null && !"minecraft:unknown".equals(blockName);
        String group = !knownBlock ? null : blockGroup(pack, data, blockName);
        // A block counts as grouped when the pack or the static map assigns it a group.
        boolean grouped = knownBlock && (pack.blockGroup(blockName) != null || data.hasBlockGroup(blockName));

        // A known block without a sound group uses its own Java sound, unless an entity sound exists.
        if (knownBlock && !grouped && BLOCK_EVENTS.contains(event) && !hasEntitySound(pack, data, event, entity)) {
            Resolved fromBlock = javaBlockSound(session, event, extraData);
            if (fromBlock != null) return fromBlock;
        }

        for (String candidate : candidates(event)) {
            // The {@code .baby} variant event and the baby flag both mean a baby.
            boolean babyVariant = baby || (!candidate.equals(event) && event.endsWith(".baby"));
            // Any block data, even an unknown block, enables the block lookup. With no group, that
            // lookup uses "stone".
            ConfiguredSound configured = lookup(pack, data, candidate, entity, extraData != -1, group, babyVariant);
            if (configured == null) continue;
            JavaSound sound = sound(session, configured.sound());
            // The first candidate whose mapped sound is playable wins. A mapped but unplayable one
            // moves on to the next candidate.
            if (sound != null) return Resolved.of(sound, configured);
            // A mapped Bedrock sound with no Java equivalent — say so once.
            session.state(SoundState.class).logOnce("sound:" + configured.sound(),
                    "Bedrock sound {} of event {} has no Java sound", configured.sound(), candidate);
        }
        // Block fallback for block events nothing else resolved.
        if (knownBlock && BLOCK_EVENTS.contains(event)) return javaBlockSound(session, event, extraData);
        // Conventional naming for entities, only for events the map neither knows nor leaves out on purpose.
        if (entity != null && data.event(event) == null && !data.intentionallyUnmapped(event)) {
            return conventional(session, event, entity);
        }
        return null;
    }

    /** {@code mob.<path>.<event>} — the naming convention the clip map itself follows. */
    private static Resolved conventional(TalrorixSession session, String event, String entity) {
        // entityKey always supplies a namespace. Example: "minecraft:cow" with "step" tries
        // "mob.cow.step" at volume 1 and pitch 0.8 to 1.2.
        String path = entity.substring(entity.indexOf(':') + 1);
        JavaSound sound = sound(session, "mob." + path + "." + event);
        if (sound == null) return null;
        DebugStats.inc("sound.levelSound.conventional");
        return new Resolved(sound, 1f, 1f, 0.8f, 1.2f);
    }

    /** Whether the static map or registered pack has an entity-specific event before generic fallback. */
    static boolean hasEntitySound(TalrorixSession session, String event, String entity) {
        return hasEntitySound(session.state(PackSounds.class), SoundData.get(), event, entity);
    }

    private static boolean hasEntitySound(PackSounds pack, SoundData data, String event, String entity) {
        if (entity == null) return false;
        // The key prefixes "entity:" and "block:" must match what loaders pass to
        // PackSounds.defineEvent.
        if (pack.event(event, "entity:" + entity) != null) return true;
        EventSounds sounds = data.event(event);
        return sounds != null && sounds.entities().get(entity) != null;
    }

    /**
     * Precedence is entity clip, then block-group clip, then pack generic, then static generic;
     * pack beats static at each level.
     */
    private static ConfiguredSound lookup(PackSounds pack, SoundData data, String event,
            String entity, boolean hasBlockData, String group, boolean baby) {
        EventSounds sounds = data.event(event);
        ConfiguredSound configured = null;
        if (entity != null) {
            configured = pack.event(event, "entity:" + entity);
            if (configured == null && sounds != null) configured = sounds.entities().get(entity);
            // Only entity-specific clips get the baby pitch offset; block and generic clips keep
            // their pitch.
            if (configured != null && baby) configured = configured.withPitchOffset(0.5f);
        }
        if (configured == null && hasBlockData) {
            String groupKey = group == null ? "stone" : group;
            configured = pack.event(event, "block:" + groupKey);
            if (configured == null && sounds != null) configured = sounds.blocks().get(groupKey);
        }
        if (configured == null) configured = pack.event(event, "");  // pack's generic entry
        if (configured == null && sounds != null) configured = sounds.generic();
        return configured;
    }

    private static String blockGroup(PackSounds pack, SoundData data, String blockName) {
        String group = pack.blockGroup(blockName);
        return group != null ? group : data.blockGroup(blockName);
    }

    /** Event names to try, most specific first. */
    static List<String> candidates(String event) {
        // Capacity 3 is the most this can return: the event, its ".baby"-stripped base and its
        // ".in." prefix.
        List<String> out = new ArrayList<>(3);
        out.add(event);
        String base = event;
        if (base.endsWith(".baby")) {
            // 5 is the length of ".baby".
            base = base.substring(0, base.length() - 5);
            out.add(base);
        }
        // "x.in.y" also tries "x".
        int inIndex = base.indexOf(".in.");
        // Example: "ambient.in.water.baby" yields "ambient.in.water.baby", "ambient.in.water" and
        // "ambient". The index must be above 0, so a leading ".in." adds nothing.
        if (inIndex > 0) out.add(base.substring(0, inIndex));
        // death.to.zombie falls back to a plain death.
        if (base.equals("death.to.zombie")) out.add("death");
        return out;
    }

    /**
     * The entity key for sound lookup: the packet's own identifier, or — when that is blank — the
     * tracked identifier of the entity in {@code uniqueId}.
     */
    static String entityKey(TalrorixSession session, String identifier, long uniqueId) {
        String id = identifier;
        if (blankIdentifier(id)) {
            TrackedEntity e = Dedupe.source(session, uniqueId);
            if (e != null) id = e.identifier;
        }
        if (blankIdentifier(id)) return null;
        int variant = id.indexOf('<');  // "minecraft:villager<farmer>"
        if (variant >= 0) id = id.substring(0, variant);
        // A bare path without namespace is keyed under minecraft:.
        if (id.indexOf(':') < 0) id = "minecraft:" + id;
        // Locale.ROOT keeps the lowercasing independent of the default locale's case rules.
        return id.toLowerCase(java.util.Locale.ROOT);
    }

    private static boolean blankIdentifier(String id) {
        // ":" alone, with empty namespace and path, counts as no identifier.
        return id == null || id.isEmpty() || id.equals(":");
    }

    /** Sound derived from the Java block's own sound type. */
    static Resolved javaBlockSound(TalrorixSession session, String event, int runtimeId) {
        BlockState state = BlockTranslator.toJava(session, runtimeId);
        // Air has no sound, so callers fall through or return null.
        if (state.isAir()) return null;
        SoundType type = state.getSoundType();
        // Example for a type with volume 1 and pitch 1: step gives 0.15 at pitch 1, fall 0.5 at
        // 0.75, place/break 1.0 at 0.8, and hit 0.25 at 0.5.
        float baseVolume = type.getVolume();
        float basePitch = type.getPitch();
        return switch (event) {
            case "step", "land", "heavy.step" ->
                    java(type.getStepSound(), SoundSource.NEUTRAL, baseVolume * 0.15f, basePitch);
            case "fall" ->
                    java(type.getFallSound(), SoundSource.NEUTRAL, baseVolume * 0.5f, basePitch * 0.75f);
            case "place", "item.use.on" ->
                    java(type.getPlaceSound(), SoundSource.BLOCKS,
                            (baseVolume + 1f) / 2f, basePitch * 0.8f);
            case "break" ->
                    java(type.getBreakSound(), SoundSource.BLOCKS,
                            (baseVolume + 1f) / 2f, basePitch * 0.8f);
            case "hit" ->
                    java(type.getHitSound(), SoundSource.BLOCKS,
                            (baseVolume + 1f) / 8f, basePitch * 0.5f);
            default -> null;
        };
    }

    private static Resolved java(net.minecraft.sounds.SoundEvent event, SoundSource source,
            float volume, float pitch) {
        // Min equals max, so pick returns these values exactly without a random draw.
        return new Resolved(new JavaSound(event.location(), source), volume, volume, pitch, pitch);
    }

    /** A resolved Java sound plus its volume/pitch ranges. */
    record Resolved(JavaSound sound, float minVolume, float maxVolume,
                     float minPitch, float maxPitch) {
        static Resolved of(JavaSound sound, ConfiguredSound c) {
            return new Resolved(sound, c.minVolume(), c.maxVolume(), c.minPitch(), c.maxPitch());
        }
    }
}
