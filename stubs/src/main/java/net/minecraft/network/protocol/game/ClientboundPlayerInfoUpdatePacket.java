// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.network.protocol.game;

import com.mojang.authlib.GameProfile;
import java.util.EnumSet;
import java.util.List;
import java.util.UUID;
import net.minecraft.network.PacketListener;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.RemoteChatSession;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.level.GameType;

// Implements the mod's accessor as the game's class does once the mixin is applied (mixins are not applied here).
public class ClientboundPlayerInfoUpdatePacket implements Packet<PacketListener>,
        dev.talrorix.mixin.entity.PlayerInfoUpdatePacketAccessor {
    private final EnumSet<Action> actions;
    private List<Entry> entries;

    /**
     * Takes the entries list directly and stores it uncopied; the game's public constructors
     * instead build the entries from server players.
     */
    public ClientboundPlayerInfoUpdatePacket(EnumSet<Action> actions, List<Entry> entries) {
        this.actions = actions;
        this.entries = entries;
    }

    public EnumSet<Action> actions() {
        return actions;
    }

    public List<Entry> entries() {
        return entries;
    }

    @Override
    public void talrorix$setEntries(List<Entry> entries) {
        this.entries = entries;
    }

    public enum Action {
        ADD_PLAYER,
        INITIALIZE_CHAT,
        UPDATE_GAME_MODE,
        UPDATE_LISTED,
        UPDATE_LATENCY,
        UPDATE_DISPLAY_NAME,
        UPDATE_LIST_ORDER,
        UPDATE_HAT
    }

    public record Entry(UUID profileId, GameProfile profile, boolean listed, int latency, GameType gameMode,
            Component displayName, boolean showHat, int listOrder, RemoteChatSession.Data chatSession) {
    }
}
