/*
 * Wires the client loop into ClientInteraction at fixed points. Each tick starts with a counter
 * step and ends with the key report just before the tick-end packet. Attack and use presses pass
 * through the click limiter, and a held use repeats without it. Swings from attacks, mining and
 * item use are reported, and every crosshair pick reports the fresh target.
 */
package dev.talrorix.mixin.interaction;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.talrorix.translate.interaction.client.ClientInteraction;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * The client loop's side of {@link ClientInteraction}: the tick counter, the click limiter, the
 * use trigger, swings, the crosshair pick and the tick-end key watch.
 */
@Mixin(Minecraft.class)
public abstract class MinecraftMixin {

    /** Advances the tick count the click limiter and projectile gap run on. */
    @Inject(method = "tick", at = @At("HEAD"))
    private void talrorix$interactionTick(CallbackInfo ci) {
        // At HEAD, so the count has advanced before any click in this tick is checked against it.
        ClientInteraction.tick();
    }

    /** A left click the limiter refuses never starts an attack. */
    @WrapOperation(method = "handleKeybinds",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/client/Minecraft;startAttack()Z"))
    private boolean talrorix$limitLeftClick(Minecraft minecraft, Operation<Boolean> original) {
        // The && short-circuits: when the limiter refuses, startAttack is never called and the
        // result is false, as when no attack happens.
        return ClientInteraction.allowLeftClick() && original.call(minecraft);
    }

    /** The first call is a use-key press: a player input, and subject to the click limiter. */
    @WrapOperation(method = "handleKeybinds",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/client/Minecraft;startUseItem()V", ordinal = 0))
    private void talrorix$useClick(Minecraft minecraft, Operation<Void> original) {
        // The trigger is set before the limiter check, so ClientInteraction sees this call as a
        // press even when the click is refused.
        ClientInteraction.setUseTrigger(true);
        if (ClientInteraction.allowRightClick()) {
            original.call(minecraft);
        }
    }

    /** The second call repeats the use while the key is held: not a new player input. */
    @WrapOperation(method = "handleKeybinds",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/client/Minecraft;startUseItem()V", ordinal = 1))
    private void talrorix$useRepeat(Minecraft minecraft, Operation<Void> original) {
        // A held-key repeat clears the trigger and bypasses the limiter entirely.
        ClientInteraction.setUseTrigger(false);
        original.call(minecraft);
    }

    @Inject(method = "startAttack", at = @At("HEAD"))
    private void talrorix$beginAttack(CallbackInfoReturnable<Boolean> cir) {
        // Runs on every entry to startAttack, including calls that vanilla then ends early without
        // attacking.
        ClientInteraction.beginAttack();
    }

    /** Just before the attack's swing, once the hit or break start is known. */
    @Inject(method = "startAttack",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/client/player/LocalPlayer;swing(Lnet/minecraft/world/InteractionHand;)V"))
    private void talrorix$beforePunch(CallbackInfoReturnable<Boolean> cir) {
        ClientInteraction.beforePunch();
    }

    /** A continue that returns true is followed by java's mining swing. */
    @WrapOperation(method = "continueAttack",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/client/multiplayer/MultiPlayerGameMode;continueDestroyBlock(Lnet/minecraft/core/BlockPos;Lnet/minecraft/core/Direction;)Z"))
    private boolean talrorix$miningSwing(MultiPlayerGameMode gameMode, BlockPos pos, Direction face,
            Operation<Boolean> original) {
        // The original result is returned unchanged. The hook only tells ClientInteraction whether
        // a mining swing follows.
        boolean punched = original.call(gameMode, pos, face);
        ClientInteraction.onMiningSwing(punched);
        return punched;
    }

    @Inject(method = "startUseItem",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/client/player/LocalPlayer;swing(Lnet/minecraft/world/InteractionHand;)V"))
    private void talrorix$useSwing(CallbackInfo ci) {
        // Placed at the swing call, so it fires only on use paths that actually swing the hand.
        ClientInteraction.onUseSwing();
    }

    /** The crosshair target is fresh here, so hover changes are reported once per pick. */
    @Inject(method = "pick", at = @At("TAIL"))
    private void talrorix$afterPick(float partialTicks, CallbackInfo ci) {
        ClientInteraction.afterPick((Minecraft) (Object) this);
    }

    /** Key edges, spin and dismount are reported before the tick-end packet. */
    @Inject(method = "tick", at = @At(value = "FIELD",
            target = "Lnet/minecraft/network/protocol/game/ServerboundClientTickEndPacket;INSTANCE:Lnet/minecraft/network/protocol/game/ServerboundClientTickEndPacket;"))
    private void talrorix$beforeTickEnd(CallbackInfo ci) {
        // A FIELD injection at the read of the tick-end packet's instance, which places this
        // report right before that packet is built and sent.
        ClientInteraction.beforeTickEnd((Minecraft) (Object) this);
    }
}
