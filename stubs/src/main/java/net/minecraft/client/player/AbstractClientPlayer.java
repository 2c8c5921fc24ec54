// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.client.player;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.player.PlayerSkin;

public abstract class AbstractClientPlayer extends Player {
    public final ClientLevel clientLevel;
    private float walkedDistance;

    protected AbstractClientPlayer(ClientLevel clientLevel) {
        super(clientLevel);
        this.clientLevel = clientLevel;
    }

    public PlayerSkin getSkin() {
        // Always the UUID-based default skin; the game looks up the player's listed skin.
        return DefaultPlayerSkin.get(getUUID());
    }

    private void addWalkedDistance(float value) {
        walkedDistance += value;
    }
}
