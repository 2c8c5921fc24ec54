/*
 * Client-side handler for the hurt-direction payload: it receives candidate attacker entity ids
 * and a fallback flag. apply picks the candidate nearest the local player within 64 blocks and
 * plays a hurt tilt pointing at it. With no candidate in range it plays a plain tilt only when
 * fallbackTilt is set.
 */
package dev.talrorix.translate.player;

import dev.talrorix.bridge.TalrorixPayload;
import dev.talrorix.bridge.ClientPayloads;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;

public record LocalHurtPayload(int[] attackers, boolean fallbackTilt) implements TalrorixPayload {

    public static final CustomPacketPayload.Type<LocalHurtPayload> TYPE = TalrorixPayload.type("player/local_hurt");
    /**
     * Squared so it compares directly with distanceToSqr.
     */
    private static final double MAX_DISTANCE_SQR = 64.0 * 64.0;

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void register() {
        ClientPayloads.register(LocalHurtPayload.class, LocalHurtPayload::apply);
    }

    private static void apply(LocalHurtPayload payload) {
        Minecraft minecraft = Minecraft.getInstance();
        LocalPlayer player = minecraft.player;
        if (player == null || minecraft.level == null) {
            return;
        }
        Entity nearest = null;
        // Starting at the limit with a strict comparison excludes entities 64 or more blocks away.
        double best = MAX_DISTANCE_SQR;
        for (int id : payload.attackers()) {
            Entity entity = minecraft.level.getEntity(id);
            if (entity == null || entity == player) {
                continue;
            }
            double distance = entity.distanceToSqr(player);
            if (distance < best) {
                best = distance;
                nearest = entity;
            }
        }
        if (nearest != null) {
            player.animateHurt(hurtDir(player.getX(), player.getZ(), player.getYRot(), nearest.getX(), nearest.getZ()));
        } else if (payload.fallbackTilt()) {
            // No attacker in range: fall back to a direction-less hurt tilt.
            player.animateHurt(0f);
        }
    }

    /**
     * Angle from player to attacker in degrees, less the player's yaw: an attacker straight along
     * +X gives atan2(0, 1) = 0, so with yaw 90 the result is -90.
     */
    static float hurtDir(double x, double z, float yaw, double attackerX, double attackerZ) {
        return (float) (Mth.atan2(attackerZ - z, attackerX - x) * 180.0 / Mth.PI - yaw);
    }
}
