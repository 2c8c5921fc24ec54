/*
 * Gives debug-rig code access to a container menu's list of data slots by casting the menu to this
 * interface.
 */
package dev.talrorix.mixin.debug;

import java.util.List;

import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.DataSlot;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(AbstractContainerMenu.class)
public interface AbstractContainerMenuAccessor {
    /**
     * Returns what the menu's dataSlots field holds.
     */
    @Accessor("dataSlots")
    List<DataSlot> talrorix$rigDataSlots();
}
