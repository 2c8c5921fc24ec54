// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.world.entity.decoration;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;

public class ItemFrame extends Entity {
    private static final EntityDataAccessor<ItemStack> DATA_ITEM = defineId(ItemFrame.class);
    private static final EntityDataAccessor<Integer> DATA_ROTATION = defineId(ItemFrame.class);

    private Direction direction = Direction.SOUTH;
    /**
     * Never changed, so getItem always gives EMPTY in this stub, whereas Minecraft reads the
     * synced item.
     */
    private ItemStack item = ItemStack.EMPTY;

    public BlockPos getPos() { return blockPosition(); }
    public Direction getDirection() { return direction; }
    public ItemStack getItem() { return item; }
}
