// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.lighting.LevelLightEngine;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.scores.Scoreboard;

/** A world: its dimension and type; the client level fills in blocks, entities and chunks. */
public abstract class Level implements BlockGetter {
    public static final ResourceKey<Level> OVERWORLD = key("overworld");
    public static final ResourceKey<Level> NETHER = key("the_nether");
    public static final ResourceKey<Level> END = key("the_end");

    private final ResourceKey<Level> dimension;
    private final DimensionType dimensionType;
    private final RandomSource random = RandomSource.create();
    private final ChunkSource chunkSource;
    protected long gameTime;

    protected Level() {
        this(OVERWORLD, new DimensionType(true, -64, 384));
    }

    protected Level(ResourceKey<Level> dimension, DimensionType dimensionType) {
        this.dimension = dimension;
        this.dimensionType = dimensionType;
        // No chunk reaches the level here. Its light engine covers its sections and one more below and above.
        this.chunkSource = new ChunkSource() {
            private final LevelLightEngine light =
                    new LevelLightEngine(this, (getMinY() >> 4) - 1, (getMinY() + getHeight() - 1 >> 4) + 2);

            @Override
            public LevelChunk getChunk(int x, int z, boolean load) {
                return null;
            }

            @Override
            public LevelLightEngine getLightEngine() {
                return light;
            }
        };
    }

    private static ResourceKey<Level> key(String name) {
        return ResourceKey.create(Registries.DIMENSION, Identifier.withDefaultNamespace(name));
    }

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    public DimensionType dimensionType() {
        return dimensionType;
    }

    @Override
    public int getMinY() {
        return dimensionType.minY();
    }

    @Override
    public int getHeight() {
        return dimensionType.height();
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        // Every position reads as air here, where the game reads the block state from the loaded
        // chunk.
        return Blocks.AIR.defaultBlockState();
    }

    public void setBlockEntity(BlockEntity blockEntity) {
    }

    public Entity getEntity(int id) {
        // Always null here; the game looks the id up among the level's entities.
        return null;
    }

    public List<Entity> getEntities(Entity except, AABB box, Predicate<? super Entity> filter) {
        return new ArrayList<>();
    }

    public BlockHitResult clip(ClipContext context) {
        Vec3 to = context.getTo();
        // Always a miss at the end point, facing up; the game walks the blocks along the ray and
        // returns the first hit.
        return BlockHitResult.miss(to, net.minecraft.core.Direction.UP, BlockPos.containing(to.x, to.y, to.z));
    }

    public ChunkSource getChunkSource() {
        return chunkSource;
    }

    public LevelLightEngine getLightEngine() {
        return chunkSource.getLightEngine();
    }

    public Scoreboard getScoreboard() {
        return null;
    }

    public RandomSource getRandom() {
        return random;
    }

    public long getGameTime() {
        return gameTime;
    }

    public long getOverworldClockTime() {
        return gameTime;
    }

    /**
     * Draws nothing here; on the client the game spawns the particle.
     */
    public void addParticle(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) {
    }
}
