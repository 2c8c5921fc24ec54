// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.network;

public interface PacketListener {
    void onDisconnect(DisconnectionDetails details);
}
