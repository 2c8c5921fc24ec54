// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.world.entity.player;

import net.minecraft.core.ClientAsset;

public record PlayerSkin(ClientAsset body, ClientAsset cape, ClientAsset elytra,
        PlayerModelType model, boolean secure) {
    public static PlayerSkin insecure(ClientAsset body, ClientAsset cape, ClientAsset elytra,
            PlayerModelType model) {
        return new PlayerSkin(body, cape, elytra, model, false);
    }
}
