package dev.talrorix.translate.player;

import com.mojang.authlib.GameProfile;

import dev.talrorix.debug.DebugStats;
import dev.talrorix.session.TalrorixSession;
import dev.talrorix.translate.chat.BedrockText;
import dev.talrorix.translate.entity.EntityTracker;
import dev.talrorix.translate.entity.JavaPackets;
import dev.talrorix.translate.player.skin.SkinDecoder;
import dev.talrorix.translate.player.skin.SkinPayload;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.game.ClientboundCustomChatCompletionsPacket;
import net.minecraft.network.protocol.game.ClientboundPlayerInfoRemovePacket;
import net.minecraft.network.protocol.game.ClientboundPlayerInfoUpdatePacket;

import org.cloudburstmc.protocol.bedrock.data.skin.SerializedSkin;
import org.cloudburstmc.protocol.bedrock.packet.PlayerListPacket;
import org.cloudburstmc.protocol.bedrock.packet.PlayerSkinPacket;
import org.cloudburstmc.protocol.bedrock.packet.StartGamePacket;

/**
 * Owns the Java tab-list entries for Bedrock players and the plain-name chat completions.
 *
 * <p>The flow is: Bedrock {@code PlayerListPacket} → per-entry action decision → Java
 * {@code PlayerInfoUpdate}/{@code PlayerInfoRemove} plus a {@code SkinPayload}; a Bedrock
 * {@code PlayerSkinPacket} → an updated {@code SkinPayload} and nothing in the tab list; and a
 * player only known from its entity → an unlisted entry created through
 * {@link #ensureEntry(TalrorixSession, UUID, String, long)}.
 *
 * <p>On REMOVE, a remote player whose entity is still rendered is only unlisted and stays in the
 * registry; otherwise the entry is removed.
 */
public final class PlayerListTranslator {

    /**
     * Every action except {@code INITIALIZE_CHAT}.
     */
    private static final EnumSet<ClientboundPlayerInfoUpdatePacket.Action> ADD_ACTIONS =
            EnumSet.of(
                    ClientboundPlayerInfoUpdatePacket.Action.ADD_PLAYER,
                    ClientboundPlayerInfoUpdatePacket.Action.UPDATE_LISTED,
                    ClientboundPlayerInfoUpdatePacket.Action.UPDATE_DISPLAY_NAME,
                    ClientboundPlayerInfoUpdatePacket.Action.UPDATE_GAME_MODE,
                    ClientboundPlayerInfoUpdatePacket.Action.UPDATE_LATENCY,
                    ClientboundPlayerInfoUpdatePacket.Action.UPDATE_LIST_ORDER,
                    ClientboundPlayerInfoUpdatePacket.Action.UPDATE_HAT);

    private PlayerListTranslator() {
    }

    /**
     * Translates one Bedrock {@code PlayerListPacket}: each entry is reconciled against the
     * {@link PlayerRegistry}, and the Java tab-list and name-completion updates are sent in batches.
     */
    public static void onPlayerList(TalrorixSession session, PlayerListPacket packet) {
        PlayerRegistry registry = session.state(PlayerRegistry.class);
        List<ClientboundPlayerInfoUpdatePacket.Entry> added = new ArrayList<>();
        List<UUID> removed = new ArrayList<>();
        // Plain usernames offered as chat completions.
        List<String> addedNames = new ArrayList<>();
        List<String> removedNames = new ArrayList<>();
        List<ClientboundPlayerInfoUpdatePacket.Entry> unlisted = new ArrayList<>();

        for (PlayerListPacket.Entry entry : packet.getEntries()) {
            // A per-entry action overrides the packet's action.
            PlayerListPacket.Action action =
                    entry.getAction() != null ? entry.getAction() : packet.getAction();

            if (action == PlayerListPacket.Action.REMOVE) {
                PlayerRegistry.Entry leaving = registry.get(entry.getUuid());
                if (leaving == null) {
                    continue;
                }
                // A REMOVE for an unknown uuid is skipped above. Here a remote player whose entity
                // is still tracked stays in the registry and is only unlisted. Its completion name
                // is removed only if it was listed, so a repeated REMOVE sends nothing twice.
                if (!leaving.local && hasEntity(session, leaving.javaUuid)) {
                    // The entity is still rendered: only unlist the entry.
                    if (leaving.listed) {
                        leaving.listed = false;
                        unlisted.add(entry(leaving, false));
                        removedNames.add(leaving.profileName);
                    }
                    PlayerLocator.onPlayerLeft(session, leaving.javaUuid);
                    DebugStats.inc("player.list.unlist");
                    continue;
                }
                // A local entry leaves the registry but sends no removal, skin clear or completion
                // change.
                PlayerRegistry.Entry gone = registry.remove(entry.getUuid());
                if (gone.local) {
                    continue;
                }
                removed.add(gone.javaUuid);
                removedNames.add(gone.profileName);
                PlayerLocator.onPlayerLeft(session, gone.javaUuid);
                // Clear the player's skin.
                session.sendJava(new ClientboundCustomPayloadPacket(new SkinPayload(gone.javaUuid, null)));
                DebugStats.inc("player.list.remove");
                continue;
            }

            // A failed decode yields null, and the payload sent below is then the same null-skin
            // payload used to clear a skin on removal.
            SkinDecoder.DecodedSkin skin = decodeSkin(entry.getSkin());

            // The local player keeps the account UUID as its Java identity; every other player
            // reuses the Bedrock UUID.
            boolean local = isLocal(session, entry);
            UUID javaUuid = local ? localJavaUuid(session) : entry.getUuid();

            // These are read before create so they describe the entry as it was before this
            // packet.
            PlayerRegistry.Entry known = registry.get(entry.getUuid());
            boolean fresh = known == null;
            boolean wasListed = known != null && known.listed;
            PlayerRegistry.Entry player = registry.create(entry.getUuid(), javaUuid, local);
            String name = entry.getName() == null ? "" : entry.getName();
            // The local player keeps the account's display name as profile name.
            registry.assignName(player, local ? session.account().displayName() : name);
            player.name = name;
            registry.bindUniqueId(player, entry.getEntityId());
            player.xuid = entry.getXuid() == null ? "" : entry.getXuid();
            player.platformChatId = entry.getPlatformChatId() == null ? "" : entry.getPlatformChatId();
            player.buildPlatform =
                    entry.getBuildPlatform() == null ? -1 : entry.getBuildPlatform().ordinal();
            player.subClient = entry.isSubClient();
            player.listed = true;

            Color color = entry.getColor();
            // getRGB keeps the alpha byte, so the stored colour includes alpha; a missing colour
            // stores 0.
            player.color = color == null ? 0 : color.getRGB();
            player.displayName = displayName(session, name, color);

            if (local) {
                // Local gamemode comes from the gamemode packets, not this packet.
                player.gameType = session.state(LocalPlayerState.class).javaGameType;
            } else if (fresh) {
                // New remote players start in the world default mode (5).
                player.gameType = GameModes.toJava(GameModes.DEFAULT,
                        session.state(LocalPlayerState.class).worldDefaultGameType);
            }

            session.sendJava(new ClientboundCustomPayloadPacket(new SkinPayload(player.javaUuid, skin)));
            added.add(entry(player, true));
            // Already-listed players are re-sent in full but not re-added as completions, so a
            // repeated ADD adds no duplicate name.
            if (!wasListed) {
                addedNames.add(player.profileName);
            }
            DebugStats.inc("player.list.add");
        }

        // Batches go out in a fixed order: additions, unlists, removals, then completion adds and
        // removes.
        if (!added.isEmpty()) {
            session.sendJava(JavaPackets.playerInfo(ADD_ACTIONS, added));
        }
        if (!unlisted.isEmpty()) {
            session.sendJava(JavaPackets.playerInfo(
                    EnumSet.of(ClientboundPlayerInfoUpdatePacket.Action.UPDATE_LISTED), unlisted));
        }
        if (!removed.isEmpty()) {
            session.sendJava(new ClientboundPlayerInfoRemovePacket(List.copyOf(removed)));
        }
        if (!addedNames.isEmpty()) {
            session.sendJava(new ClientboundCustomChatCompletionsPacket(
                    ClientboundCustomChatCompletionsPacket.Action.ADD, List.copyOf(addedNames)));
        }
        if (!removedNames.isEmpty()) {
            session.sendJava(new ClientboundCustomChatCompletionsPacket(
                    ClientboundCustomChatCompletionsPacket.Action.REMOVE, List.copyOf(removedNames)));
        }
    }

    /**
     * Translates a Bedrock {@code PlayerSkinPacket} into a skin payload, keyed by the registry's
     * Java UUID when the player is known.
     */
    public static void onPlayerSkin(TalrorixSession session, PlayerSkinPacket packet) {
        PlayerRegistry.Entry player = session.state(PlayerRegistry.class).get(packet.getUuid());
        // An unknown uuid falls back to the Bedrock uuid, which is the Java uuid for every remote
        // entry made in this class.
        UUID javaUuid = player != null ? player.javaUuid : packet.getUuid();
        session.sendJava(new ClientboundCustomPayloadPacket(
                new SkinPayload(javaUuid, decodeSkin(packet.getSkin()))));
        DebugStats.inc("player.skin.update");
    }

    /**
     * Decodes a Bedrock skin. A skin that fails to decode is not fatal: {@code null} is returned
     * instead.
     */
    private static SkinDecoder.DecodedSkin decodeSkin(SerializedSkin skin) {
        // Only RuntimeException is caught; errors still propagate.
        try {
            return SkinDecoder.decode(skin);
        } catch (RuntimeException failure) {
            DebugStats.inc("player.skin.failed");
            return null;
        }
    }

    /**
     * Is the matching Java player currently tracked as a rendered remote player?
     */
    private static boolean hasEntity(TalrorixSession session, UUID javaUuid) {
        return session.state(EntityTracker.class).remotePlayer(javaUuid) != null;
    }

    /**
     * Returns the registry entry for a Bedrock player, creating and announcing an unlisted tab-list
     * entry when none exists yet. Later list packets update this same entry.
     *
     * @param session      the active session, whose registry owns the entry
     * @param bedrockUuid  the Bedrock uuid to register under
     * @param username     the username shown in the entry
     * @param uniqueId     the Bedrock unique entity id to bind
     * @return the existing or newly created entry
     */
    public static PlayerRegistry.Entry ensureEntry(TalrorixSession session, UUID bedrockUuid, String username, long uniqueId) {
        PlayerRegistry registry = session.state(PlayerRegistry.class);
        PlayerRegistry.Entry existing = registry.get(bedrockUuid);
        // An existing entry, listed or not, is returned without sending anything; only its unique
        // id binding is refreshed.
        if (existing != null) {
            // Follow the latest unique id.
            if (existing.uniqueId != uniqueId) {
                registry.bindUniqueId(existing, uniqueId);
            }
            return existing;
        }
        // Entries made here use the Bedrock uuid as the Java uuid and start unlisted in the
        // world-default mode.
        PlayerRegistry.Entry player = registry.create(bedrockUuid, bedrockUuid, false);
        registry.assignName(player, username == null ? "" : username);
        registry.bindUniqueId(player, uniqueId);
        player.listed = false;
        player.gameType = GameModes.toJava(GameModes.DEFAULT, session.state(LocalPlayerState.class).worldDefaultGameType);
        session.sendJava(JavaPackets.playerInfo(
                EnumSet.of(ClientboundPlayerInfoUpdatePacket.Action.ADD_PLAYER,
                        ClientboundPlayerInfoUpdatePacket.Action.UPDATE_LISTED,
                        ClientboundPlayerInfoUpdatePacket.Action.UPDATE_GAME_MODE),
                List.of(entry(player, false))));
        DebugStats.inc("player.list.unlisted");
        return player;
    }

    /**
     * Forgets an unlisted remote entry. Listed and local entries are untouched.
     *
     * @param session  the active session, whose registry owns the entries
     * @param javaUuid the Java uuid of the entry to forget
     */
    public static void forgetUnlisted(TalrorixSession session, UUID javaUuid) {
        forgetUnlisted(session, List.of(javaUuid));
    }

    /** Forgets the unlisted remote players among {@code javaUuids} in one batched packet. */
    public static void forgetUnlisted(TalrorixSession session, Collection<UUID> javaUuids) {
        PlayerRegistry registry = session.state(PlayerRegistry.class);
        List<UUID> forgotten = new ArrayList<>();
        for (UUID javaUuid : javaUuids) {
            PlayerRegistry.Entry player = registry.byJavaUuid(javaUuid);
            // Listed, local and unknown uuids are skipped. If nothing qualifies, no packet is
            // sent.
            if (player != null && !player.listed && !player.local) {
                registry.remove(player.bedrockUuid);
                forgotten.add(javaUuid);
            }
        }
        if (forgotten.isEmpty()) {
            return;
        }
        // The skin clears are sent only after the single batched remove.
        session.sendJava(new ClientboundPlayerInfoRemovePacket(List.copyOf(forgotten)));
        for (UUID javaUuid : forgotten) {
            session.sendJava(new ClientboundCustomPayloadPacket(new SkinPayload(javaUuid, null)));
        }
        DebugStats.add("player.list.forgotten", forgotten.size());
    }

    /**
     * Re-sends the gamemode-update action for one entry.
     */
    public static void sendGameMode(TalrorixSession session, PlayerRegistry.Entry player) {
        session.sendJava(JavaPackets.playerInfo(
                EnumSet.of(ClientboundPlayerInfoUpdatePacket.Action.UPDATE_GAME_MODE),
                List.of(entry(player, player.listed))));
    }

    /**
     * Builds one Java {@code Entry} from a registry entry, with a profile named after the entry's
     * profile name.
     */
    private static ClientboundPlayerInfoUpdatePacket.Entry entry(PlayerRegistry.Entry player, boolean listed) {
        // Latency is always 0 and no chat session is attached, which matches leaving
        // INITIALIZE_CHAT out of ADD_ACTIONS.
        GameProfile profile = new GameProfile(player.javaUuid, player.profileName);
        return new ClientboundPlayerInfoUpdatePacket.Entry(
                player.javaUuid,
                profile,
                listed,
                0, // latency
                player.gameType,
                player.displayName,
                true,               // show hat
                player.listOrder,
                null);              // no chat session
    }

    /**
     * Converts a Bedrock player's name into the tab-list display name: color codes parsed and, when
     * Bedrock set an explicit name colour, that colour applied as a base the name's own codes
     * override.
     */
    private static Component displayName(TalrorixSession session, String name, Color color) {
        Component formatted = BedrockText.format(session, name);
        // A colour with zero alpha is treated as unset; names with their own codes keep them.
        if (color == null || color.getAlpha() == 0 || name.indexOf('§') >= 0) {
            return formatted;
        }
        // The alpha byte is masked off; for example, opaque red gives 0xFF0000, which becomes the
        // base colour. The name's own styles still override it.
        int rgb = color.getRGB() & 0xFFFFFF;
        if (rgb == 0xFFFFFF) {
            return formatted; // white needs no base colour
        }
        return Component.empty()
                .withStyle(style -> style.withColor(rgb))
                .append(formatted);
    }

    /**
     * Is this entry the local player? StartGame's unique entity id is checked first. Empty/null
     * XUIDs never match, and sub-clients are never the local player.
     */
    static boolean isLocal(TalrorixSession session, PlayerListPacket.Entry entry) {
        StartGamePacket start = session.startGame();
        // An entity-id match returns true before the sub-client check, which only applies on the
        // XUID path.
        if (start != null && entry.getEntityId() == start.getUniqueEntityId()) {
            return true;
        }
        String xuid = session.account().xuid();
        // A null or empty account XUID never matches, so the local player is then found only by
        // entity id.
        return xuid != null && !xuid.isEmpty() && xuid.equals(entry.getXuid()) && !entry.isSubClient();
    }

    /**
     * The local Java identity, taken from the session's account.
     */
    public static UUID localJavaUuid(TalrorixSession session) {
        return session.account().uuid();
    }
}
