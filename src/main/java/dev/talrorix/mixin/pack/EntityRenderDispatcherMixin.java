/*
 * Routes entity renderer lookup through the pack renderers and feeds those renderers from the
 * dispatcher. getRenderer is intercepted at its head: a player is offered to SkinModels first,
 * then any entity is offered to ClientPacks, and the vanilla lookup runs only when both give null.
 * The renderer context is captured each time vanilla rebuilds its renderers on resource reload.
 * prepare marks the start of each frame for ClientPacks.
 */
package dev.talrorix.mixin.pack;

import dev.talrorix.translate.pack.client.BedrockAvatarRenderer;
import dev.talrorix.translate.pack.client.ClientPacks;
import dev.talrorix.translate.pack.client.SkinModels;

import net.minecraft.client.Camera;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Custom entity models from the session's packs: the renderer for an entity comes from
 * {@link SkinModels} (players) or {@link ClientPacks} when they have one, both are built with the
 * dispatcher's current renderer context, and each frame opens the packs' evaluation budget.
 */
@Mixin(EntityRenderDispatcher.class)
public abstract class EntityRenderDispatcherMixin {

    /** Null from both keeps java's renderer for the entity. */
    @Inject(method = "getRenderer(Lnet/minecraft/world/entity/Entity;)Lnet/minecraft/client/renderer/entity/EntityRenderer;",
            at = @At("HEAD"), cancellable = true)
    private void talrorix$packRenderer(Entity entity, CallbackInfoReturnable<EntityRenderer<?, ?>> cir) {
        // A player without an avatar renderer still falls through to ClientPacks, so a pack model
        // can also apply to players.
        if (entity instanceof AbstractClientPlayer player) {
            BedrockAvatarRenderer avatar = SkinModels.rendererFor(player);
            if (avatar != null) {
                cir.setReturnValue(avatar);
                // Returning here keeps ClientPacks from being asked, so a skin model takes
                // precedence over a pack entity model.
                return;
            }
        }
        EntityRenderer<?, ?> renderer = ClientPacks.rendererFor(entity);
        if (renderer != null) {
            cir.setReturnValue(renderer);
        }
    }

    /** The context java builds its renderers with on each resource reload. */
    @ModifyArg(method = "onResourceManagerReload", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/client/renderer/entity/EntityRenderers;createEntityRenderers(Lnet/minecraft/client/renderer/entity/EntityRendererProvider$Context;)Ljava/util/Map;"))
    private EntityRendererProvider.Context talrorix$rendererContext(EntityRendererProvider.Context context) {
        // The context is handed back unchanged, so vanilla still builds its own renderers from it.
        ClientPacks.onRendererContext(context);
        return context;
    }

    /** Prepared once per rendered frame, before any entity is extracted. */
    @Inject(method = "prepare", at = @At("HEAD"))
    private void talrorix$frame(Camera camera, Entity crosshairPickEntity, CallbackInfo ci) {
        ClientPacks.onFrame();
    }
}
