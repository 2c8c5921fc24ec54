// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.client.renderer.entity.state;

import net.minecraft.world.entity.player.PlayerSkin;
import org.jspecify.annotations.Nullable;

public class AvatarRenderState extends HumanoidRenderState {
    public float ageScale = 1.0F;
    public @Nullable Object currentSwing;
    public @Nullable PlayerSkin skin;
}
