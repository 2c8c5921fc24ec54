// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;

public class ClientSuggestionProvider {
    private final ClientPacketListener connection;
    private final Minecraft minecraft;

    public ClientSuggestionProvider(ClientPacketListener connection, Minecraft minecraft) {
        this.connection = connection;
        this.minecraft = minecraft;
    }
}
