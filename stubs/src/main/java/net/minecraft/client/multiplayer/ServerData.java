// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.client.multiplayer;

import java.util.List;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.status.ServerStatus;
import org.jspecify.annotations.Nullable;

public class ServerData {
    public String name;
    public String ip;
    public Component status = Component.empty();
    public Component motd = Component.empty();
    public ServerStatus.@Nullable Players players;
    public long ping;
    public int protocol;
    public Component version = Component.literal("");
    public List<Component> playerList = List.of();
    private ServerPackStatus packStatus = ServerPackStatus.PROMPT;
    private byte @Nullable [] iconBytes;
    private final Type type;
    private State state = State.INITIAL;

    public ServerData(String name, String ip, Type type) {
        this.name = name;
        this.ip = ip;
        this.type = type;
    }

    /**
     * Writes only name and ip, unlike the game, which also stores the icon and resource-pack
     * choice.
     */
    public CompoundTag write() {
        CompoundTag tag = new CompoundTag();
        tag.putString("name", name);
        tag.putString("ip", ip);
        return tag;
    }

    public static ServerData read(CompoundTag tag) {
        // Reads back only name and ip.
        return new ServerData(tag.getStringOr("name", ""), tag.getStringOr("ip", ""), Type.OTHER);
    }

    public ServerPackStatus getResourcePackStatus() {
        return packStatus;
    }

    public void setResourcePackStatus(ServerPackStatus packStatus) {
        this.packStatus = packStatus;
    }

    public byte @Nullable [] getIconBytes() {
        return iconBytes;
    }

    public void copyNameIconFrom(ServerData other) {
        this.ip = other.ip;
        this.name = other.name;
        this.iconBytes = other.iconBytes;
    }

    public Type type() {
        return type;
    }

    public State state() {
        return state;
    }

    public void setState(State state) {
        this.state = state;
    }

    public enum ServerPackStatus {
        ENABLED, DISABLED, PROMPT
    }

    public enum State {
        INITIAL, PINGING, UNREACHABLE, INCOMPATIBLE, SUCCESSFUL
    }

    public enum Type {
        LAN, REALM, OTHER
    }
}
