// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.world.level.block.state;

import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.NoteBlockInstrument;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class BlockState extends StateHolder<Block, BlockState> {
    public BlockState(Block owner, Map<Property<?>, Comparable<?>> values) {
        super(owner, values);
    }

    public Block getBlock() {
        return owner;
    }

    public float getDestroyProgress(Player player, BlockGetter level, BlockPos pos) {
        return owner.getDestroyProgress(this, player, level, pos);
    }

    public boolean is(Block block) {
        return owner == block;
    }

    public boolean is(TagKey<Block> tag) {
        // Always false here, so no tag check ever matches; the game tests the block's tags.
        return false;
    }

    public boolean isAir() {
        return owner.isAirBlock();
    }

    public boolean canBeReplaced() {
        // Only air and liquids are replaceable here; in the game each block decides, so plants
        // such as grass also count.
        return owner.isAirBlock() || owner instanceof LiquidBlock;
    }

    public boolean isSolid() {
        return !owner.isAirBlock() && !(owner instanceof LiquidBlock) && owner.hasCollision();
    }

    public boolean hasBlockEntity() {
        return owner instanceof EntityBlock;
    }

    public boolean requiresCorrectToolForDrops() {
        return false;
    }

    public float getDestroySpeed(BlockGetter level, BlockPos pos) {
        return owner.getDestroyTime();
    }

    public SoundType getSoundType() {
        // Always stone sounds here, whatever the block.
        return SoundType.STONE;
    }

    public NoteBlockInstrument instrument() {
        return NoteBlockInstrument.HARP;
    }

    public MapColor getMapColor(BlockGetter level, BlockPos pos) {
        return MapColor.NONE;
    }

    public boolean hasOffsetFunction() {
        return false;
    }

    public Vec3 getOffset(BlockPos pos) {
        return Vec3.ZERO;
    }

    public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos) {
        return getCollisionShape(level, pos, CollisionContext.empty());
    }

    public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos, CollisionContext context) {
        // Only a full cube or nothing; the game gives each block its own shape.
        return isSolid() ? Shapes.block() : Shapes.empty();
    }

    /** Water for liquid blocks (level 0 is a source) and waterlogged states, otherwise empty. */
    public FluidState getFluidState() {
        if (owner instanceof LiquidBlock liquid) return liquid.fluidState(getValue(LiquidBlock.LEVEL));
        if (hasProperty(BlockStateProperties.WATERLOGGED) && getValue(BlockStateProperties.WATERLOGGED))
            return Fluids.WATER.defaultFluidState();
        return Fluids.EMPTY.defaultFluidState();
    }
}
