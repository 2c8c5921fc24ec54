package dev.talrorix.translate.sound;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.talrorix.Talrorix;
import dev.talrorix.data.DataLoader;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPInputStream;

import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundSource;

/**
 * The generated {@code sound/} JSON data, as an immutable lookup surface.
 * <p>
 * {@link #loadNow()} parses the entire set eagerly; {@link #get()} loads it lazily if that has not
 * happened yet.
 *
 * <ul>
 *   <li>{@code sound/bedrock_sounds.json.gz} — Bedrock sound name to sound category;</li>
 *   <li>{@code sound/sound_category_mappings.json} — Bedrock category to Java {@link SoundSource};</li>
 *   <li>{@code sound/sound_mappings.json.gz} — Bedrock sound name to Java sound event;</li>
 *   <li>{@code sound/level_sound_event_mappings.json.gz} — Bedrock level sound event to Java sounds;</li>
 *   <li>{@code sound/block_sounds.json.gz} — block name to sound group;</li>
 *   <li>{@code sound/note_block_instrument_mappings.json} — noteblock instrument to Java sound.</li>
 * </ul>
 */
public final class SoundData {
    /**
     * The instrument indices from {@link #FIRST_MOB_HEAD_INSTRUMENT} on play a mob head, not a note
     * block instrument.
     */
    static final String[] INSTRUMENT_NAMES = {
            "Harp", "BassDrum", "Snare", "Hat", "Bass", "Flute", "Bell", "Guitar",
            "Chime", "Xylophone", "IronXylophone", "CowBell", "Didgeridoo", "Bit",
            "Banjo", "Pling", "Trumpet", "TrumpetExposed", "TrumpetWeathered",
            "TrumpetOxidized", "Zombie", "Skeleton", "Creeper", "Dragon",
            "WitherSkeleton", "Piglin"
    };
    /**
     * Index of "Zombie" in INSTRUMENT_NAMES. Entries from here on are mob heads, so this value and
     * the array order must change together.
     */
    static final int FIRST_MOB_HEAD_INSTRUMENT = 20;
    static final String DEFAULT_BLOCK_GROUP = "stone";

    /**
     * Volatile so the unlocked first read in get() only ever sees a fully published instance.
     */
    private static volatile SoundData instance;

    private final Map<String, JavaSound> sounds;
    private final Map<String, String> categories;
    private final Map<String, EventSounds> events;
    private final Set<String> unmappedEvents;
    private final Map<String, String> blockGroups;
    private final String[] instruments;

    private SoundData(Map<String, JavaSound> sounds, Map<String, String> categories, Map<String, EventSounds> events,
            Set<String> unmappedEvents, Map<String, String> blockGroups, String[] instruments) {
        this.sounds = sounds;
        this.categories = categories;
        this.events = events;
        this.unmappedEvents = unmappedEvents;
        this.blockGroups = blockGroups;
        this.instruments = instruments;
    }

    public static SoundData get() {
        SoundData data = instance;
        if (data == null) {
            synchronized (SoundData.class) {
                // Read again under the lock, because another thread may have finished loading
                // while this one waited. loadNow() takes the same class monitor.
                data = instance;
                if (data == null) {
                    try {
                        data = load();
                    } catch (IOException e) {
                        // Wrapped because get() declares no checked exception. The instance stays
                        // null, so the next call retries the load.
                        throw new IllegalStateException("Talrorix sound data failed to load", e);
                    }
                    instance = data;
                }
            }
        }
        return data;
    }

    /** Parses eagerly, so a bad sound file fails here rather than at the first sound played. */
    static synchronized void loadNow() throws IOException {
        // Shares the class monitor with get(), so the data is never loaded twice.
        if (instance == null) {
            instance = load();
        }
    }

    private static SoundData load() throws IOException {
        JsonObject categoryJson = read("sound/bedrock_sounds.json.gz");
        // Sized at twice the entry count so the map stays under the default 0.75 load factor and
        // never rehashes. For example, 1000 entries get a capacity of 2000.
        Map<String, String> categories = new HashMap<>(categoryJson.size() * 2);
        for (Map.Entry<String, JsonElement> e : categoryJson.entrySet()) {
            // Keys are lowercased with Locale.ROOT so sound() and category() match regardless of
            // case and default locale. If two keys differ only by case, the later one wins.
            categories.put(e.getKey().toLowerCase(Locale.ROOT), e.getValue().getAsString());
        }

        JsonObject sourceJson = read("sound/sound_category_mappings.json");
        Map<String, SoundSource> sources = new HashMap<>();
        for (Map.Entry<String, JsonElement> e : sourceJson.entrySet()) {
            // An unknown SoundSource name throws here and fails the whole load.
            sources.put(e.getKey(), SoundSource.valueOf(e.getValue().getAsString()));
        }

        // Must run after categories and sources are built, because each sound resolves its source
        // through both.
        JsonObject soundJson = read("sound/sound_mappings.json.gz");
        Map<String, JavaSound> sounds = new HashMap<>(soundJson.size() * 2);
        for (Map.Entry<String, JsonElement> e : soundJson.entrySet()) {
            String name = e.getKey().toLowerCase(Locale.ROOT);
            // Malformed ids come back null, and those entries are dropped.
            Identifier id = Identifier.tryParse(e.getValue().getAsString());
            if (id == null) {
                continue;
            }
            // The source is resolved once here from the sound's category, defaulting to MASTER.
            sounds.put(name, new JavaSound(id, sources.getOrDefault(categories.get(name), SoundSource.MASTER)));
        }

        JsonObject eventJson = read("sound/level_sound_event_mappings.json.gz");
        Map<String, EventSounds> events = new HashMap<>(eventJson.size() * 2);
        Set<String> unmapped = new HashSet<>();
        for (Map.Entry<String, JsonElement> e : eventJson.entrySet()) {
            // A JSON null value marks an event as unmapped on purpose. event() returns null for
            // that case and for an absent name alike. intentionallyUnmapped() tells them apart.
            if (e.getValue().isJsonNull()) {
                unmapped.add(e.getKey());
                continue;
            }
            ConfiguredSound generic = null;
            Map<String, ConfiguredSound> entities = new HashMap<>();
            Map<String, ConfiguredSound> blocks = new HashMap<>();
            for (Map.Entry<String, JsonElement> d : e.getValue().getAsJsonObject().entrySet()) {
                ConfiguredSound sound = ConfiguredSound.fromJson(d.getValue().getAsJsonObject());
                String key = d.getKey();
                // An empty key holds the generic sound. "entity:" and "block:" keys are stored
                // without their prefix, and any other key is ignored.
                if (key.isEmpty()) {
                    generic = sound;
                } else if (key.startsWith("entity:")) {
                    entities.put(key.substring("entity:".length()), sound);
                } else if (key.startsWith("block:")) {
                    blocks.put(key.substring("block:".length()), sound);
                }
            }
            EventSounds eventSounds = new EventSounds(generic, Map.copyOf(entities), Map.copyOf(blocks));
            // An event assigned no sound anywhere plays nothing; treat it as unmapped.
            if (eventSounds.isEmpty()) {
                unmapped.add(e.getKey());
                continue;
            }
            events.put(e.getKey(), eventSounds);
        }

        JsonObject blockJson = read("sound/block_sounds.json.gz");
        Map<String, String> blockGroups = new HashMap<>(blockJson.size() * 2);
        for (Map.Entry<String, JsonElement> e : blockJson.entrySet()) {
            blockGroups.put(e.getKey(), e.getValue().getAsString());
        }

        JsonObject instrumentJson = read("sound/note_block_instrument_mappings.json");
        String[] instruments = new String[INSTRUMENT_NAMES.length];
        for (int i = 0; i < INSTRUMENT_NAMES.length; i++) {
            JsonElement value = instrumentJson.get(INSTRUMENT_NAMES[i]);
            // An instrument missing from the file falls back to "note.harp".
            instruments[i] = value == null ? "note.harp" : value.getAsString();
        }

        Talrorix.LOG.debug("Sound data: {} sounds, {} level sound events, {} block groups",
                sounds.size(), events.size(), blockGroups.size());
        // Maps and the set are made immutable. The instruments array is never handed out.
        return new SoundData(Map.copyOf(sounds), Map.copyOf(categories), Map.copyOf(events),
                Set.copyOf(unmapped), Map.copyOf(blockGroups), instruments);
    }

    static JsonObject read(String path) throws IOException {
        return readJson(path).getAsJsonObject();
    }

    static JsonElement readJson(String path) throws IOException {
        // Gzip is chosen by the ".gz" suffix alone. The resources close in reverse order, so the
        // reader goes first.
        try (InputStream raw = DataLoader.resource(path);
             InputStream in = path.endsWith(".gz") ? new GZIPInputStream(raw) : raw;
             Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            // A top-level value that is not an object makes read() throw when it calls
            // getAsJsonObject().
            return JsonParser.parseReader(reader);
        }
    }

    /** The Java sound for a Bedrock sound name, or {@code null} for an unknown or absent name. */
    public JavaSound sound(String bedrockName) {
        if (bedrockName == null) {
            return null;
        }
        // Lowercased to match the keys built in load().
        return sounds.get(bedrockName.toLowerCase(Locale.ROOT));
    }

    /** The category a Bedrock sound name belongs to, or {@code null} when it has none. */
    public String category(String bedrockName) {
        return bedrockName == null ? null : categories.get(bedrockName.toLowerCase(Locale.ROOT));
    }

    /**
     * Event names are matched exactly, unlike sound names. Returns null for both unknown and
     * unmapped events. A null name throws, since the immutable map rejects null lookups.
     */
    public EventSounds event(String name) {
        return events.get(name);
    }

    public boolean intentionallyUnmapped(String name) {
        return unmappedEvents.contains(name);
    }

    /** The sound group of a Bedrock block name, falling back to the default group. */
    public String blockGroup(String blockName) {
        String group = blockGroups.get(blockName);
        // An unknown block gets the "stone" group. Use hasBlockGroup() to tell a real mapping from
        // this fallback.
        return group == null ? DEFAULT_BLOCK_GROUP : group;
    }

    public boolean hasBlockGroup(String blockName) {
        return blockGroups.containsKey(blockName);
    }

    /** The Java sound name a note-block instrument index plays. */
    public String instrument(int index) {
        // An index below 0 or at least 26 plays the sound at index 0.
        return index >= 0 && index < instruments.length ? instruments[index] : instruments[0];
    }

    public Set<String> eventNames() {
        return Collections.unmodifiableSet(events.keySet());
    }

    public Map<String, JavaSound> sounds() {
        return sounds;
    }
}
