/*
 * Exposes AbstractClientPlayer's addWalkedDistance, so other code can call it by casting a player
 * to this interface.
 */
package dev.talrorix.mixin.movement;

import net.minecraft.client.player.AbstractClientPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(AbstractClientPlayer.class)
public interface AbstractClientPlayerInvoker {
    @Invoker("addWalkedDistance")
    void talrorix$addWalkedDistance(float value);
}
