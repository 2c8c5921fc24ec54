// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.world.level.block;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.piston.MovingPistonBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.material.Fluids;

/** The blocks the mod names, plus a few common ones; each registered with all of its states. */
public final class Blocks {
    public static final Block AIR = register("air", air(new Block()));
    public static final Block STONE = register("stone", new Block());
    public static final Block GRASS_BLOCK = register("grass_block", new Block(BlockStateProperties.SNOWY));
    /**
     * Destroy time stays at the default 1.5 for every block not marked by air or unbreakable, so
     * dirt and glass give 1.5 here rather than the game's 0.5 and 0.3.
     */
    public static final Block DIRT = register("dirt", new Block());
    public static final Block COARSE_DIRT = register("coarse_dirt", new Block());
    public static final Block OAK_PLANKS = register("oak_planks", new Block());
    public static final Block BEDROCK = register("bedrock", unbreakable(new Block()));
    public static final Block WATER = register("water", noCollision(new LiquidBlock(Fluids.WATER)));
    public static final Block GLASS = register("glass", new Block());
    public static final Block COBWEB = register("cobweb", noCollision(new Block()));
    public static final Block PISTON = register("piston",
            new Block(BlockStateProperties.EXTENDED, BlockStateProperties.FACING));
    public static final Block STICKY_PISTON = register("sticky_piston",
            new Block(BlockStateProperties.EXTENDED, BlockStateProperties.FACING));
    public static final Block PISTON_HEAD = register("piston_head", new Block(BlockStateProperties.FACING,
            BlockStateProperties.SHORT, BlockStateProperties.PISTON_TYPE));
    public static final Block MOVING_PISTON = register("moving_piston", noCollision(new MovingPistonBlock()));
    public static final Block CHEST = register("chest", new ChestBlock(ChestBlock.FACING, ChestBlock.TYPE,
            BlockStateProperties.WATERLOGGED));
    public static final Block OAK_SIGN = register("oak_sign", noCollision(new StandingSignBlock(
            BlockStateProperties.ROTATION_16, BlockStateProperties.WATERLOGGED)));
    public static final Block NOTE_BLOCK = register("note_block", new NoteBlock(NoteBlock.INSTRUMENT, NoteBlock.NOTE,
            NoteBlock.POWERED));
    public static final Block SMOOTH_STONE_SLAB = register("smooth_stone_slab",
            new SlabBlock(SlabBlock.TYPE, BlockStateProperties.WATERLOGGED));
    public static final Block LADDER = register("ladder", new LadderBlock(LadderBlock.FACING,
            BlockStateProperties.WATERLOGGED));
    public static final Block SNOW = register("snow", new SnowLayerBlock(SnowLayerBlock.LAYERS));
    public static final Block ICE = register("ice", new Block());
    public static final Block SNOW_BLOCK = register("snow_block", new Block());
    public static final Block SOUL_SAND = register("soul_sand", new Block());
    public static final Block GLOWSTONE = register("glowstone", new Block());
    public static final Block IRON_BARS = register("iron_bars", new IronBarsBlock(BlockStateProperties.EAST,
            BlockStateProperties.NORTH, BlockStateProperties.SOUTH, BlockStateProperties.WATERLOGGED,
            BlockStateProperties.WEST));
    public static final Block VINE = register("vine", noCollision(new Block(BlockStateProperties.EAST,
            BlockStateProperties.NORTH, BlockStateProperties.SOUTH, BlockStateProperties.UP, BlockStateProperties.WEST)));
    public static final Block END_PORTAL_FRAME = register("end_portal_frame", unbreakable(new EndPortalFrameBlock(
            BlockStateProperties.EYE, BlockStateProperties.HORIZONTAL_FACING)));
    public static final Block DRAGON_EGG = register("dragon_egg", new Block());
    public static final Block FLOWER_POT = register("flower_pot", new Block());
    public static final Block DAYLIGHT_DETECTOR = register("daylight_detector",
            new Block(BlockStateProperties.INVERTED, BlockStateProperties.POWER));
    public static final Block SLIME_BLOCK = register("slime_block", new Block());
    public static final Block BARRIER = register("barrier", unbreakable(new Block(BlockStateProperties.WATERLOGGED)));
    public static final Block LIGHT = register("light", noCollision(unbreakable(new LightBlock(LightBlock.LEVEL,
            BlockStateProperties.WATERLOGGED))));
    public static final Block PACKED_ICE = register("packed_ice", new Block());
    public static final Block WHITE_BANNER = register("white_banner",
            noCollision(new BannerBlock(BlockStateProperties.ROTATION_16)));
    public static final Block DIRT_PATH = register("dirt_path", new Block());
    public static final Block STRUCTURE_VOID = register("structure_void", noCollision(new Block()));
    public static final Block FROSTED_ICE = register("frosted_ice", new Block(BlockStateProperties.AGE_3));
    public static final Block KELP = register("kelp", noCollision(new Block(BlockStateProperties.AGE_25)));
    public static final Block KELP_PLANT = register("kelp_plant", noCollision(new Block()));
    public static final Block BLUE_ICE = register("blue_ice", new Block());
    public static final Block BAMBOO_SAPLING = register("bamboo_sapling", noCollision(new Block()));
    public static final Block SCAFFOLDING = register("scaffolding", new ScaffoldingBlock(ScaffoldingBlock.BOTTOM,
            ScaffoldingBlock.DISTANCE, BlockStateProperties.WATERLOGGED));
    public static final Block STONECUTTER = register("stonecutter", new Block(BlockStateProperties.HORIZONTAL_FACING));
    public static final Block SWEET_BERRY_BUSH = register("sweet_berry_bush",
            noCollision(new Block(BlockStateProperties.AGE_3)));
    public static final Block WEEPING_VINES = register("weeping_vines",
            noCollision(new Block(BlockStateProperties.AGE_25)));
    public static final Block WEEPING_VINES_PLANT = register("weeping_vines_plant", noCollision(new Block()));
    public static final Block TWISTING_VINES = register("twisting_vines",
            noCollision(new Block(BlockStateProperties.AGE_25)));
    public static final Block TWISTING_VINES_PLANT = register("twisting_vines_plant", noCollision(new Block()));
    public static final Block CRYING_OBSIDIAN = register("crying_obsidian", new Block());
    public static final Block HONEY_BLOCK = register("honey_block", new Block());
    public static final Block CAVE_VINES = register("cave_vines",
            noCollision(new Block(BlockStateProperties.AGE_25, BlockStateProperties.BERRIES)));
    public static final Block CAVE_VINES_PLANT = register("cave_vines_plant",
            noCollision(new Block(BlockStateProperties.BERRIES)));
    /**
     * Marked collision-free here; in the game powder snow keeps collision, and its shape depends
     * on the entity, for example one wearing leather boots.
     */
    public static final Block POWDER_SNOW = register("powder_snow", noCollision(new PowderSnowBlock()));

    private Blocks() {
    }

    /** Loads this class, so every block and state is registered. */
    public static void bootstrap() {
    }

    private static Block register(String name, Block block) {
        block.name = "minecraft:" + name;
        BuiltInRegistries.BLOCK.register(Identifier.withDefaultNamespace(name), block);
        // States are numbered in registration order over only the blocks listed here, so past air
        // (0) and stone (1) the ids differ from the game's; grass_block's two states get 2 and 3.
        for (BlockState state : block.getStateDefinition().getPossibleStates()) Block.BLOCK_STATE_REGISTRY.add(state);
        return block;
    }

    private static Block air(Block block) {
        block.air = true;
        block.collision = false;
        block.destroyTime = 0;
        return block;
    }

    private static Block noCollision(Block block) {
        block.collision = false;
        return block;
    }

    private static Block unbreakable(Block block) {
        block.destroyTime = -1;
        return block;
    }
}
