// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.world.level.block.entity;

public final class BlockEntityType<T extends BlockEntity> {
    public static final BlockEntityType<BlockEntity> CHEST = new BlockEntityType<>("minecraft:chest");
    public static final BlockEntityType<BlockEntity> BANNER = new BlockEntityType<>("minecraft:banner");
    public static final BlockEntityType<BlockEntity> PISTON = new BlockEntityType<>("minecraft:piston");
    public static final BlockEntityType<SignBlockEntity> SIGN = new BlockEntityType<>("minecraft:sign");
    public static final BlockEntityType<HangingSignBlockEntity> HANGING_SIGN =
            new BlockEntityType<>("minecraft:hanging_sign");

    private final String name;

    private BlockEntityType(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
