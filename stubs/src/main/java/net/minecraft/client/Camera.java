// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.client;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import org.jspecify.annotations.Nullable;

public class Camera {
    private @Nullable Entity entity;
    private Vec3 position = Vec3.ZERO;
    private float xRot;
    private float yRot;
    private boolean detached;
    private boolean isPanoramicMode;

    public void alignWithEntity(float partialTicks) {
        setPosition(entity.getX(), entity.getY(), entity.getZ());
    }

    public float calculateFov(float partialTicks) {
        // Always 70, whatever the options or the player's state; the client works the field of
        // view out from the FOV option and effects on the camera entity.
        return 70.0F;
    }

    protected void setRotation(float yRot, float xRot) {
        this.yRot = yRot;
        this.xRot = xRot;
    }

    protected void setPosition(double x, double y, double z) {
        setPosition(new Vec3(x, y, z));
    }

    protected void setPosition(Vec3 position) {
        this.position = position;
    }

    public @Nullable Entity entity() {
        return entity;
    }

    public Vec3 position() {
        return position;
    }

    public float xRot() {
        return xRot;
    }

    public float yRot() {
        return yRot;
    }

}
