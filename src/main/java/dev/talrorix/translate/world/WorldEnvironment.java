package dev.talrorix.translate.world;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.talrorix.data.DataLoader;
import dev.talrorix.debug.DebugStats;
import dev.talrorix.session.TalrorixSession;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.game.ClientboundChangeDifficultyPacket;
import net.minecraft.network.protocol.game.ClientboundGameEventPacket;
import net.minecraft.network.protocol.game.ClientboundInitializeBorderPacket;
import net.minecraft.network.protocol.game.ClientboundSetDefaultSpawnPositionPacket;
import net.minecraft.network.protocol.game.ClientboundSetTimePacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.Mth;
import net.minecraft.world.Difficulty;
import net.minecraft.world.clock.ClockNetworkState;
import net.minecraft.world.clock.WorldClock;
import net.minecraft.world.clock.WorldClocks;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.storage.LevelData;

import org.cloudburstmc.math.vector.Vector3i;
import org.cloudburstmc.protocol.bedrock.data.GameRuleData;
import org.cloudburstmc.protocol.bedrock.data.LevelEvent;
import org.cloudburstmc.protocol.bedrock.data.clock.InitializeRegistryData;
import org.cloudburstmc.protocol.bedrock.data.clock.SyncStateData;
import org.cloudburstmc.protocol.bedrock.data.clock.SyncWorldClockStateData;
import org.cloudburstmc.protocol.bedrock.data.clock.WorldClockData;
import org.cloudburstmc.protocol.bedrock.packet.GameRulesChangedPacket;
import org.cloudburstmc.protocol.bedrock.packet.LevelEventPacket;
import org.cloudburstmc.protocol.bedrock.packet.SetDifficultyPacket;
import org.cloudburstmc.protocol.bedrock.packet.SetSpawnPositionPacket;
import org.cloudburstmc.protocol.bedrock.packet.SetTimePacket;
import org.cloudburstmc.protocol.bedrock.packet.StartGamePacket;
import org.cloudburstmc.protocol.bedrock.packet.SyncWorldClocksPacket;

/**
 * The non-chunk half of a Bedrock world, translated.
 *
 * <p>Day time is virtual: the client is fed {@code set_time} packets computed
 * from the last known day time and the elapsed wall clock, at the 20 TPS tick rate.
 *
 * <p>Weather is eased over ticks so the rain does not pop on; difficulty is
 * tracked locally.
 */
public final class WorldEnvironment {
    /** Loaded once from {@code world/game_rules.json}: lower-case name -> parsed default. */
    private static volatile Map<String, Object> defaultRules;

    /**
     * Per-tick change in rain and thunder level. A full fade from 0 to 1 takes 100 ticks, about 5
     * seconds at 20 TPS.
     */
    private static final float WEATHER_STEP = 0.01f;

    private final Map<String, Object> gameRules = new HashMap<>();
    /**
     * Anchor for gameTime(): the start-game tick and the wall-clock instant it was received.
     */
    private long startTick;
    private long startNanos;
    /**
     * Anchor for currentDayTime(): the day time as of dayTimeAtNanos. Every re-anchor must set
     * both fields together.
     */
    private long dayTime;
    private long dayTimeAtNanos;
    /**
     * The targets come from the server. rain and thunder are the eased levels actually sent, and
     * each stays within 0..1.
     */
    private float rainTarget;
    private float thunderTarget;
    private float rain;
    private float thunder;
    private int difficulty;
    /** The Bedrock world spawn; resent to the client after a dimension change. */
    private GlobalPos worldSpawn;
    /**
     * Bumped once per applyRules call, even when the batch is empty.
     */
    private int version;

    /** Bedrock clock network id -> its registry name ("minecraft:overworld" for the sky). */
    private final Map<Long, String> clockNames = new HashMap<>();
    /** Whether the overworld clock is paused. */
    private boolean clockPaused;

    private static final String OVERWORLD_CLOCK = "minecraft:overworld";

    /* Lifecycle                                                                  */

    /** Loads the Bedrock game-rule defaults from {@code world/game_rules.json}. */
    public static synchronized void load() throws IOException {
        // This is idempotent. Being synchronized, with the field volatile, means concurrent
        // callers parse the file only once.
        if (defaultRules != null) {
            return;
        }
        Map<String, Object> rules = new HashMap<>();
        try (Reader reader = new InputStreamReader(DataLoader.resource("world/game_rules.json"), StandardCharsets.UTF_8)) {
            JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
            for (Map.Entry<String, JsonElement> entry : json.entrySet()) {
                JsonElement value = entry.getValue();
                // Booleans stay Boolean. A value whose text has a dot becomes a Float ("0.5" gives
                // 0.5f), and anything else an Integer ("3" gives 3). Non-primitive entries throw.
                Object parsed = value.getAsJsonPrimitive().isBoolean() ? value.getAsBoolean()
                        : value.getAsString().contains(".") ? (Object) value.getAsFloat() : (Object) value.getAsInt();
                // Keys are lower-cased to match gameRule()'s lookup, so names differing only in
                // case collapse to one entry.
                rules.put(entry.getKey().toLowerCase(Locale.ROOT), parsed);
            }
        }
        // Published only after a full parse. A failed load leaves the field null, and the next
        // call retries.
        defaultRules = Map.copyOf(rules);
    }

    /** Seeds defaults, then overlays the server's authoritative start-game rules. */
    void start(TalrorixSession session, StartGamePacket start) {
        // Drops any previous session's rules before reseeding.
        this.gameRules.clear();
        // Lazy fallback when the defaults were not loaded up front. start() cannot throw
        // IOException, so the exception is wrapped.
        if (defaultRules == null) {
            try {
                load();
            } catch (IOException exception) {
                throw new UncheckedIOException(exception);
            }
        }
        // Defaults go in first, so the server's rules overwrite them key by key.
        this.gameRules.putAll(defaultRules);
        applyRules(start.getGamerules());

        // A negative start tick is treated as 0.
        this.startTick = Math.max(0, start.getCurrentTick());
        this.startNanos = System.nanoTime();
        // Read after applyRules, so the start-game value of dodaylightcycle decides.
        boolean cycle = doDaylightCycle();
        // With the cycle stopped and a non-negative stop time, time freezes at that stop time.
        // Otherwise day time starts at the current tick.
        this.dayTime = !cycle && start.getDayCycleStopTime() >= 0 ? start.getDayCycleStopTime() : this.startTick;
        // Day time and game time share one anchor instant.
        this.dayTimeAtNanos = this.startNanos;

        // start-game carries the weather with no extra packets.
        this.rainTarget = this.rain = Mth.clamp(start.getRainLevel(), 0f, 1f);
        // Both targets equal their levels, so start-game weather shows at once, without easing.
        this.thunderTarget = this.thunder = Mth.clamp(start.getLightningLevel(), 0f, 1f);
        // Clamped so Difficulty.byId always gets an id in 0..3.
        this.difficulty = Mth.clamp(start.getDifficulty(), 0, 3);

        // start() sends the border and the rule snapshot but not the sky time.
        sendBorder(session);
        pushRules(session);
    }

    /* Game rules                                                                 */

    /** The value of a Bedrock game rule by (case-insensitive) name, or {@code null}. */
    public Object gameRule(String name) {
        // name must be non-null. Lookup is case-insensitive because every stored key is
        // lower-case.
        return this.gameRules.get(name.toLowerCase(Locale.ROOT));
    }

    /** A boolean game rule, or {@code fallback} when it is unknown. */
    public boolean booleanRule(String name, boolean fallback) {
        Object value = gameRule(name);
        // A rule stored as a number yields the fallback.
        return value instanceof Boolean flag ? flag : fallback;
    }

    /** An integer game rule, or {@code fallback} when it is unknown. */
    public int intRule(String name, int fallback) {
        Object value = gameRule(name);
        // Float rules truncate toward zero (2.7 gives 2), and Boolean rules yield the fallback.
        return value instanceof Number number ? number.intValue() : fallback;
    }

    /** {@code showcoordinates} — whether the client's coordinate readout is on. */
    public boolean showCoordinates() {
        return booleanRule("showcoordinates", false);
    }

    /** {@code showdaysplayed} — whether the client shows days survived. */
    public boolean showDaysPlayed() {
        return booleanRule("showdaysplayed", false);
    }

    /** {@code dodaylightcycle} — whether virtual time advances. */
    public boolean doDaylightCycle() {
        return booleanRule("dodaylightcycle", true);
    }

    /** {@code doimmediaterespawn} — death screen skipped. */
    public boolean doImmediateRespawn() {
        return booleanRule("doimmediaterespawn", false);
    }

    /** {@code keepinventory}. */
    public boolean keepInventory() {
        return booleanRule("keepinventory", false);
    }

    /** {@code dolimitedcrafting}. */
    public boolean doLimitedCrafting() {
        return booleanRule("dolimitedcrafting", false);
    }

    /** Monotonic version; bumps with every applied batch of rules. */
    public int rulesVersion() {
        return this.version;
    }

    /** An immutable snapshot of every known rule. */
    public Map<String, Object> gameRules() {
        // Returns a fresh copy per call, so later rule changes do not show in it.
        return Map.copyOf(this.gameRules);
    }

    /* Packet handlers                                                            */

    void onGameRules(TalrorixSession session, GameRulesChangedPacket packet) {
        // Captured before applyRules so each flip can be detected. before is the day time under
        // the old running state.
        boolean cycleBefore = doDaylightCycle();
        long before = currentDayTime();
        boolean respawnBefore = doImmediateRespawn();
        boolean craftingBefore = doLimitedCrafting();

        applyRules(packet.getGameRules());

        // Re-anchor virtual time if (un)freezing changed the running state.
        if (cycleBefore != doDaylightCycle()) {
            // Re-anchors at the moment of the switch. If time ran from 1000 for 200 ticks and the
            // cycle stops, it freezes at 1200 rather than snapping back to 1000. On restart it
            // counts on from the frozen value instead of adding the frozen span.
            this.dayTime = before;
            this.dayTimeAtNanos = System.nanoTime();
            sendTime(session);
        }
        // Game events go out only on an actual flip: 1 means on, 0 means off.
        if (respawnBefore != doImmediateRespawn()) {
            session.sendJava(new ClientboundGameEventPacket(
                    ClientboundGameEventPacket.IMMEDIATE_RESPAWN, doImmediateRespawn() ? 1f : 0f));
        }
        if (craftingBefore != doLimitedCrafting()) {
            session.sendJava(new ClientboundGameEventPacket(
                    ClientboundGameEventPacket.LIMITED_CRAFTING, doLimitedCrafting() ? 1f : 0f));
        }
        // The snapshot is pushed for every batch, changed or not.
        pushRules(session);
    }

    /** Overlays a batch of server-sent rules onto the current set (keys lower-cased). */
    private void applyRules(Iterable<GameRuleData<?>> rules) {
        for (GameRuleData<?> rule : rules) {
            // Skipping null names and values keeps null out of the map, so Map.copyOf in pushRules
            // never throws.
            if (rule.getName() != null && rule.getValue() != null) {
                this.gameRules.put(rule.getName().toLowerCase(Locale.ROOT), rule.getValue());
            }
        }
        // Counts batches, not changes. It is bumped even when every entry was skipped.
        this.version++;
        DebugStats.inc("world.gameRuleUpdates");
    }

    /** Sends the full current rule set to the client mod in one payload. */
    private void pushRules(TalrorixSession session) {
        // Copied so later rule changes cannot alter a payload that is already queued.
        session.sendJava(new ClientboundCustomPayloadPacket(
                new WorldInfoPayload(Map.copyOf(this.gameRules))));
    }

    void onSetTime(TalrorixSession session, SetTimePacket packet) {
        int time = packet.getTime();
        // Non-negative times pass through unwrapped. Negative ones wrap into 0..23999, e.g. -1000
        // becomes 23000.
        this.dayTime = time >= 0 ? time : Math.floorMod(time, 24000);
        // The new time becomes the anchor, so time runs on from it while time runs.
        this.dayTimeAtNanos = System.nanoTime();
        sendTime(session);
    }

    /**
     * Handles Bedrock "world clocks": an initialize registry of {id, name, time,
     * paused} plus incremental state syncs. We track the overworld clock and
     * drive the Java clock from it.
     */
    void onSyncWorldClocks(TalrorixSession session, SyncWorldClocksPacket packet) {
        switch (packet.getData()) {
            case InitializeRegistryData registry -> {
                if (registry.getClockData() != null) {
                    for (WorldClockData clock : registry.getClockData()) {
                        // Names are recorded for every clock, because later state syncs carry only
                        // ids.
                        this.clockNames.put(clock.getId(), clock.getName());
                        if (OVERWORLD_CLOCK.equals(clock.getName())) {
                            applyClock(session, clock.getTime(), clock.isPaused());
                        }
                    }
                }
            }
            case SyncStateData state -> {
                if (state.getClockData() != null) {
                    for (SyncWorldClockStateData clock : state.getClockData()) {
                        // A sync for an id that no initialize registry named is ignored.
                        if (OVERWORLD_CLOCK.equals(this.clockNames.get(clock.getClockId()))) {
                            applyClock(session, clock.getTime(), clock.isPaused());
                        }
                    }
                }
            }
            // Null must be listed, because a pattern switch on null would otherwise throw
            // NullPointerException.
            case null, default -> {}
        }
        // Counted for every packet, including ones whose data was ignored.
        DebugStats.inc("world.clockSyncs");
    }

    /** Re-anchors virtual time to a world-clock time, wrapping negative times into 0..23999. */
    private void applyClock(TalrorixSession session, long time, boolean paused) {
        // Set before sendTime so the rate sent reflects the pause. For example, floorMod(-1,
        // 24000) gives 23999.
        this.clockPaused = paused;
        this.dayTime = time >= 0 ? time : Math.floorMod(time, 24000L);
        this.dayTimeAtNanos = System.nanoTime();
        sendTime(session);
    }

    /** Time advances only when {@code dodaylightcycle} is on and the overworld clock is not paused. */
    private boolean timeRuns() {
        return doDaylightCycle() && !this.clockPaused;
    }

    /* Virtual time                                                               */

    /** The world day time at this instant; frozen while time does not run. */
    public long currentDayTime() {
        if (!timeRuns()) {
            // Frozen time stays at the anchor value.
            return dayTime;
        }
        // 50,000,000 ns is one tick at 20 TPS. Three seconds since the anchor adds 60 ticks, and
        // partial ticks are dropped.
        return this.dayTime + (System.nanoTime() - this.dayTimeAtNanos) / 50_000_000L;
    }

    /** The world tick count at this instant. */
    public long gameTime() {
        // Keeps counting even while day time is frozen or paused.
        return this.startTick + (System.nanoTime() - this.startNanos) / 50_000_000L;
    }

    void sendTime(TalrorixSession session) {
        // Throws if the session registry has no overworld clock.
        Holder<WorldClock> overworld = session.registryAccess()
                .lookupOrThrow(Registries.WORLD_CLOCK).getOrThrow(WorldClocks.OVERWORLD);
        // Rate 1 advances locally when running; rate 0 pins it when time is stopped.
        ClockNetworkState clock =
                new ClockNetworkState(currentDayTime(), 0.0f, timeRuns() ? 1.0f : 0.0f);
        session.sendJava(new ClientboundSetTimePacket(gameTime(), Map.of(overworld, clock)));
        DebugStats.inc("world.timeUpdates");
    }

    /* Weather                                                                    */

    void onLevelEvent(TalrorixSession session, LevelEventPacket packet) {
        LevelEvent type = packet.getType();
        if (type == LevelEvent.START_RAINING) {
            this.rainTarget = intensity(packet.getData());
            // START_RAINING goes out only while no rain is showing. The level then eases up in
            // tickWeather.
            if (this.rain <= 0f) {
                session.sendJava(new ClientboundGameEventPacket(ClientboundGameEventPacket.START_RAINING, 0f));
            }
        } else if (type == LevelEvent.STOP_RAINING) {
            this.rainTarget = 0f;
        } else if (type == LevelEvent.START_THUNDERSTORM) {
            this.thunderTarget = intensity(packet.getData());
        } else if (type == LevelEvent.STOP_THUNDERSTORM) {
            this.thunderTarget = 0f;
        } else {
            // Other level events are not counted.
            return;
        }
        DebugStats.inc("world.weatherEvents");
    }

    private static float intensity(int data) {
        // Zero or negative data means full intensity. Otherwise it is a share of 65535: 32767
        // gives about 0.5, and larger values cap at 1.
        return data <= 0 ? 1f : Mth.clamp(data / 65535f, 0f, 1f);
    }

    /** Eases the weather intensities one step toward their targets (per client tick). */
    void tickWeather(TalrorixSession session) {
        // Exact float comparison works because min and max land exactly on the target. Packets go
        // out only while a level is still moving.
        if (this.rain != this.rainTarget) {
            this.rain = this.rain < this.rainTarget
                    ? Math.min(this.rainTarget, this.rain + WEATHER_STEP)
                    : Math.max(this.rainTarget, this.rain - WEATHER_STEP);
            session.sendJava(new ClientboundGameEventPacket(ClientboundGameEventPacket.RAIN_LEVEL_CHANGE, this.rain));
        }
        if (this.thunder != this.thunderTarget) {
            this.thunder = this.thunder < this.thunderTarget
                    ? Math.min(this.thunderTarget, this.thunder + WEATHER_STEP)
                    : Math.max(this.thunderTarget, this.thunder - WEATHER_STEP);
            session.sendJava(new ClientboundGameEventPacket(ClientboundGameEventPacket.THUNDER_LEVEL_CHANGE, this.thunder));
        }
    }

    /** Whether the world is (or is heading to) raining. */
    public boolean isRaining() {
        // Judged on the target, so this is true as soon as rain is ordered, before the level eases
        // up.
        return this.rainTarget > 0.2f;
    }

    /** Whether the world is (or is heading to) thundering. */
    public boolean isThundering() {
        return this.thunderTarget > 0.9f;
    }

    /* Difficulty                                                                 */

    void onDifficulty(TalrorixSession session, SetDifficultyPacket packet) {
        // Clamped so Difficulty.byId gets 0..3.
        this.difficulty = Mth.clamp(packet.getDifficulty(), 0, 3);
        session.sendJava(new ClientboundChangeDifficultyPacket(Difficulty.byId(this.difficulty), false));
    }

    /** The current Bedrock difficulty (0 peaceful … 3 hard). */
    public int difficulty() {
        return this.difficulty;
    }

    /* World spawn                                                                */

    void onSpawnPosition(TalrorixSession session, SetSpawnPositionPacket packet) {
        // Only world spawns that carry a position are tracked.
        if (packet.getSpawnType() != SetSpawnPositionPacket.Type.WORLD_SPAWN
                || packet.getBlockPosition() == null) {
            return;
        }
        // Map the raw dimension: 0 overworld, 1 nether, 2 end.
        ResourceKey<Level> level = switch (packet.getDimensionId()) {
            case 1 -> Level.NETHER;
            case 2 -> Level.END;
            // Any other dimension id falls back to the overworld.
            default -> Level.OVERWORLD;
        };
        Vector3i position = packet.getBlockPosition();
        this.worldSpawn = GlobalPos.of(level, new BlockPos(position.getX(), position.getY(), position.getZ()));
        // Sent with zero yaw and pitch.
        session.sendJava(new ClientboundSetDefaultSpawnPositionPacket(
                new LevelData.RespawnData(this.worldSpawn, 0f, 0f)));
    }

    /* Resend                                                                     */

    void sendBorder(TalrorixSession session) {
        // A default-constructed border every time; no Bedrock border values are carried.
        session.sendJava(new ClientboundInitializeBorderPacket(new WorldBorder()));
    }

    /**
     * Resends the non-chunk state: a fresh world border, the sky, difficulty,
     * the world spawn and weather.
     */
    void resend(TalrorixSession session) {
        sendBorder(session);
        sendTime(session);
        session.sendJava(new ClientboundChangeDifficultyPacket(Difficulty.byId(this.difficulty), false));
        if (this.worldSpawn != null) {
            session.sendJava(new ClientboundSetDefaultSpawnPositionPacket(
                    new LevelData.RespawnData(this.worldSpawn, 0f, 0f)));
        }
        // START_RAINING goes first, then the current eased level.
        if (this.rain > 0f) {
            session.sendJava(new ClientboundGameEventPacket(ClientboundGameEventPacket.START_RAINING, 0f));
            session.sendJava(new ClientboundGameEventPacket(ClientboundGameEventPacket.RAIN_LEVEL_CHANGE, this.rain));
        }
        // Thunder needs only its level.
        if (this.thunder > 0f) {
            session.sendJava(new ClientboundGameEventPacket(ClientboundGameEventPacket.THUNDER_LEVEL_CHANGE, this.thunder));
        }
    }

}
