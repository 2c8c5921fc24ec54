package dev.talrorix.mixin.interaction;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;

import dev.talrorix.translate.interaction.client.ClientInteraction;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * While parity is on, the local player's attacks apply no extra attacker knockback and no sweep.
 * Other players keep vanilla behavior. The local player builds only where the server allows it.
 */
@Mixin(Player.class)
public abstract class PlayerMixin {
    /**
     * Cancelling at HEAD skips the whole knockback step for the local player.
     */
    @Inject(method = "causeExtraKnockback", at = @At("HEAD"), cancellable = true)
    private void talrorix$noAttackerKnockback(Entity target, float knockback, Vec3 movement,
                                              DamageSource damageSource, float damageAmount,
                                              boolean triggered, CallbackInfo ci) {
        // The cast through Object lets the mixin test the runtime type against LocalPlayer.
        if ((Object) this instanceof LocalPlayer && ClientInteraction.parity()) ci.cancel();
    }

    @Inject(method = "doSweepAttack", at = @At("HEAD"), cancellable = true)
    private void talrorix$noSweep(Entity target, float strength, DamageSource damageSource,
                                  float sweepingMultiplier, CallbackInfo ci) {
        // Same rule as knockback: only the local player with parity on loses the sweep.
        if ((Object) this instanceof LocalPlayer && ClientInteraction.parity()) ci.cancel();
    }

    /** The server's build permission also applies to the local player's placements. */
    @ModifyReturnValue(method = "mayBuild", at = @At("RETURN"))
    private boolean talrorix$serverBuildPermission(boolean mayBuild) {
        return mayBuild && (!((Object) this instanceof LocalPlayer) || ClientInteraction.canBuild());
    }
}
