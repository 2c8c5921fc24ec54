// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.world.entity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public abstract class Entity {
    // Next data id per declaring class; must stay above every defineId call.
    private static final Map<Class<?>, Integer> DATA_IDS = new HashMap<>();

    private static final EntityDataAccessor<Byte> DATA_SHARED_FLAGS_ID = defineId(Entity.class);
    private static final EntityDataAccessor<Integer> DATA_AIR_SUPPLY_ID = defineId(Entity.class);
    private static final EntityDataAccessor<Optional<Component>> DATA_CUSTOM_NAME = defineId(Entity.class);
    private static final EntityDataAccessor<Boolean> DATA_CUSTOM_NAME_VISIBLE = defineId(Entity.class);
    private static final EntityDataAccessor<Boolean> DATA_SILENT = defineId(Entity.class);
    private static final EntityDataAccessor<Boolean> DATA_NO_GRAVITY = defineId(Entity.class);
    private static final EntityDataAccessor<Pose> DATA_POSE = defineId(Entity.class);
    private static final EntityDataAccessor<Integer> DATA_TICKS_FROZEN = defineId(Entity.class);

    /** Ids count on from the nearest superclass that declared data, as each class declares its fields. */
    protected static <T> EntityDataAccessor<T> defineId(Class<? extends Entity> owner) {
        synchronized (DATA_IDS) {
            Integer next = DATA_IDS.get(owner);
            for (Class<?> c = owner.getSuperclass(); next == null && c != null; c = c.getSuperclass()) {
                next = DATA_IDS.get(c);
            }
            int id = next == null ? 0 : next;
            DATA_IDS.put(owner, id + 1);
            return new EntityDataAccessor<>(id);
        }
    }

    public enum MovementEmission {
        NONE, SOUNDS, EVENTS, ALL;

        public boolean emitsAnything() { return this != NONE; }
    }

    private final EntityType<?> type;
    private final Level level;
    private int id;
    private UUID uuid = UUID.randomUUID();
    private double x, y, z;
    public double xo, yo, zo;
    public double xOld, yOld, zOld;
    private float yRot, xRot;
    public float yRotO, xRotO;
    private Vec3 deltaMovement = Vec3.ZERO;
    private boolean onGround;
    public boolean horizontalCollision;
    public boolean minorHorizontalCollision;
    public boolean verticalCollision;
    public boolean verticalCollisionBelow;
    public double fallDistance;
    private byte sharedFlags;
    private Pose pose = Pose.STANDING;
    /**
     * Every entity is 0.6 by 1.8 here whatever its type, unlike Minecraft, where an entity takes
     * its size from its type.
     */
    private EntityDimensions dimensions = EntityDimensions.fixed(0.6f, 1.8f);

    protected Entity() {
        this(null, null);
    }

    protected Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
    }

    public int getId() { return id; }
    public void setId(int id) { this.id = id; }
    public UUID getUUID() { return uuid; }
    public void setUUID(UUID uuid) { this.uuid = uuid; }
    public EntityType<?> getType() { return type; }
    public Level level() { return level; }

    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }
    public int getBlockX() { return (int) Math.floor(x); }
    public int getBlockY() { return (int) Math.floor(y); }
    public int getBlockZ() { return (int) Math.floor(z); }
    public Vec3 position() { return new Vec3(x, y, z); }
    public BlockPos blockPosition() { return new BlockPos(getBlockX(), getBlockY(), getBlockZ()); }
    public BlockPos getOnPosLegacy() { return new BlockPos(getBlockX(), (int) Math.floor(y - 0.2), getBlockZ()); }
    public Vec3 getPosition(float partialTick) {
        return new Vec3(xo + (x - xo) * partialTick, yo + (y - yo) * partialTick, zo + (z - zo) * partialTick);
    }
    public Vec3 getEyePosition() { return getEyePosition(1f); }
    public Vec3 getEyePosition(float partialTick) {
        Vec3 p = getPosition(partialTick);
        return new Vec3(p.x, p.y + dimensions.height() * 0.85, p.z);
    }
    public void setPos(double x, double y, double z) { this.x = x; this.y = y; this.z = z; }
    public void setOldPosAndRot() { xo = xOld = x; yo = yOld = y; zo = zOld = z; yRotO = yRot; xRotO = xRot; }

    public float getYRot() { return yRot; }
    public float getXRot() { return xRot; }
    public void setYRot(float yRot) { this.yRot = yRot; }
    public void setXRot(float xRot) { this.xRot = xRot; }
    public float getYRot(float partialTick) { return yRotO + (yRot - yRotO) * partialTick; }
    public float getXRot(float partialTick) { return xRotO + (xRot - xRotO) * partialTick; }
    public float getViewYRot(float partialTick) { return getYRot(partialTick); }
    public float getViewXRot(float partialTick) { return getXRot(partialTick); }
    public void setYHeadRot(float yHeadRot) { }
    public static Vec3 calculateViewVector(float xRot, float yRot) {
        double pitch = Math.toRadians(xRot), yaw = Math.toRadians(-yRot);
        return new Vec3(Math.sin(yaw) * Math.cos(pitch), -Math.sin(pitch), Math.cos(yaw) * Math.cos(pitch));
    }
    public void turn(double deltaYRot, double deltaXRot) {
        setYRot(yRot + (float) deltaYRot);
        setXRot(xRot + (float) deltaXRot);
    }

    public Vec3 getDeltaMovement() { return deltaMovement; }
    public void setDeltaMovement(Vec3 movement) { this.deltaMovement = movement; }
    public void setDeltaMovement(double x, double y, double z) { this.deltaMovement = new Vec3(x, y, z); }
    public boolean onGround() { return onGround; }
    public void setOnGround(boolean onGround) { this.onGround = onGround; }
    public void setOnGroundWithMovement(boolean onGround, boolean horizontalCollision, Vec3 movement) {
        this.onGround = onGround;
        this.horizontalCollision = horizontalCollision;
    }

    public float distanceTo(Entity other) { return (float) Math.sqrt(distanceToSqr(other)); }
    public double distanceToSqr(Entity other) { return distanceToSqr(other.position()); }
    public double distanceToSqr(Vec3 pos) {
        double dx = x - pos.x, dy = y - pos.y, dz = z - pos.z;
        return dx * dx + dy * dy + dz * dz;
    }

    /**
     * The pose is ignored here, so crouching or swimming never changes the size or bounding box.
     */
    public EntityDimensions getDimensions(Pose pose) { return dimensions; }
    public void refreshDimensions() { dimensions = getDimensions(pose); }
    public float getBbHeight() { return dimensions.height(); }
    public AABB getBoundingBox() {
        double half = dimensions.width() / 2.0;
        return new AABB(x - half, y, z - half, x + half, y + dimensions.height(), z + half);
    }
    public float getPickRadius() { return 0f; }

    /**
     * Any custom name is ignored here, unlike Minecraft, which returns the custom name when one is
     * set.
     */
    public Component getName() { return Component.translatable(type == null ? "entity.unknown" : type.getDescriptionId()); }
    public Component belowNameDisplay() { return null; }

    public Pose getPose() { return pose; }
    public void setPose(Pose pose) { this.pose = pose; }
    protected boolean getSharedFlag(int flag) { return (sharedFlags & 1 << flag) != 0; }
    protected void setSharedFlag(int flag, boolean value) {
        sharedFlags = (byte) (value ? sharedFlags | 1 << flag : sharedFlags & ~(1 << flag));
    }
    public boolean isOnFire() { return getSharedFlag(0); }
    public void setSharedFlagOnFire(boolean onFire) { setSharedFlag(0, onFire); }
    public boolean isShiftKeyDown() { return getSharedFlag(1); }
    public boolean isCrouching() { return pose == Pose.CROUCHING; }
    public boolean isSprinting() { return getSharedFlag(3); }
    public void setSprinting(boolean sprinting) { setSharedFlag(3, sprinting); }
    public boolean isSwimming() { return getSharedFlag(4); }
    public void setSwimming(boolean swimming) { setSharedFlag(4, swimming); }
    public boolean isInvisible() { return getSharedFlag(5); }
    public void setInvisible(boolean invisible) { setSharedFlag(5, invisible); }
    public boolean isVisuallyCrawling() { return false; }
    public boolean isSpectator() { return false; }
    /**
     * Fluid checks always report false here, unlike Minecraft, which tracks fluid contact as the
     * entity moves.
     */
    public boolean isInWater() { return false; }
    public boolean isInLava() { return false; }
    public boolean isUnderWater() { return false; }
    public boolean isEyeInFluid(TagKey<Fluid> fluid) { return false; }
    /**
     * Always alive and never removed here; in Minecraft an entity stops being alive once it is
     * removed.
     */
    public boolean isAlive() { return true; }
    public boolean isRemoved() { return false; }

    /**
     * No riding here: never a vehicle and never any passengers, while Minecraft tracks both.
     */
    public Entity getVehicle() { return null; }
    public boolean isPassenger() { return getVehicle() != null; }
    public List<Entity> getPassengers() { return List.of(); }
    public Entity getFirstPassenger() { return null; }
    public LivingEntity getControllingPassenger() { return null; }
    public boolean isLocalInstanceAuthoritative() { return isLocalClientAuthoritative(); }
    protected boolean isLocalClientAuthoritative() { return false; }

    protected boolean isHorizontalCollisionMinor(Vec3 movement) { return false; }
    protected MovementEmission getMovementEmission() { return MovementEmission.ALL; }
    protected void applyMovementEmissionAndPlaySound(MovementEmission emission, Vec3 movement, BlockPos pos, BlockState state) { }
    protected void applyEffectsFromBlocks() { }
}
