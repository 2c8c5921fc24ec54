package dev.talrorix;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import dev.talrorix.bedrock.Transport;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.fabricmc.loader.api.FabricLoader;

/**
 * User settings, stored as a plain JSON file in the config directory: read once when the game
 * starts and written back on every save.
 */
public final class TalrorixConfig {

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /** The handlers to notify after the settings are saved. */
    private static final List<Runnable> LISTENERS = new CopyOnWriteArrayList<>();

    /**
     * Volatile so the object that init swaps in is seen by every thread; apply changes this object
     * in place and never replaces it.
     */
    private static volatile TalrorixConfig instance = new TalrorixConfig();

    public static TalrorixConfig get() {
        return instance;
    }

    public static Path dir() {
        return FabricLoader.getInstance().getConfigDir().resolve(Talrorix.ID);
    }

    private static Path file() {
        return dir().resolve("talrorix.json");
    }

    /**
     * Reads the file (or writes the defaults). An unreadable file never blocks the game: it is kept
     * as {@code .broken} and the defaults take its place.
     */
    public static void init() {
        Path file = file();
        // First launch: write the defaults so a file exists, and skip reading.
        if (!Files.exists(file)) {
            save();
            return;
        }
        try {
            // On failure the instance is left as it was, which is the defaults at startup.
            instance = read(file);
        } catch (IOException | RuntimeException e) {
            Talrorix.LOG.error("Could not read {}; using defaults (the broken file is kept as talrorix.json.broken)", file, e);
            try {
                // A copy, not a move: the broken file stays in place until the next save
                // overwrites it. An older .broken copy is replaced.
                Files.copy(file, file.resolveSibling("talrorix.json.broken"), StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException copyFailed) {
                Talrorix.LOG.warn("Could not keep a copy of the broken settings file", copyFailed);
            }
        }
    }

    /** Writes the current settings to disk, atomically where possible, then warns the listeners. */
    public static synchronized void save() {
        Path file = file();
        try {
            write(instance, file);
        } catch (IOException e) {
            Talrorix.LOG.error("Could not save {}", file, e);
        }
        // Listeners run even when the write failed. One failing listener does not stop the rest.
        for (Runnable listener : LISTENERS) {
            try {
                listener.run();
            } catch (Throwable t) {
                Talrorix.LOG.error("Settings listener failed", t);
            }
        }
    }

    /** A handler warned after every save. */
    public static void addListener(Runnable listener) {
        // The copy-on-write list lets a listener add or remove listeners while a save is notifying
        // them.
        LISTENERS.add(listener);
    }

    public static void removeListener(Runnable listener) {
        LISTENERS.remove(listener);
    }

    public enum ChatTransport { AUTO, TEXT, CHAT_PACKET }

    /** The upper bound for {@link #packCacheMegabytes}: 1 TiB, in megabytes. */
    public static final long MAX_PACK_CACHE_MEGABYTES = 1_048_576L;

    // Bedrock ---------------------------------------------------------------------------------
    public Transport transport = Transport.AUTO;
    public boolean bedrockPhysics = true;
    public boolean bedrockCombat = true;
    public boolean clickRateLimit = true;
    public int clickCpsLimit = 10;
    public boolean rightClickShieldBlock = false;

    // Servers ---------------------------------------------------------------------------------
    public boolean showServerBadge = true;
    public boolean lanDiscovery = true;
    public boolean bedrockLanguage = true;
    public boolean debugOverlay = false;

    // Movement --------------------------------------------------------------------------------
    public float movementStepHeight = 0.6F;
    public float movementWaterBoxShrink = 0.3F;
    public boolean movementOomphBedBounce = false;
    public boolean movementTeleportTickMoves = false;
    public boolean movementKnockbackByTick = true;
    public int movementTickBurst = 2;
    public boolean movementSprintNeedsMotion = false;
    public boolean movementSprintAtOnce = false;

    // Resource packs and language ---------------------------------------------------------------
    /** The pack cache's budget, in megabytes. */
    public long packCacheMegabytes = 2048;
    public float packGlyphScale = 0.5F;
    public boolean packCustomModels = true;
    public boolean packTextureOverrides = true;

    // Chat --------------------------------------------------------------------------------------
    public ChatTransport chatTransport = ChatTransport.AUTO;

    // Multiplayer menu layout ---------------------------------------------------------------------
    public boolean detectBedrockServers = true;
    public boolean multiplayerHintDismissed = false;
    public boolean friendsTab = true;
    public boolean featuredServers = true;
    /** The tab the multiplayer screen last showed. */
    public String multiplayerTab = "servers";

    public static TalrorixConfig read(Path file) throws IOException {
        try (Reader reader = Files.newBufferedReader(file)) {
            TalrorixConfig loaded = GSON.fromJson(reader, TalrorixConfig.class);
            // Gson yields null rather than an object for an empty file.
            if (loaded == null) {
                throw new IOException("Empty settings file " + file);
            }
            // Keys absent from the file keep their field initializers; explicit nulls and
            // out-of-range values are repaired here.
            loaded.sanitize();
            return loaded;
        } catch (JsonParseException e) {
            // Wrapped so a parse error reaches callers as the same checked type as a read error.
            throw new IOException("Malformed settings file " + file, e);
        }
    }

    public static void write(TalrorixConfig config, Path file) throws IOException {
        // toAbsolutePath because a bare file name has no parent.
        Files.createDirectories(file.toAbsolutePath().getParent());
        // The temporary file sits beside the target, on the same filesystem, so it can be moved
        // atomically. A crash mid-write leaves the old file intact.
        Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
        try (Writer writer = Files.newBufferedWriter(tmp)) {
            GSON.toJson(config, writer);
        }
        try {
            Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException atomicFailed) {
            // Fallback where an atomic move is unsupported: the file is still replaced, but not
            // atomically.
            Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * Applies a candidate in place, so every reference to the live object sees the change. The
     * candidate goes through JSON first so the copy shares nothing with the live fields.
     */
    public static void apply(TalrorixConfig values) {
        TalrorixConfig live = instance;
        // The JSON round trip also leaves the caller's object untouched by sanitize. Nothing is
        // saved and no listener runs here.
        TalrorixConfig copy = GSON.fromJson(GSON.toJson(values), TalrorixConfig.class);
        copy.sanitize();
        for (Field field : TalrorixConfig.class.getDeclaredFields()) {
            // Skips GSON, LISTENERS, the instance and the constant, which are not settings.
            if (Modifier.isStatic(field.getModifiers())) continue;
            try {
                field.set(live, field.get(copy));
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** An independent copy of these settings. */
    public TalrorixConfig copy() {
        // Not sanitized, unlike apply.
        return GSON.fromJson(GSON.toJson(this), TalrorixConfig.class);
    }

    /** The settings as they would be written to disk, without writing them anywhere. */
    public String toJson() {
        return GSON.toJson(this);
    }

    /**
     * Brings loaded values back inside the allowed ranges, resetting missing or invalid ones to
     * their defaults.
     */
    public void sanitize() {
        // A fresh instance makes the field initializers the only source of defaults.
        TalrorixConfig defaults = new TalrorixConfig();
        if (transport == null) transport = defaults.transport;
        if (chatTransport == null) chatTransport = defaults.chatTransport;
        if (multiplayerTab == null || multiplayerTab.isBlank()) multiplayerTab = defaults.multiplayerTab;
        // Clamped, not reset: 50 becomes 20, 1 becomes 4.
        clickCpsLimit = Math.clamp(clickCpsLimit, 4, 20);
        // Zero or less falls back to the default; positive values are clamped, so 1 becomes 2 and
        // 15 becomes 10.
        movementTickBurst = movementTickBurst <= 0
                ? defaults.movementTickBurst : Math.clamp(movementTickBurst, 2, 10);
        // Out of range or NaN resets to the default instead of clamping: 1.5 becomes 0.6.
        if (!Float.isFinite(movementStepHeight) || movementStepHeight < 0.5F || movementStepHeight > 1.0F) {
            movementStepHeight = defaults.movementStepHeight;
        }
        if (!Float.isFinite(movementWaterBoxShrink) || movementWaterBoxShrink < 0.0F || movementWaterBoxShrink > 0.5F) {
            movementWaterBoxShrink = defaults.movementWaterBoxShrink;
        }
        // Clamped to 0 through 1,048,576 megabytes; 0 is kept.
        if (packCacheMegabytes < 0) packCacheMegabytes = 0;
        if (packCacheMegabytes > MAX_PACK_CACHE_MEGABYTES) packCacheMegabytes = MAX_PACK_CACHE_MEGABYTES;
        // The range is 0.125 to 4.0; anything else, including NaN, returns to 0.5.
        if (!Float.isFinite(packGlyphScale) || packGlyphScale < 0.125F || packGlyphScale > 4.0F) {
            packGlyphScale = defaults.packGlyphScale;
        }
    }
}
