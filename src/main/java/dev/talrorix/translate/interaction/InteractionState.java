/*
 * Holds the interaction state. That state is the helper objects for acknowledgements, predictions,
 * breaking, cracks, item use, entity actions and editors, plus the pending contexts, the last
 * snapshot, game types and permission flags. gameType() resolves DEFAULT first to the level's type
 * and then to survival, and canMine and canBuild combine a permission flag, immutableWorld and a
 * spectator check on that result. Lookups that take a snapshot fall back to lastSnapshot or
 * selectedSlot when given null, so they reflect whatever remember last stored.
 */
package dev.talrorix.translate.interaction;

import dev.talrorix.Talrorix;
import dev.talrorix.session.TalrorixSession;
import dev.talrorix.translate.item.ItemTranslator;

import java.util.HashSet;
import java.util.Set;

import org.cloudburstmc.math.vector.Vector3f;
import org.cloudburstmc.protocol.bedrock.data.GameType;
import org.cloudburstmc.protocol.bedrock.data.inventory.ItemData;

/**
 * Shared interaction state.
 */
public final class InteractionState {

    /**
     * The helpers are final and created with this object, so each lives exactly as long as it
     * does.
     */
    public final PredictionAcks acks = new PredictionAcks();
    public final LocalPredictions predictions = new LocalPredictions();
    public final BlockBreaking breaking = new BlockBreaking();
    public final CrackOverlays cracks = new CrackOverlays();
    public final ItemUse use = new ItemUse();
    public final EntityActions entities = new EntityActions();
    public final BlockEditors editors = new BlockEditors();

    /** Tick counter. */
    public long tick;
    /**
     * The pending contexts are public, mutable and null until something assigns them.
     */
    public InteractionPayloads.BreakContext pendingBreak;
    public InteractionPayloads.UseContext pendingUse;
    public InteractionPayloads.EntityContext pendingEntity;
    public InteractionPayloads.ReleaseContext pendingRelease;
    /** Last snapshot seen, used when no snapshot is given. */
    public InteractionPayloads.PlayerSnapshot lastSnapshot;
    /** Selected hotbar slot, used when no snapshot is given. */
    public int selectedSlot;

    /**
     * playerGameType starts at DEFAULT, so gameType() reports the level's SURVIVAL until a player
     * type is set.
     */
    GameType playerGameType = GameType.DEFAULT;
    GameType levelGameType = GameType.SURVIVAL;
    boolean serverAuthBreaking = true;
    boolean mayMine = true;
    boolean mayBuild = true;
    boolean immutableWorld;
    /**
     * These start true, matching the initial mayMine and mayBuild values.
     */
    boolean lastSentMine = true;
    boolean lastSentBuild = true;
    /** Observed Bedrock local-player blocking state. */
    boolean localBlocking;

    public GameType gameType() {
        // Worked cases: player DEFAULT with level CREATIVE gives CREATIVE, and player DEFAULT with
        // level DEFAULT gives SURVIVAL.
        GameType game = playerGameType;
        // DEFAULT falls back to the level game type, then to survival.
        if (game == null || game == GameType.DEFAULT) {
            game = levelGameType;
        }
        if (game == null || game == GameType.DEFAULT) {
            game = GameType.SURVIVAL;
        }
        return game;
    }

    public boolean creative() {
        return gameType() == GameType.CREATIVE;
    }

    public boolean spectator() {
        return gameType() == GameType.SPECTATOR;
    }

    public boolean canMine() {
        // immutableWorld overrides mayMine, and spectator is the only game type refused here.
        return mayMine && !immutableWorld && gameType() != GameType.SPECTATOR;
    }

    public boolean canBuild() {
        return mayBuild && !immutableWorld && gameType() != GameType.SPECTATOR;
    }

    public long localRuntimeId(TalrorixSession session) {
        // Returns 0 until the session has a start-game packet to read the runtime id from.
        return session.startGame() == null ? 0 : session.startGame().getRuntimeEntityId();
    }

    /** The snapshot's slot, or the selected slot when there is no snapshot. */
    public int slot(InteractionPayloads.PlayerSnapshot player) {
        return player != null ? player.slot() : selectedSlot;
    }

    /** Bedrock eye position of the given or last snapshot. */
    public Vector3f position(InteractionPayloads.PlayerSnapshot player) {
        InteractionPayloads.PlayerSnapshot source = player != null ? player : lastSnapshot;
        return source == null ? Vector3f.ZERO : source.bedrockPosition();
    }

    public ItemData held(TalrorixSession session, InteractionPayloads.PlayerSnapshot player) {
        int slot = slot(player);
        // Prefer the mirrored held item; fall back to the snapshot's stack.
        ItemData mirrored = ItemTranslator.heldItem(session, slot);
        // A null from heldItem means nothing is mirrored for that slot, so the snapshot is tried
        // next.
        if (mirrored != null) {
            return mirrored;
        }
        // A null or empty snapshot stack is not translated; AIR is returned instead.
        if (player != null && player.held() != null && !player.held().isEmpty()) {
            return ItemTranslator.toBedrock(session, player.held());
        }
        return ItemData.AIR;
    }

    /**
     * Static, so every instance shares the same set, which is why access to it is synchronized.
     */
    private static final Set<String> LOGGED = new HashSet<>();

    static void logOnce(String key, String message) {
        synchronized (LOGGED) {
            // The set stops growing at 2048 keys, after which no new key logs, and a repeated key
            // fails add and is skipped. The debug call sits outside the lock.
            if (LOGGED.size() >= 2048 || !LOGGED.add(key)) {
                return;
            }
        }
        Talrorix.LOG.debug("Interaction: {}", message);
    }

    void remember(InteractionPayloads.PlayerSnapshot player) {
        // A null snapshot is ignored, so the last non-null one stays as the fallback.
        if (player != null) {
            lastSnapshot = player;
        }
    }
}
