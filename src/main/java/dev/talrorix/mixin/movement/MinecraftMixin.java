/*
 * Wires MotorController into three points of the client loop. Each frame's tick count from the
 * timer passes through paceTicks, each tick call inside runTick is gated by mayRunTick, and
 * beforeTickEnd runs inside tick where the tick-end packet is read. Because the third hook sits
 * inside tick, beforeTickEnd is only reached in ticks the gate let through.
 */
package dev.talrorix.mixin.movement;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.talrorix.physics.MotorController;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * The client loop's side of {@link MotorController}: the frame's tick count goes through its
 * pacer, a tick it holds back is skipped, and the tick's movement payload is sent at the end of
 * each client tick.
 */
@Mixin(Minecraft.class)
public abstract class MinecraftMixin {

    /** The pacer is told how many ticks this frame asked for; the count passes unchanged. */
    @ModifyExpressionValue(method = "runTick",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/client/DeltaTracker$Timer;advanceTime(JZ)I"))
    private int talrorix$paceTicks(int ticks) {
        return MotorController.get().paceTicks(ticks);
    }

    /** A tick the pacer does not allow yet is skipped for this frame. */
    @WrapOperation(method = "runTick",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/client/Minecraft;tick()V"))
    private void talrorix$holdTick(Minecraft minecraft, Operation<Void> original) {
        // When mayRunTick answers false, only the vanilla tick call is dropped for this iteration;
        // the rest of runTick is unchanged.
        if (MotorController.get().mayRunTick()) {
            original.call(minecraft);
        }
    }

    /** Runs just before the tick-end packet, so the movement payload closes the tick. */
    @Inject(method = "tick", at = @At(value = "FIELD",
            target = "Lnet/minecraft/network/protocol/game/ServerboundClientTickEndPacket;INSTANCE:Lnet/minecraft/network/protocol/game/ServerboundClientTickEndPacket;"))
    private void talrorix$sendMotorTick(CallbackInfo ci) {
        Minecraft minecraft = (Minecraft) (Object) this;
        ClientPacketListener connection = minecraft.getConnection();
        // getConnection is null when the client is not connected to a server, and then no motor
        // payload is attempted.
        if (connection != null) {
            MotorController.get().beforeTickEnd(minecraft, connection);
        }
    }
}
