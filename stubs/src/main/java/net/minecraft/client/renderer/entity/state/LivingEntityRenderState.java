// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.client.renderer.entity.state;

import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.world.item.component.ResolvableProfile;
import org.jspecify.annotations.Nullable;

public class LivingEntityRenderState extends EntityRenderState {
    public final ItemStackRenderState headItem = new ItemStackRenderState();
    public @Nullable Object wornHeadType;
    public @Nullable ResolvableProfile wornHeadProfile;
}
