/*
 * Replaces the result of getSkin with the skin ClientSkins holds for this player's UUID, and
 * cancels the vanilla lookup only when one is found.
 */
package dev.talrorix.mixin.player;

import dev.talrorix.translate.player.skin.ClientSkins;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.world.entity.player.PlayerSkin;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** A player renders with the skin the Bedrock server sent for them, when there is one. */
@Mixin(AbstractClientPlayer.class)
public abstract class AbstractClientPlayerMixin {

    @Inject(method = "getSkin", at = @At("HEAD"), cancellable = true)
    private void talrorix$bedrockSkin(CallbackInfoReturnable<PlayerSkin> cir) {
        // Null (no session, or nothing received for this profile) keeps java's skin lookup.
        PlayerSkin skin = ClientSkins.get(((AbstractClientPlayer) (Object) this).getUUID());
        if (skin != null) {
            // setReturnValue cancels the method at its head, so vanilla's skin resolution does not
            // run for this call.
            cir.setReturnValue(skin);
        }
    }
}
