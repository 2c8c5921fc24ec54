package dev.talrorix.physics;

import dev.talrorix.translate.world.BlockCollisions;

import java.util.List;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Shulker;
import net.minecraft.world.entity.vehicle.boat.AbstractBoat;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * The live-client {@link MotorWorld}: blocks and entities from the {@link ClientLevel}, with custom collision
 * shapes taken from {@link BlockCollisions} where it has any.
 */
public final class ClientMotorWorld implements MotorWorld {

    private final ClientLevel level;
    private final Entity player;
    /**
     * Reused by every block() call instead of allocating a position per lookup.
     */
    private final BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();

    public ClientMotorWorld(ClientLevel level, Entity player) {
        this.level = level;
        this.player = player;
    }

    @Override
    public BlockState block(int x, int y, int z) {
        return level.getBlockState(cursor.set(x, y, z));
    }

    @Override
    public boolean chunkLoaded(int blockX, int blockZ) {
        return columnLoaded(level.getChunkSource(), blockX, blockZ);
    }

    /**
     * Loaded means the chunk source has the chunk for the column containing the given block.
     */
    static boolean columnLoaded(ChunkSource chunks, int blockX, int blockZ) {
        // Arithmetic shift floors toward negative infinity, so block -1 maps to chunk -1, 15 to
        // chunk 0 and 16 to chunk 1.
        return chunks.hasChunk(blockX >> 4, blockZ >> 4);
    }

    @Override
    public BlockGetter getter() {
        return level;
    }

    @Override
    public VoxelShape customShape(int x, int y, int z) {
        // With no custom shapes registered, null sends every block to the Bedrock or Java shape
        // path.
        return BlockCollisions.isEmpty() ? null : BlockCollisions.shapeAt(x, y, z);
    }

    @Override
    public void entityColliders(Box area, List<Box> out) {
        AABB aabb = new AABB(area.minX, area.minY, area.minZ, area.maxX, area.maxY, area.maxZ);
        // getEntities leaves out the player itself, and the filter keeps only live boats and
        // shulkers.
        for (Entity entity : level.getEntities(player, aabb, ClientMotorWorld::collidable)) {
            if (entity == player.getVehicle()) continue;   // skip the entity being ridden
            AABB box = entity.getBoundingBox();
            out.add(Box.of(box.minX, box.minY, box.minZ, box.maxX, box.maxY, box.maxZ));
        }
    }

    @Override
    public boolean livingEntityIn(Box area) {
        AABB aabb = new AABB(area.minX, area.minY, area.minZ, area.maxX, area.maxY, area.maxZ);
        // Counts any live living entity except the player, the ridden vehicle included.
        return !level.getEntities(player, aabb, entity -> entity instanceof LivingEntity && entity.isAlive()).isEmpty();
    }

    /**
     * Entities with a solid hull to collide against: living boats and shulkers.
     */
    private static boolean collidable(Entity entity) {
        return entity.isAlive() && (entity instanceof AbstractBoat || entity instanceof Shulker);
    }
}
