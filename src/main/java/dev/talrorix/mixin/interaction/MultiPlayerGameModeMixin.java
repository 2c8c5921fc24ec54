package dev.talrorix.mixin.interaction;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;

import dev.talrorix.translate.interaction.BedrockBreakTime;
import dev.talrorix.translate.interaction.client.BreakTimeCalculator;
import dev.talrorix.translate.interaction.client.ClientInteraction;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;

import org.objectweb.asm.Opcodes;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * The multiplayer interaction manager's click and block-break hooks:
 *
 * <ul>
 *   <li>{@code startPrediction} — reports each predicted send with its sequence, the predicted
 *       positions and the current break state;</li>
 *   <li>{@code startDestroyBlock} — gates every new break and marks one that began;</li>
 *   <li>{@code sameDestroyTarget} — once a break is no longer in progress, the next target is
 *       always treated as new;</li>
 *   <li>{@code continueDestroyBlock} — gates continues and marks the call as a continuing
 *       destroy while it runs;</li>
 *   <li>{@code continueDestroyBlock}, progress and delay — with parity on, break progress is
 *       computed from bedrock's break time and the destroy delay is overridden;</li>
 *   <li>{@code continueDestroyBlock}, retarget — a freshly started break gets its first continue
 *       in the same tick.</li>
 * </ul>
 */
@Mixin(MultiPlayerGameMode.class)
public abstract class MultiPlayerGameModeMixin {
    /**
     * Destroy delay in ticks, written over java's value while parity is on.
     */
    @Unique private static final int BEDROCK_DESTROY_DELAY = 6;

    @Shadow @Final private Minecraft minecraft;
    @Shadow private BlockPos destroyBlockPos;
    @Shadow private boolean isDestroying;
    @Shadow private float destroyProgress;
    @Shadow private float destroyTicks;
    @Shadow private int destroyDelay;

    /**
     * Break progress accumulated across ticks, since java overwrites {@code destroyProgress} every
     * tick. Reset when a break begins ({@code destroyTicks == 0}).
     */
    @Unique private double talrorix$progress;
    /** Set while the first-tick retarget below re-enters {@code continueDestroyBlock}, so it does
     * not retarget again. */
    @Unique private boolean talrorix$retargeting;

    /**
     * Reports the packet sent from {@code startPrediction} together with the level's current
     * prediction sequence and the positions predicted for it.
     */
    @WrapOperation(method = "startPrediction",
        at = @At(value = "INVOKE",
            target = "Lnet/minecraft/client/multiplayer/ClientPacketListener;send(Lnet/minecraft/network/protocol/Packet;)V"))
    private void talrorix$describePrediction(ClientPacketListener connection, Packet<?> packet,
            Operation<Void> original, @Local(argsOnly = true) ClientLevel level) {
        // Nothing is reported unless the level exposes its predictions; the send still happens
        // either way.
        if (ClientInteraction.active() && level instanceof ClientInteraction.LevelPredictionAccess access) {
            // Read before the send below, so the sequence and positions belong to this packet.
            int sequence = access.talrorix$predictions().talrorix$currentSequence();
            long[] predicted = ClientInteraction.predictedPositions(level, sequence);
            ClientInteraction.beforePredictedSend(packet, sequence, predicted,
                this.isDestroying, this.destroyBlockPos);
        }
        // The original send is always made, whether or not anything was reported.
        original.call(connection, packet);
    }

    @Inject(method = "startDestroyBlock", at = @At("HEAD"), cancellable = true)
    private void talrorix$mayMine(BlockPos pos, Direction face, CallbackInfoReturnable<Boolean> cir) {
        // Setting a return value cancels the call, so a refused break never runs java's start
        // logic and reports false.
        if (!ClientInteraction.canMine()) cir.setReturnValue(false);
    }

    /**
     * A break that really began counts for the current attack; a retarget started from inside
     * {@code continueDestroyBlock} belongs to the held attack, not a fresh one.
     */
    @Inject(method = "startDestroyBlock", at = @At("RETURN"))
    private void talrorix$startedBreak(BlockPos pos, Direction face, CallbackInfoReturnable<Boolean> cir) {
        if (cir.getReturnValueZ() && !ClientInteraction.isContinuingDestroy()) ClientInteraction.onStartedBreak();
    }

    /**
     * Java keeps its target after a break ends; while active, a target is never reported as the
     * same one once no break is in progress, so the next press starts a fresh break.
     */
    @Inject(method = "sameDestroyTarget", at = @At("HEAD"), cancellable = true)
    private void talrorix$endedTargetIsNew(BlockPos pos, CallbackInfoReturnable<Boolean> cir) {
        // Only overrides while no break is in progress; a running break still compares targets
        // normally.
        if (!this.isDestroying && ClientInteraction.active()) cir.setReturnValue(false);
    }

    /**
     * Marks the continue as running for its whole body, or refuses it when mining is not allowed.
     */
    @Inject(method = "continueDestroyBlock", at = @At("HEAD"), cancellable = true)
    private void talrorix$beginContinue(BlockPos pos, Direction face,
            CallbackInfoReturnable<Boolean> cir) {
        // The flag is set only when the continue goes ahead. A refused continue returns from HEAD,
        // so the RETURN hook never runs and no flag needs clearing.
        if (!ClientInteraction.canMine()) cir.setReturnValue(false);
        else ClientInteraction.setContinuingDestroy(true);
    }

    /**
     * Fires at every return in the body and clears the flag set at HEAD.
     */
    @Inject(method = "continueDestroyBlock", at = @At("RETURN"))
    private void talrorix$endContinue(BlockPos pos, Direction face,
            CallbackInfoReturnable<Boolean> cir) {
        ClientInteraction.setContinuingDestroy(false);
    }

    /**
     * Replaces java's break progress with bedrock's, right after java's first write of
     * {@code destroyProgress}.
     */
    @Inject(method = "continueDestroyBlock",
            at = @At(value = "FIELD",
                target = "Lnet/minecraft/client/multiplayer/MultiPlayerGameMode;destroyProgress:F",
                opcode = Opcodes.PUTFIELD, ordinal = 0, shift = At.Shift.AFTER))
    private void talrorix$bedrockProgress(BlockPos pos, Direction face,
            CallbackInfoReturnable<Boolean> cir) {
        // With parity off, java's own progress value stays.
        if (!ClientInteraction.parity()) return;
        LocalPlayer player = this.minecraft.player;
        ClientLevel level = this.minecraft.level;
        // Without a player or level, java's value is kept and no progress accumulates.
        if (player == null || level == null) return;

        // a new break starts accumulating from zero
        if (this.destroyTicks == 0.0f) this.talrorix$progress = 0.0;

        // damage is recomputed every tick against the block's current state
        BlockState state = level.getBlockState(pos);
        // Each tick adds that tick's rate. Ten steps of 0.1 sum to 0.9999999999999999, which the
        // threshold below counts as finished. Below it, the value is capped at 0.9999 because a
        // float cast such as (float) 0.99999999 already rounds to 1.0f.
        this.talrorix$progress += BedrockBreakTime.progressPerTick(BreakTimeCalculator.damage(player, state, level, pos));

        // progress only reaches 1.0 once the break is finished
        this.destroyProgress = this.talrorix$progress >= 0.999999999 ? 1.0f
            : Math.min((float) this.talrorix$progress, 0.9999f);
    }

    /** Overrides the destroy delay java sets after a finished break. */
    @Inject(method = "continueDestroyBlock",
            at = @At(value = "FIELD",
                target = "Lnet/minecraft/client/multiplayer/MultiPlayerGameMode;destroyDelay:I",
                opcode = Opcodes.PUTFIELD, ordinal = 2, shift = At.Shift.AFTER))
    private void talrorix$bedrockDestroyDelay(BlockPos pos, Direction face,
            CallbackInfoReturnable<Boolean> cir) {
        // ordinal 2 is the third write of destroyDelay in the method, so this hook follows that
        // write's position.
        if (ClientInteraction.parity()) this.destroyDelay = BEDROCK_DESTROY_DELAY;
    }

    /**
     * When a continue switches to a new target, the fresh break is started and its first continue
     * is applied in the same tick instead of waiting for the next one.
     */
    @WrapOperation(method = "continueDestroyBlock",
        at = @At(value = "INVOKE",
            target = "Lnet/minecraft/client/multiplayer/MultiPlayerGameMode;startDestroyBlock(Lnet/minecraft/core/BlockPos;Lnet/minecraft/core/Direction;)Z"))
    private boolean talrorix$retargetFirstTick(MultiPlayerGameMode self,
            BlockPos pos, Direction face, Operation<Boolean> original) {
        // The original start always runs first; the extra continue depends on its result.
        boolean started = original.call(self, pos, face);
        LocalPlayer player = this.minecraft.player;
        // Creative breaks, nested calls and breaks that did not really begin at pos with zero
        // ticks and no delay are excluded.
        if (started && !this.talrorix$retargeting && ClientInteraction.parity() && player != null
            && !player.getAbilities().instabuild && this.isDestroying
            && pos.equals(this.destroyBlockPos) && this.destroyTicks == 0.0f && this.destroyDelay == 0) {
            // Set before re-entering, so the nested continue's own startDestroyBlock call does not
            // retarget again.
            this.talrorix$retargeting = true;
            try {
                self.continueDestroyBlock(pos, face);
            } finally {
                // Cleared in finally so an exception cannot leave retargeting stuck on.
                this.talrorix$retargeting = false;
            }
        }
        // java's start result is returned unchanged.
        return started;
    }

    /** Bookkeeping before the use-on-block dispatch. */
    @Inject(method = "performUseItemOn", at = @At("HEAD"))
    private void talrorix$beforeUseItemOn(LocalPlayer player, InteractionHand hand,
            BlockHitResult hit, CallbackInfoReturnable<InteractionResult> cir) {
        ClientInteraction.beforeUseItemOn(player, hand, hit);
    }

    /** Reports that the held item itself is about to be used on the block. */
    @Inject(method = "performUseItemOn",
        at = @At(value = "INVOKE",
            target = "Lnet/minecraft/world/item/ItemStack;useOn(Lnet/minecraft/world/item/context/UseOnContext;)Lnet/minecraft/world/InteractionResult;"))
    private void talrorix$itemOnBlock(LocalPlayer player, InteractionHand hand, BlockHitResult hit,
            CallbackInfoReturnable<InteractionResult> cir) {
        // Fires only on the path that reaches ItemStack.useOn, not when the block handles the use
        // itself.
        ClientInteraction.onItemUseOnBlock();
    }

    @Inject(method = "performUseItemOn", at = @At("RETURN"))
    private void talrorix$afterUseItemOn(LocalPlayer player, InteractionHand hand, BlockHitResult hit,
            CallbackInfoReturnable<InteractionResult> cir) {
        // At RETURN the callback holds the value the method is returning.
        ClientInteraction.afterUseItemOn(cir.getReturnValue());
    }

    /** Refuses or prepares an item use before java handles it. */
    @Inject(method = "useItem", at = @At("HEAD"), cancellable = true)
    private void talrorix$beforeUseItem(Player player, InteractionHand hand,
            CallbackInfoReturnable<InteractionResult> cir) {
        // Only the local player is checked or reported; other players pass through.
        if (player instanceof LocalPlayer local) {
            if (ClientInteraction.refuseUse(local, hand)) {
                // a refused use is reported as PASS
                cir.setReturnValue(InteractionResult.PASS);
                // A refused use skips beforeUseItem as well as java's handling.
                return;
            }
            ClientInteraction.beforeUseItem(local, hand);
        }
    }

    /** Reports the result of the item use java performs inside {@code useItem}. */
    @WrapOperation(method = "lambda$useItem$0",
        at = @At(value = "INVOKE",
            target = "Lnet/minecraft/world/item/ItemStack;use(Lnet/minecraft/world/level/Level;Lnet/minecraft/world/entity/player/Player;Lnet/minecraft/world/InteractionHand;)Lnet/minecraft/world/InteractionResult;"))
    private InteractionResult talrorix$itemUseResult(ItemStack stack, Level level, Player player,
            InteractionHand hand, Operation<InteractionResult> original) {
        InteractionResult result = original.call(stack, level, player, hand);
        // The result is only observed and is returned unchanged.
        ClientInteraction.afterItemUse(result);
        return result;
    }

    /** Reports an entity attack before it is sent; attacks carry no hit location. */
    @Inject(method = "attack", at = @At("HEAD"))
    private void talrorix$beforeAttack(Player player, Entity target, CallbackInfo ci) {
        if (player instanceof LocalPlayer local) {
            // Marks the attack as a hit, so its swing is not reported as a miss.
            ClientInteraction.onAttackedEntity();
            // null stands for no hit location.
            ClientInteraction.beforeEntityAction(local, target, null);
        }
    }

    /** Reports an entity interaction before it is sent, with its hit location. */
    @Inject(method = "interact", at = @At("HEAD"))
    private void talrorix$beforeInteract(Player player, Entity entity, EntityHitResult hitResult,
            InteractionHand hand, CallbackInfoReturnable<InteractionResult> cir) {
        if (player instanceof LocalPlayer local) {
            ClientInteraction.beforeEntityAction(local, entity, hitResult.getLocation());
        }
    }

    @Inject(method = "releaseUsingItem", at = @At("HEAD"))
    private void talrorix$beforeRelease(Player player, CallbackInfo ci) {
        // Paired with the RETURN hook so the release is bracketed on both sides.
        if (player instanceof LocalPlayer local) ClientInteraction.beforeRelease(local);
    }

    @Inject(method = "releaseUsingItem", at = @At("RETURN"))
    private void talrorix$afterRelease(Player player, CallbackInfo ci) {
        if (player instanceof LocalPlayer local) ClientInteraction.afterRelease(local);
    }

    /** A piercing attack is reported as a release of the item in use. */
    @Inject(method = "piercingAttack", at = @At("HEAD"))
    private void talrorix$beforeStab(CallbackInfo ci) {
        // This method takes no player argument, so the client player is used and nothing is
        // reported when it is null.
        if (this.minecraft.player != null) ClientInteraction.beforeRelease(this.minecraft.player);
    }
}
