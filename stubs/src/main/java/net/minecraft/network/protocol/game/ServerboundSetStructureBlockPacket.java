// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.network.protocol.game;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.network.PacketListener;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.level.block.entity.StructureBlockEntity;

public class ServerboundSetStructureBlockPacket implements Packet<PacketListener> {
    private final BlockPos pos;
    private final StructureBlockEntity.UpdateType updateType;
    private final StructureMode mode;
    private final String name;
    private final BlockPos offset;
    private final Vec3i size;
    private final Mirror mirror;
    private final Rotation rotation;
    private final String data;
    private final boolean ignoreEntities;
    private final boolean showBoundingBox;
    private final float integrity;
    private final long seed;

    public ServerboundSetStructureBlockPacket(
            BlockPos pos, StructureBlockEntity.UpdateType updateType, StructureMode mode, String name,
            BlockPos offset, Vec3i size, Mirror mirror, Rotation rotation, String data, boolean ignoreEntities,
            boolean showBoundingBox, float integrity, long seed) {
        this.pos = pos;
        this.updateType = updateType;
        this.mode = mode;
        this.name = name;
        this.offset = offset;
        this.size = size;
        this.mirror = mirror;
        this.rotation = rotation;
        this.data = data;
        this.ignoreEntities = ignoreEntities;
        this.showBoundingBox = showBoundingBox;
        this.integrity = integrity;
        this.seed = seed;
    }

    public BlockPos getPos() {
        return pos;
    }

    public StructureBlockEntity.UpdateType getUpdateType() {
        return updateType;
    }

    public StructureMode getMode() {
        return mode;
    }

    public String getName() {
        return name;
    }

    public BlockPos getOffset() {
        return offset;
    }

    public Vec3i getSize() {
        return size;
    }

    public Mirror getMirror() {
        return mirror;
    }

    public Rotation getRotation() {
        return rotation;
    }

    public String getData() {
        return data;
    }

    public boolean isIgnoreEntities() {
        return ignoreEntities;
    }

    public boolean isShowBoundingBox() {
        return showBoundingBox;
    }

    public float getIntegrity() {
        return integrity;
    }

    public long getSeed() {
        return seed;
    }

    /** The structure block mode (StructureMode in the game). */
    public enum StructureMode {
        SAVE,
        LOAD,
        CORNER,
        DATA
    }

    /** The structure mirror (Mirror in the game). */
    public enum Mirror {
        NONE,
        LEFT_RIGHT,
        FRONT_BACK
    }

    /** The structure rotation (Rotation in the game). */
    public enum Rotation {
        NONE,
        CLOCKWISE_90,
        CLOCKWISE_180,
        COUNTERCLOCKWISE_90
    }
}
