/*
 * Translates the local player's death, health and respawn between the Bedrock server and the Java
 * client, keeping its progress in the session's LocalPlayerState. onLocalDeath marks the player
 * dead and first forces health to zero; the Java death screen follows on a later death call, on a
 * DeathInfo carrying the cause, or on a SERVER_SEARCHING respawn. The Java client's respawn
 * command sends a Bedrock CLIENT_READY respawn and sets awaitingRespawn. A SERVER_READY respawn
 * then rebuilds the Java world through respawnJava and answers Bedrock with a RESPAWN player
 * action.
 */
package dev.talrorix.translate.player;

import dev.talrorix.debug.DebugStats;
import dev.talrorix.session.TalrorixSession;
import dev.talrorix.translate.chat.BedrockText;
import dev.talrorix.translate.entity.EntityAttributes;
import dev.talrorix.translate.entity.EntityEffects;
import dev.talrorix.translate.entity.EntityTracker;
import dev.talrorix.translate.entity.EntityUpdater;
import dev.talrorix.translate.entity.TrackedEntity;
import dev.talrorix.translate.hud.Credits;
import dev.talrorix.translate.join.Dimensions;
import dev.talrorix.translate.join.JoinState;

import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundGameEventPacket;
import net.minecraft.network.protocol.game.ClientboundPlayerCombatKillPacket;
import net.minecraft.network.protocol.game.ClientboundRespawnPacket;
import net.minecraft.network.protocol.game.CommonPlayerSpawnInfo;
import net.minecraft.network.protocol.game.ServerboundClientCommandPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

import org.cloudburstmc.math.vector.Vector3f;
import org.cloudburstmc.math.vector.Vector3i;
import org.cloudburstmc.protocol.bedrock.data.PlayerActionType;
import org.cloudburstmc.protocol.bedrock.data.entity.EntityDataTypes;
import org.cloudburstmc.protocol.bedrock.packet.DeathInfoPacket;
import org.cloudburstmc.protocol.bedrock.packet.PlayerActionPacket;
import org.cloudburstmc.protocol.bedrock.packet.RespawnPacket;
import org.cloudburstmc.protocol.bedrock.packet.SetHealthPacket;

public final class DeathAndRespawn {

    private DeathAndRespawn() {
    }

    /**
     * Takes two calls to open the death screen: with health 6 the first call sets dead, zeroes
     * health, sends it and returns; the next call sees health 0 and shows the screen unless it was
     * already sent.
     */
    public static void onLocalDeath(TalrorixSession session) {
        LocalPlayerState s = session.state(LocalPlayerState.class);
        // Flags and the counter reset only on the change into dead, so repeated death calls do not
        // re-open a screen already shown.
        if (!s.dead) {
            s.dead = true;
            s.deathScreenSent = false;
            DebugStats.inc("player.death");
        }
        if (s.health > 0f) {
            // Sync zero health first; the death screen is shown on a later call.
            s.health = 0f;
            EntityAttributes.sendHealth(session, s);
            return;
        }
        if (!s.deathScreenSent) {
            showDeathScreen(session, s);
        }
    }

    private static void showDeathScreen(TalrorixSession session, LocalPlayerState s) {
        s.deathScreenSent = true;
        // Remembers whether the screen carried text, so onDeathInfo can show it again once a
        // message arrives; without one an empty component is sent.
        s.deathScreenHadMessage = s.deathMessage != null;
        Component message = s.deathMessage != null ? s.deathMessage : Component.empty();
        session.sendJava(new ClientboundPlayerCombatKillPacket(EntityTracker.LOCAL_PLAYER_JAVA_ID, message));
    }

    /**
     * Calls with an empty or null cause are ignored. The message is stored even while alive, for a
     * later screen. While dead, the screen is shown if it was never sent or was sent without text;
     * once shown with text, later calls only replace deathMessage.
     */
    public static void onDeathInfo(TalrorixSession session, DeathInfoPacket packet) {
        LocalPlayerState s = session.state(LocalPlayerState.class);
        String cause = packet.getCauseAttackName();
        if (cause == null || cause.isEmpty()) {
            return;
        }
        List<String> params = List.copyOf(packet.getMessageList());
        s.deathMessage = BedrockText.translate(session, cause, params);
        if (s.dead && (!s.deathScreenSent || !s.deathScreenHadMessage)) {
            showDeathScreen(session, s);
        }
    }

    public static void onSetHealth(TalrorixSession session, SetHealthPacket packet) {
        LocalPlayerState s = session.state(LocalPlayerState.class);
        // Health stored here is what onLocalDeath, respawnJava and resendLocalState test against
        // zero.
        s.health = packet.getHealth();
        EntityAttributes.sendHealth(session, s);
    }

    public static void onRespawn(TalrorixSession session, RespawnPacket packet) {
        LocalPlayerState s = session.state(LocalPlayerState.class);
        // SERVER_SEARCHING only opens a death screen still pending, for example when onLocalDeath
        // has so far only zeroed health.
        if (packet.getState() == RespawnPacket.State.SERVER_SEARCHING) {
            if (s.dead && !s.deathScreenSent) {
                showDeathScreen(session, s);
            }
            return;
        }
        if (packet.getState() != RespawnPacket.State.SERVER_READY) {
            return;
        }
        // A SERVER_READY arriving while neither dead nor awaiting a requested respawn is dropped,
        // so the Java client is not respawned twice.
        if (!s.dead && !s.awaitingRespawn) {
            return;
        }
        // The Java world is reset before Bedrock is told the player respawned.
        respawnJava(session, s);
        TrackedEntity local = session.state(EntityTracker.class).localPlayer();
        PlayerActionPacket action = new PlayerActionPacket();
        // Runtime id 0 is sent when no local entity is tracked.
        action.setRuntimeEntityId(local == null ? 0L : local.runtimeId);
        action.setAction(PlayerActionType.RESPAWN);
        action.setBlockPosition(Vector3i.ZERO);
        action.setResultPosition(Vector3i.ZERO);
        action.setFace(-1);
        session.sendBedrock(action);
        DebugStats.inc("player.respawn");
    }

    /**
     * Clears all death flags and the stored message, then builds spawn info from the join-time
     * info, replacing the game type with the current javaGameType, leaving the previous game type
     * empty and adding the last death position.
     */
    private static void respawnJava(TalrorixSession session, LocalPlayerState s) {
        s.dead = false;
        s.awaitingRespawn = false;
        s.deathScreenSent = false;
        s.deathMessage = null;
        TrackedEntity local = session.state(EntityTracker.class).localPlayer();
        CommonPlayerSpawnInfo level = session.state(JoinState.class).spawnInfo(session.registryAccess(), session.startGame());
        CommonPlayerSpawnInfo info = new CommonPlayerSpawnInfo(
                level.dimensionType(),
                level.dimension(),
                level.seed(),
                s.javaGameType,
                java.util.Optional.empty(),
                level.isDebug(),
                level.isFlat(),
                lastDeath(local),
                level.portalCooldown(),
                level.seaLevel()
        );
        session.sendJava(new ClientboundRespawnPacket(info, (byte) 0));
        session.sendJava(new ClientboundGameEventPacket(ClientboundGameEventPacket.LEVEL_CHUNKS_LOAD_START, 0f));
        // Health at or below zero is restored to maxHealth before resendLocalState; with dead
        // already false, that method sends health either way.
        if (s.health <= 0f) {
            s.health = s.maxHealth;
        }
        if (local != null) {
            // Effects are cleared before resendLocalState passes this entity to
            // EntityEffects.resend.
            local.effects.clear();
        }
        resendLocalState(session);
    }

    /**
     * Resets the last-sent markers for health, food, level and permission event to NaN or -1, then
     * sends health, experience, abilities, permission level and, for a tracked local entity, its
     * data and effects.
     */
    public static void resendLocalState(TalrorixSession session) {
        LocalPlayerState s = session.state(LocalPlayerState.class);
        s.sentHealth = Float.NaN;
        s.sentFood = -1;
        s.sentLevel = -1;
        s.sentPermissionEvent = -1;
        // Skip the health sync while still dead at zero health.
        if (s.health > 0f || !s.dead) {
            EntityAttributes.sendHealth(session, s);
        }
        EntityAttributes.sendExperience(session, s);
        PlayerAbilities.sendAbilities(session);
        PlayerAbilities.sendPermissionLevel(session);
        TrackedEntity local = session.state(EntityTracker.class).localPlayer();
        if (local != null) {
            // sentData is emptied before EntityUpdater.sync runs on the same entity.
            local.sentData.clear();
            EntityUpdater.sync(session, local);
            EntityEffects.resend(session, local);
        }
    }

    /**
     * Empty when there is no local entity, no last death position, or PLAYER_HAS_DIED is false.
     */
    private static Optional<GlobalPos> lastDeath(TrackedEntity local) {
        if (local == null) {
            return Optional.empty();
        }
        Vector3i pos = local.get(EntityDataTypes.PLAYER_LAST_DEATH_POS);
        if (pos == null || !local.getBool(EntityDataTypes.PLAYER_HAS_DIED)) {
            return Optional.empty();
        }
        // A missing dimension value reads as 0; only the NETHER and END constants pick those
        // levels, anything else is the overworld.
        ResourceKey<Level> dimension = switch (local.getInt(EntityDataTypes.PLAYER_LAST_DEATH_DIMENSION, 0)) {
            case Dimensions.NETHER -> Level.NETHER;
            case Dimensions.END -> Level.END;
            default -> Level.OVERWORLD;
        };
        return Optional.of(GlobalPos.of(dimension, new BlockPos(pos.getX(), pos.getY(), pos.getZ())));
    }

    /**
     * Returns true when the command is handled here and false to leave it to other handlers;
     * actions other than PERFORM_RESPAWN are always left.
     */
    public static boolean onClientCommand(TalrorixSession session, ServerboundClientCommandPacket packet) {
        if (packet.getAction() != ServerboundClientCommandPacket.Action.PERFORM_RESPAWN) {
            return false;
        }
        LocalPlayerState s = session.state(LocalPlayerState.class);
        if (!s.dead) {
            // While the credits screen is showing, the respawn command is left unhandled here.
            if (session.state(Credits.State.class).showing()) {
                return false;
            }
            DebugStats.inc("player.respawn.ignored");
            // A respawn request while alive and without credits showing is swallowed and only
            // counted.
            return true;
        }
        TrackedEntity local = session.state(EntityTracker.class).localPlayer();
        RespawnPacket respawn = new RespawnPacket();
        respawn.setPosition(Vector3f.ZERO);
        respawn.setState(RespawnPacket.State.CLIENT_READY);
        respawn.setRuntimeEntityId(local == null ? 0L : local.runtimeId);
        session.sendBedrock(respawn);
        // respawnJava clears this flag; it is one of the two states that let onRespawn act on
        // SERVER_READY.
        s.awaitingRespawn = true;
        DebugStats.inc("player.respawn.request");
        return true;
    }
}
