/*
 * Carries one client tick of movement state as a custom payload. It holds the tick number,
 * position, rotations, per-tick deltas, adjusted and raw move input, camera position, input flags,
 * and the vehicle's id and rotation.
 */
package dev.talrorix.translate.movement;

import dev.talrorix.bridge.TalrorixPayload;

import java.util.EnumSet;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

import org.cloudburstmc.protocol.bedrock.data.PlayerAuthInputData;

/** The once-per-tick movement summary the client sends to the translator. */
public record MotorTickPayload(
    long tick,
    float x, float y, float z,
    float pitch, float yaw, float headYaw,
    float deltaX, float deltaY, float deltaZ,
    float moveX, float moveZ,
    float rawMoveX, float rawMoveZ,
    float cameraX, float cameraY, float cameraZ,
    EnumSet<PlayerAuthInputData> flags,
    int vehicleJavaId,
    float vehiclePitch, float vehicleYaw
) implements TalrorixPayload {

    /**
     * Built once from the channel name movement_tick, and type() returns this shared instance for
     * every payload.
     */
    public static final CustomPacketPayload.Type<MotorTickPayload> TYPE =
            TalrorixPayload.type("movement_tick");

    @Override
    public CustomPacketPayload.Type<MotorTickPayload> type() {
        return TYPE;
    }
}
