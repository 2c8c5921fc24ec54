package dev.talrorix.translate.player;

import dev.talrorix.debug.DebugStats;
import dev.talrorix.session.TalrorixSession;
import dev.talrorix.translate.entity.EntityTracker;
import dev.talrorix.translate.entity.JavaPackets;
import dev.talrorix.translate.entity.TrackedEntity;
import dev.talrorix.translate.entity.client.EntityVisualResetPayload;

import java.util.List;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.game.ClientboundGameEventPacket;
import net.minecraft.network.protocol.game.ClientboundPlayerAbilitiesPacket;
import net.minecraft.world.entity.player.Abilities;
import net.minecraft.world.level.GameType;

import org.cloudburstmc.protocol.bedrock.data.Ability;
import org.cloudburstmc.protocol.bedrock.data.AbilityLayer;
import org.cloudburstmc.protocol.bedrock.data.PlayerPermission;
import org.cloudburstmc.protocol.bedrock.packet.SetDefaultGameTypePacket;
import org.cloudburstmc.protocol.bedrock.packet.SetPlayerGameTypePacket;
import org.cloudburstmc.protocol.bedrock.packet.StartGamePacket;
import org.cloudburstmc.protocol.bedrock.packet.UpdateAbilitiesPacket;
import org.cloudburstmc.protocol.bedrock.packet.UpdateAdventureSettingsPacket;
import org.cloudburstmc.protocol.bedrock.packet.UpdatePlayerGameTypePacket;

/**
 * Derives the local Java player's movement and permission state from Bedrock's ability system, and
 * owns the Bedrock gamemode to Java translations for local and remote players.
 */
public final class PlayerAbilities {

    /**
     * Entity event id for permission level 0; levels 0..4 are sent as events 24..28.
     */
    private static final byte PERMISSION_LEVEL_ALL = 24;

    private PlayerAbilities() {
    }

    /**
     * Resolves one ability from the server's layered packet: the value comes from the
     * highest-ordinal layer that actually configures it.
     *
     * @param layers   the ability layers carried by {@code UpdateAbilitiesPacket}
     * @param ability  the ability to resolve
     * @param fallback the value to keep when no layer configures the ability
     * @return the effective value
     */
    public static boolean resolve(List<AbilityLayer> layers, Ability ability, boolean fallback) {
        AbilityLayer winner = null;
        for (AbilityLayer layer : layers) {
            if (!layer.getAbilitiesSet().contains(ability)) {
                continue;
            }
            // The comparison is strictly greater, so when several layers share a type and all set
            // the ability, the first one in the list wins. An empty list, or no layer setting it,
            // returns the fallback.
            if (winner == null || layer.getLayerType().ordinal() > winner.getLayerType().ordinal()) {
                winner = layer;
            }
        }
        // If the winning layer lists the ability as set but leaves it out of its values, the
        // result is false.
        return winner == null ? fallback : winner.getAbilityValues().contains(ability);
    }

    /**
     * Like {@link #resolve} but for the float-valued speed abilities.
     */
    private static float resolveFloat(List<AbilityLayer> layers, Ability ability, float fallback) {
        AbilityLayer winner = null;
        for (AbilityLayer layer : layers) {
            if (!layer.getAbilitiesSet().contains(ability)) {
                continue;
            }
            if (winner == null || layer.getLayerType().ordinal() > winner.getLayerType().ordinal()) {
                winner = layer;
            }
        }
        if (winner == null) {
            return fallback;
        }
        // Speed values are read only for the three speed abilities; any other ability returns the
        // fallback even when a layer configures it.
        return switch (ability) {
            case FLY_SPEED -> winner.getFlySpeed();
            case WALK_SPEED -> winner.getWalkSpeed();
            case VERTICAL_FLY_SPEED -> winner.getVerticalFlySpeed();
            default -> fallback;
        };
    }

    /**
     * Applies the server's layered ability state to the local player's flight, invulnerability, and
     * permission flags, then pushes the resolved {@code ClientboundPlayerAbilitiesPacket} and the
     * permission entity event. For other players only invulnerability is tracked.
     */
    public static void onUpdateAbilities(TalrorixSession session, UpdateAbilitiesPacket packet) {
        // Only the local player's packet updates LocalPlayerState; a packet for any other id, or
        // any packet while no local player is tracked, touches at most that entity's invulnerable
        // flag.
        EntityTracker tracker = session.state(EntityTracker.class);
        TrackedEntity local = tracker.localPlayer();
        List<AbilityLayer> layers = packet.getAbilityLayers();

        if (local == null || packet.getUniqueEntityId() != local.uniqueId) {
            TrackedEntity other = tracker.byUniqueId(packet.getUniqueEntityId());
            if (other != null) {
                other.invulnerable = resolve(layers, Ability.INVULNERABLE, other.invulnerable);
            }
            return;
        }
        LocalPlayerState s = session.state(LocalPlayerState.class);
        s.invulnerable = resolve(layers, Ability.INVULNERABLE, s.invulnerable);
        s.flying = resolve(layers, Ability.FLYING, s.flying);
        s.mayFly = resolve(layers, Ability.MAY_FLY, s.mayFly);
        s.instabuild = resolve(layers, Ability.INSTABUILD, s.instabuild);
        s.noClip = resolve(layers, Ability.NO_CLIP, s.noClip);
        s.mayBuild = resolve(layers, Ability.BUILD, s.mayBuild);
        s.mayMine = resolve(layers, Ability.MINE, s.mayMine);
        s.doorsAndSwitches = resolve(layers, Ability.DOORS_AND_SWITCHES, s.doorsAndSwitches);
        s.openContainers = resolve(layers, Ability.OPEN_CONTAINERS, s.openContainers);
        s.attackPlayers = resolve(layers, Ability.ATTACK_PLAYERS, s.attackPlayers);
        s.attackMobs = resolve(layers, Ability.ATTACK_MOBS, s.attackMobs);
        s.operatorCommands = resolve(layers, Ability.OPERATOR_COMMANDS, s.operatorCommands);
        s.muted = resolve(layers, Ability.MUTED, s.muted);
        s.flySpeed = resolveFloat(layers, Ability.FLY_SPEED, s.flySpeed);
        s.walkSpeed = resolveFloat(layers, Ability.WALK_SPEED, s.walkSpeed);
        s.verticalFlySpeed = resolveFloat(layers, Ability.VERTICAL_FLY_SPEED, s.verticalFlySpeed);

        // A null permission leaves the stored ordinal unchanged instead of resetting it.
        if (packet.getPlayerPermission() != null) {
            s.playerPermission = packet.getPlayerPermission().ordinal();
        }
        if (packet.getCommandPermission() != null) {
            s.commandPermission = packet.getCommandPermission().ordinal();
        }

        sendAbilities(session);
        // Both sends read LocalPlayerState, so every field above has to be resolved before these
        // calls.
        sendPermissionLevel(session);
        DebugStats.inc("player.abilities");
    }

    /**
     * Pushes the combined {@link LocalPlayerState} flag set as a {@code Abilities} packet. Spectator
     * mode forces fly state.
     */
    public static void sendAbilities(TalrorixSession session) {
        LocalPlayerState s = session.state(LocalPlayerState.class);
        Abilities abilities = new Abilities();
        abilities.invulnerable = s.invulnerable;
        // Spectator forces both flags on, whatever the Bedrock layers say. This reads
        // javaGameType, so the game type has to be stored before this method is called.
        abilities.mayfly = s.mayFly || s.javaGameType == GameType.SPECTATOR;
        abilities.flying = s.flying || s.javaGameType == GameType.SPECTATOR;
        abilities.instabuild = s.instabuild;
        abilities.setFlyingSpeed(s.flySpeed);
        abilities.setWalkingSpeed(s.walkSpeed);
        session.sendJava(new ClientboundPlayerAbilitiesPacket(abilities));
    }

    /**
     * Maps the Bedrock command and player permissions to a Java permission level and sends it to the
     * local client as {@code EntityEvent 24..28}, only when it changed. Operators always get at
     * least level 2.
     */
    static void sendPermissionLevel(TalrorixSession session) {
        LocalPlayerState s = session.state(LocalPlayerState.class);
        // Command permission ordinals map 0→0, 1→2, 2→3; any other value, including negatives,
        // gives 4.
        int level = switch (s.commandPermission) {
            case 0 -> 0;
            case 1 -> 2;
            case 2 -> 3;
            default -> 4;
        };
        // Only OPERATOR, or CUSTOM with the operator-commands ability, is raised to at least level
        // 2. For example, command permission 0 with OPERATOR gives level 2, so event 26 is sent.
        if (s.playerPermission == PlayerPermission.OPERATOR.ordinal()
                || (s.playerPermission == PlayerPermission.CUSTOM.ordinal() && s.operatorCommands)) {
            level = Math.max(level, 2);
        }
        int event = PERMISSION_LEVEL_ALL + level; // 24..28
        // Repeats of the last sent event are dropped, so unrelated ability updates cause no extra
        // entity event.
        if (event == s.sentPermissionEvent) {
            return;
        }
        s.sentPermissionEvent = event;
        session.sendJava(JavaPackets.entityEvent(EntityTracker.LOCAL_PLAYER_JAVA_ID, (byte) event));
    }

    /**
     * Mirrors Bedrock's adventure settings toggles. A name-tag visibility change resets every
     * entity's visuals (via {@link EntityVisualResetPayload}); an immutable-world toggle re-sends
     * the abilities.
     */
    public static void onAdventureSettings(TalrorixSession session, UpdateAdventureSettingsPacket packet) {
        LocalPlayerState s = session.state(LocalPlayerState.class);
        // Both change flags must be taken before the fields below are overwritten, or they would
        // always be false.
        boolean namesChanged = s.showNameTags != packet.isShowNameTags();
        boolean worldChanged = s.immutableWorld != packet.isImmutableWorld();

        s.noPvM = packet.isNoPvM();
        s.noMvP = packet.isNoMvP();
        s.immutableWorld = packet.isImmutableWorld();
        s.showNameTags = packet.isShowNameTags();
        s.autoJump = packet.isAutoJump();

        if (namesChanged) {
            session.sendJava(new ClientboundCustomPayloadPacket(
                    new EntityVisualResetPayload(false, s.showNameTags)));
        }
        if (worldChanged) {
            sendAbilities(session);
        }
    }

    /**
     * Updates the Bedrock-side explicit gamemode of the local player, then re-resolves the
     * effective mode.
     */
    public static void onSetPlayerGameType(TalrorixSession session, SetPlayerGameTypePacket packet) {
        LocalPlayerState s = session.state(LocalPlayerState.class);
        s.bedrockGameType = packet.getGamemode();
        applyLocalGameMode(session);
    }

    /**
     * Updates the world-default gamemode and re-resolves the local effective mode, and pushes the new
     * default to every remote player that follows the world default.
     */
    public static void onSetDefaultGameType(TalrorixSession session, SetDefaultGameTypePacket packet) {
        LocalPlayerState s = session.state(LocalPlayerState.class);
        s.worldDefaultGameType = packet.getGamemode();
        applyLocalGameMode(session);

        // Remote players following the world default take the resolved mode whenever it changed.
        for (PlayerRegistry.Entry player : session.state(PlayerRegistry.class).all()) {
            // The local player is skipped because applyLocalGameMode above already updated local
            // entries, and players holding an explicit mode keep it.
            if (player.local || !player.followsDefaultMode) {
                continue;
            }
            // 5: Bedrock's "world default" gamemode
            GameType mode = GameModes.toJava(GameModes.DEFAULT, s.worldDefaultGameType);
            // Players whose resolved mode is unchanged get no packet.
            if (mode == player.gameType) {
                continue;
            }
            player.gameType = mode;
            PlayerListTranslator.sendGameMode(session, player);
        }
    }

    /**
     * Updates a player's effective gamemode. For the local player the mode is stored and the local
     * mode re-resolved; for remote players the tab list entry is updated.
     */
    public static void onUpdatePlayerGameType(TalrorixSession session, UpdatePlayerGameTypePacket packet) {
        // A null gamemode means follow the world default (5), not survival.
        int bedrock = packet.getGameType() == null ? GameModes.DEFAULT : packet.getGameType().ordinal();
        // The local player is matched by unique entity id; if no local player is tracked, every
        // packet takes the remote path.
        TrackedEntity local = session.state(EntityTracker.class).localPlayer();
        if (local != null && packet.getEntityId() == local.uniqueId) {
            session.state(LocalPlayerState.class).bedrockGameType = bedrock;
            applyLocalGameMode(session);
            return;
        }
        PlayerRegistry.Entry player = session.state(PlayerRegistry.class)
                .byUniqueId(packet.getEntityId());
        // Updates for players not in the registry are dropped.
        if (player == null) {
            return;
        }
        // Record whether this player follows the world default so a later SetDefaultGameType can
        // re-resolve them.
        player.followsDefaultMode = bedrock == GameModes.DEFAULT;

        GameType mode = GameModes.toJava(bedrock, session.state(LocalPlayerState.class).worldDefaultGameType);
        if (mode == player.gameType) {
            return;
        }
        player.gameType = mode;
        PlayerListTranslator.sendGameMode(session, player);
    }

    /**
     * Re-resolves the effective gamemode from the Bedrock explicit mode and world default. A no-op
     * when the resolved mode is unchanged.
     */
    public static void applyLocalGameMode(TalrorixSession session) {
        LocalPlayerState s = session.state(LocalPlayerState.class);
        GameType mode = GameModes.toJava(s.bedrockGameType, s.worldDefaultGameType);
        if (mode == s.javaGameType) {
            return;
        }
        // javaGameType is stored before sendAbilities runs, because that method reads it to force
        // spectator flight.
        s.javaGameType = mode;
        session.sendJava(new ClientboundGameEventPacket(ClientboundGameEventPacket.CHANGE_GAME_MODE, mode.getId()));
        // The tab list shows each player's mode, so push the new mode to every local entry.
        for (PlayerRegistry.Entry player : session.state(PlayerRegistry.class).all()) {
            if (player.local) {
                player.gameType = mode;
                PlayerListTranslator.sendGameMode(session, player);
            }
        }
        sendAbilities(session);
        DebugStats.inc("player.gamemode");
    }

    /**
     * Seeds the Bedrock gamemode state from {@code StartGamePacket}. The local explicit mode is the
     * start-game player mode, not the world default. A missing world mode defaults to survival (0),
     * a missing player mode to the world default (5).
     */
    public static void initFromStartGame(TalrorixSession session) {
        // Without a start-game packet the state keeps its current values.
        StartGamePacket start = session.startGame();
        if (start == null) {
            return;
        }
        LocalPlayerState s = session.state(LocalPlayerState.class);
        s.worldDefaultGameType = start.getLevelGameType() == null
                ? GameModes.SURVIVAL : start.getLevelGameType().ordinal();
        s.bedrockGameType = start.getPlayerGameType() == null
                ? GameModes.DEFAULT : start.getPlayerGameType().ordinal();
        // No packet is sent here; storing the resolved mode means a later applyLocalGameMode only
        // notifies the client on a real change.
        s.javaGameType = GameModes.toJava(s.bedrockGameType, s.worldDefaultGameType);
    }
}
