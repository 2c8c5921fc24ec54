package dev.talrorix.mixin.world;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;

import dev.talrorix.session.SessionManager;
import dev.talrorix.translate.world.BlockCollisions;
import dev.talrorix.translate.world.PlayerChunkPayload;
import dev.talrorix.translate.world.light.ClientLight;
import dev.talrorix.translate.world.light.LightProbe;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.protocol.common.ServerboundCustomPayloadPacket;
import net.minecraft.network.protocol.game.ClientboundForgetLevelChunkPacket;
import net.minecraft.network.protocol.game.ClientboundLevelChunkWithLightPacket;
import net.minecraft.network.protocol.game.ClientboundLightUpdatePacketData;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Hooks on the {@link ClientPacketListener} chunk load/unload and light paths:
 *
 * <ul>
 * <li>While a session is active, chunk light tasks and light removals are routed through
 *     {@link ClientLight}.</li>
 * <li>Unloaded columns drop their block collisions.</li>
 * <li>Each tick reports the player's chunk column when it changes
 *     (see {@link PlayerChunkPayload}).</li>
 * </ul>
 */
@Mixin(ClientPacketListener.class)
public abstract class ClientPacketListenerMixin {
    @Shadow
    private ClientLevel level;

    /**
     * MIN_VALUE marks "nothing sent yet". A block coordinate shifted right by 4 can never reach
     * it, so the first tick always reports.
     */
    @Unique
    private int talrorix$lastChunkX = Integer.MIN_VALUE;
    @Unique
    private int talrorix$lastChunkZ = Integer.MIN_VALUE;
    @Unique
    private int talrorix$lastSectionY = Integer.MIN_VALUE;
    /**
     * Compared by identity, so joining a new level resends the report even at the same chunk
     * coordinates. It starts null, which never equals the non-null level being checked.
     */
    @Unique
    private ClientLevel talrorix$lastLevel;

    /**
     * Wraps the light-update enqueue inside {@code handleLevelChunkWithLight}: during a session the
     * task is handed to {@link ClientLight} with the chunk's coordinates instead of being queued
     * directly.
     */
    @WrapOperation(
            method = "handleLevelChunkWithLight",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/client/multiplayer/ClientLevel;queueLightUpdate(Ljava/lang/Runnable;)V"
            )
    )
    private void talrorix$lightWithChunk(
            ClientLevel level,
            Runnable task,
            Operation<Void> original,
            @Local(argsOnly = true) ClientboundLevelChunkWithLightPacket packet
    ) {
        // Outside a session, the vanilla queue path is left unchanged. During one, the chunk's
        // coordinates travel with the task.
        if (SessionManager.isActive()) {
            ClientLight.onChunk(level, packet.x(), packet.z(), task);
        }
        else {
            original.call(level, task);
        }
    }

    /**
     * Wraps the light-removal enqueue: during a session the removal task is handed to
     * {@link ClientLight} instead of being queued directly.
     */
    @WrapOperation(
            method = "queueLightRemoval",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/client/multiplayer/ClientLevel;queueLightUpdate(Ljava/lang/Runnable;)V"
            )
    )
    private void talrorix$holdLightRemoval(
            ClientLevel level,
            Runnable task,
            Operation<Void> original,
            @Local(argsOnly = true) ClientboundForgetLevelChunkPacket packet
    ) {
        // The removal is keyed by the forgotten chunk's position, so it can be matched to that
        // column.
        if (SessionManager.isActive()) {
            ClientLight.onRemoval(level, packet.pos(), task);
        }
        else {
            original.call(level, task);
        }
    }

    /**
     * Evicts an unloaded column: {@link ClientLight} forgets it and its assembled block
     * collisions are dropped.
     */
    @Inject(method = "handleForgetLevelChunk", at = @At("TAIL"))
    private void talrorix$forgetChunk(ClientboundForgetLevelChunkPacket packet, CallbackInfo ci) {
        // This runs after vanilla's forget handler. Both evictions use the same column
        // coordinates, and both are skipped when there is no session or no level.
        if (SessionManager.isActive() && level != null) {
            ClientLight.onForget(level, packet.pos());
            BlockCollisions.forget(packet.pos().x(), packet.pos().z());
        }
    }

    /** Light data applied to the client level — mark the column lightable. */
    @Inject(method = "applyLightData", at = @At("TAIL"))
    private void talrorix$lightEnabled(
            int x, int z,
            ClientboundLightUpdatePacketData data,
            boolean scheduleRebuild,
            CallbackInfo ci
    ) {
        // Unlike the other hooks, this runs whether or not a session is active.
        LightProbe.lightEnabled(x, z);
    }

    /** Player chunk-column reports: only changes are sent. */
    @Inject(method = "tick", at = @At("TAIL"))
    private void talrorix$reportPlayerChunk(CallbackInfo ci) {
        if (!SessionManager.isActive() || level == null) {
            return;
        }
        LocalPlayer player = Minecraft.getInstance().player;
        if (player == null) {
            return;
        }
        // An arithmetic shift is floor division by 16. Block -1 gives chunk -1 and block 17 gives
        // 1, whereas integer division would turn -1 into 0.
        int x = player.getBlockX() >> 4;
        int z = player.getBlockZ() >> 4;
        int sectionY = player.getBlockY() >> 4;
        // A change on any axis or in the level sends a report. Standing still sends nothing.
        if (
                x == talrorix$lastChunkX
                && z == talrorix$lastChunkZ
                && sectionY == talrorix$lastSectionY
                && talrorix$lastLevel == level
        ) {
            return;
        }
        // The new position is stored before sending, so each change is reported once.
        talrorix$lastChunkX = x;
        talrorix$lastChunkZ = z;
        talrorix$lastSectionY = sectionY;
        talrorix$lastLevel = level;
        ((ClientPacketListener) (Object) this).send(new ServerboundCustomPayloadPacket(
                new PlayerChunkPayload(x, z, sectionY)
        ));
    }
}
