/*
 * Turns the sound definitions of the active server packs into Java sound events. write finds each
 * referenced audio file through the pack stack and adds each distinct file to the generated pack
 * once, as a lazily read entry. It builds a sounds.json whose events are named talrorix:bs.<name>
 * and returns the Bedrock-name-to-event map. register then clears the session's sound state and
 * fills it with those events, the event sounds and the block sound groups. event and source are
 * lookups used when a Bedrock sound is played.
 */
package dev.talrorix.translate.pack;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import dev.talrorix.Talrorix;
import dev.talrorix.debug.DebugStats;
import dev.talrorix.session.TalrorixSession;
import dev.talrorix.translate.pack.content.BedrockPack;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundSource;

/**
 * Converts server-pack sound definitions into Java sound events.
 *
 * <p>Playable audio is referenced from the generated pack and listed in
 * {@code sounds.json}; FSB audio is skipped.</p>
 */
public final class PackSounds {

    /**
     * This caps the number of distinct audio files added. Once reached, new files are skipped,
     * while sounds that reuse an already added file still get it.
     */
    static final int MAX_AUDIO_FILES = 16_384;

    /**
     * Within each pack the extensions are tried in this order, and packs are searched from the top
     * down. If an .fsb file is found first, the sound is dropped rather than searched for in lower
     * packs.
     */
    private static final String[] AUDIO_EXTENSIONS = {".ogg", ".wav", ".fsb"};

    private PackSounds() {}

    /** The event behind a Bedrock sound name, if the converted pack defines one. */
    public static Identifier event(TalrorixSession session, String bedrockName) {
        // A null session or name returns null without a lookup.
        return session == null || bedrockName == null ? null : PackState.of(session).sound(bedrockName);
    }

    /** The Java mixing channel a converted Bedrock sound belongs to (master if unknown). */
    public static SoundSource source(TalrorixSession session, String bedrockName) {
        // The name is lowercased before the lookup. Missing content or an unknown name gives
        // MASTER. A known definition with an unrecognised category goes through category() and
        // gives NEUTRAL.
        PackContent content = PackState.of(session).content();
        PackContent.SoundDefinition definition = content == null ? null
                : content.sounds.get(bedrockName.toLowerCase(java.util.Locale.ROOT));
        return definition == null ? SoundSource.MASTER : category(definition.category());
    }

    static SoundSource category(String category) {
        // Matching is case-insensitive, and a null category maps to NEUTRAL through the empty
        // string. Note that "block" maps to BLOCKS and "player" to PLAYERS.
        return switch (category == null ? "" : category.toLowerCase(java.util.Locale.ROOT)) {
            case "ambient" -> SoundSource.AMBIENT;
            case "block" -> SoundSource.BLOCKS;
            case "hostile" -> SoundSource.HOSTILE;
            case "music" -> SoundSource.MUSIC;
            case "player" -> SoundSource.PLAYERS;
            case "record" -> SoundSource.RECORDS;
            case "ui" -> SoundSource.UI;
            case "weather" -> SoundSource.WEATHER;
            case "voice" -> SoundSource.VOICE;
            default -> SoundSource.NEUTRAL;
        };
    }

    /** Adds playable audio under {@code assets/talrorix}; returns Bedrock name to event. */
    static Map<String, Identifier> write(PackContent content, Map<String, byte[]> files,
                                         Map<String, SessionPackBuilder.LazyFile> lazy) {
        Map<String, Identifier> events = new HashMap<>();
        // One Bedrock audio file can be used by several sounds; it is added
        // to the pack once and every sound refers to that copy.
        Map<String, String> copied = new HashMap<>(); // bedrock audio path to java name
        JsonObject sounds = new JsonObject();
        int skipped = 0;
        for (Map.Entry<String, PackContent.SoundDefinition> entry : content.sounds.entrySet()) {
            PackContent.SoundDefinition definition = entry.getValue();
            JsonArray list = new JsonArray();
            for (PackContent.SoundFile file : definition.files()) {
                // Paths are keyed in lowercase, so references that differ only in case share one
                // copy.
                String javaPath = copied.get(file.path().toLowerCase(java.util.Locale.ROOT));
                if (javaPath == null) {
                    // The limit is checked before resolving, so files over the cap are never
                    // looked up.
                    if (copied.size() >= MAX_AUDIO_FILES) { skipped++; continue; }
                    Audio audio = audio(content, file.path());
                    if (audio == null) { skipped++; continue; }
                    javaPath = "bs/" + ItemIcons.sanitize(file.path());
                    BedrockPack pack = audio.pack; String path = audio.path;
                    // No audio bytes are read here. The supplier reads the file later, and the
                    // first argument names the source as pack key, then "/subPack" when one is
                    // set, then ":" and the lowercased path.
                    lazy.put("assets/talrorix/sounds/" + javaPath + ".ogg", new SessionPackBuilder.LazyFile(
                            pack.key() + (pack.subPack == null ? "" : "/" + pack.subPack) + ":"
                            + path.toLowerCase(java.util.Locale.ROOT), () -> pack.read(path)));
                    copied.put(file.path().toLowerCase(java.util.Locale.ROOT), javaPath);
                }
                JsonObject sound = new JsonObject();
                sound.addProperty("name", "talrorix:" + javaPath);
                // Volume is clamped to 0..1, so 1.5 becomes 1.0 and -0.2 becomes 0. A pitch of
                // zero or less falls back to 1.
                sound.addProperty("volume", Math.max(0F, Math.min(1F, file.volume())));
                sound.addProperty("pitch", file.pitch() > 0 ? file.pitch() : 1F);
                sound.addProperty("weight", file.weight());
                // Sounds in the music category are always streamed, whatever the file says.
                sound.addProperty("stream", file.stream() || "music".equalsIgnoreCase(definition.category()));
                // The attenuation distance is rounded and kept at least 1, so 0.4 becomes 1.
                sound.addProperty("attenuation_distance", Math.max(1, Math.round(definition.maxDistance())));
                list.add(sound);
            }
            // A definition with no playable file gets no sounds.json entry and is left out of the
            // returned map.
            if (list.isEmpty()) continue;
            // Slashes become dots, so the event id is a single dotted path under the talrorix
            // namespace.
            String eventPath = "bs." + ItemIcons.sanitize(entry.getKey()).replace('/', '.');
            JsonObject event = new JsonObject();
            event.add("sounds", list);
            sounds.add(eventPath, event);
            events.put(entry.getKey(), Identifier.fromNamespaceAndPath("talrorix", eventPath));
        }
        // sounds.json is only added when at least one event exists.
        if (!events.isEmpty()) files.put("assets/talrorix/sounds.json", sounds.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8));
        if (skipped > 0) {
            Talrorix.LOG.debug("{} server sound file(s) are FSB, missing or over the file limit and are not played", skipped);
        }
        DebugStats.add("pack.sounds.events", events.size());
        DebugStats.add("pack.sounds.skippedFiles", skipped);
        return events;
    }

    private record Audio(BedrockPack pack, String path) {}

    private static Audio audio(PackContent content, String path) {
        String lower = path.toLowerCase(java.util.Locale.ROOT);
        for (BedrockPack pack : content.stack.topToBottom()) {
            for (String extension : AUDIO_EXTENSIONS) {
                // The extension check uses the lowercased path, but the lookup keeps the original
                // case of the name.
                String candidate = lower.endsWith(extension) ? path : path + extension;
                if (pack.exists(candidate)) {
                    return candidate.toLowerCase(java.util.Locale.ROOT).endsWith(".fsb") ? null
                            : new Audio(pack, candidate);
                }
            }
        }
        return null;
    }

    /** Hand the converted definitions to the session's sound state. */
    static void register(TalrorixSession session, PackContent content, Map<String, Identifier> events) {
        // This refers to a different class with the same simple name, hence the full name.
        // Clearing first means each call replaces the previous set, and null content leaves the
        // state empty.
        dev.talrorix.translate.sound.PackSounds target = session.state(dev.talrorix.translate.sound.PackSounds.class);
        target.clear();
        if (content == null) return;
        for (var event : events.entrySet()) {
            PackContent.SoundDefinition definition = content.sounds.get(event.getKey());
            // The channel here comes from SoundCategories.toJava, not from category() above.
            target.define(event.getKey(), event.getValue(),
                    dev.talrorix.translate.sound.SoundCategories.toJava(definition == null ? null : definition.category()));
        }
        for (PackContent.EventSound sound : content.eventSounds) {
            target.defineEvent(sound.event(), sound.key(), new dev.talrorix.translate.sound.ConfiguredSound(
                    sound.sound(), sound.minVolume(), sound.maxVolume(), sound.minPitch(), sound.maxPitch()));
        }
        content.blockSoundGroups.forEach(target::defineBlockGroup);
        dev.talrorix.debug.DebugStats.note("pack.sounds.registered",
                events.size() + " sounds, " + content.eventSounds.size() + " events, "
                        + content.blockSoundGroups.size() + " block groups");
    }
}
