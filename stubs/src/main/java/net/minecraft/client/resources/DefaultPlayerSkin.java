// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.client.resources;

import java.util.UUID;
import net.minecraft.core.ClientAsset;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.PlayerModelType;
import net.minecraft.world.entity.player.PlayerSkin;

public final class DefaultPlayerSkin {
    /**
     * Only two skins here, unlike the game's larger set, so get(UUID) can pick a different skin
     * than the game would.
     */
    private static final PlayerSkin[] DEFAULT_SKINS = {
        create("entity/player/slim/alex", PlayerModelType.SLIM),
        create("entity/player/wide/steve", PlayerModelType.WIDE)
    };

    private DefaultPlayerSkin() {
    }

    private static PlayerSkin create(String path, PlayerModelType model) {
        Identifier id = Identifier.withDefaultNamespace(path);
        ClientAsset texture = new ClientAsset.ResourceTexture(id, Identifier.withDefaultNamespace("textures/" + path + ".png"));
        return PlayerSkin.insecure(texture, null, null, model);
    }

    public static PlayerSkin getDefaultSkin() {
        return DEFAULT_SKINS[1];
    }

    public static PlayerSkin get(UUID id) {
        return DEFAULT_SKINS[Math.floorMod(id.hashCode(), DEFAULT_SKINS.length)];
    }
}
