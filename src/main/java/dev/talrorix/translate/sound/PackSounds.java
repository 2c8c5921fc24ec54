package dev.talrorix.translate.sound;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundSource;

/**
 * Session bindings from pack-declared Bedrock sound names to Java sounds. Loaders register into
 * this; {@link LevelSounds} consults it BEFORE the static {@link SoundData} map, so a pack can
 * remap or introduce a sound without a table edit.
 *
 * <p>Three levels, mirroring {@link SoundData}:
 * <ul>
 *   <li>the sound-definition map: bedrock name to Java sound + category</li>
 *   <li>per-(event, key) clips: {@code entity:<id>}, {@code block:<group>}, or "" = generic</li>
 *   <li>block group assignment: which sound group a block belongs to</li>
 * </ul>
 */
public final class PackSounds {
    /** Bedrock sound-definition name to Java sound + category. */
    private final Map<String, JavaSound> sounds = new HashMap<>();
    /** event to key ({@code entity:<id>} / {@code block:<group>}) to clip; {@code ""} = generic. */
    private final Map<String, Map<String, ConfiguredSound>> events = new HashMap<>();
    /** block identifier to group name, overriding the static map. */
    private final Map<String, String> blockGroups = new HashMap<>();

    public void define(String bedrockName, Identifier javaSound, SoundSource category) {
        // Sound names are lowercased here and in sound(), so their lookup ignores case. Event keys
        // and block identifiers are matched exactly.
        sounds.put(bedrockName.toLowerCase(Locale.ROOT), new JavaSound(javaSound, category));
    }

    public void defineEvent(String event, String key, ConfiguredSound sound) {
        // Defining the same event and key again replaces the earlier clip.
        events.computeIfAbsent(event, k -> new HashMap<>()).put(key, sound);
    }

    public void defineBlockGroup(String blockIdentifier, String group) {
        // Re-defining a block replaces its group.
        blockGroups.put(blockIdentifier, group);
    }

    public void clear() {
        sounds.clear();
        events.clear();
        blockGroups.clear();
    }

    public boolean isEmpty() {
        return sounds.isEmpty() && events.isEmpty() && blockGroups.isEmpty();
    }

    JavaSound sound(String bedrockName) {
        // Skips lowercasing while nothing is registered; a null name throws once any sound is
        // defined.
        return sounds.isEmpty() ? null : sounds.get(bedrockName.toLowerCase(Locale.ROOT));
    }

    ConfiguredSound event(String event, String key) {
        Map<String, ConfiguredSound> byKey = events.get(event);
        return byKey == null ? null : byKey.get(key);
    }

    String blockGroup(String blockIdentifier) {
        return blockGroups.get(blockIdentifier);
    }
}
