// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.Camera;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.entity.Entity;
import org.jspecify.annotations.Nullable;

public class EntityRenderDispatcher {
    public <T extends Entity> @Nullable EntityRenderer<? super T, ?> getRenderer(T entity) {
        // Always null here; the game returns the registered renderer.
        return null;
    }

    public void prepare(Camera camera, @Nullable Entity crosshairPickEntity) {
    }

    public void onResourceManagerReload(ResourceManager resourceManager) {
        EntityRenderers.createEntityRenderers(new EntityRendererProvider.Context());
    }
}
