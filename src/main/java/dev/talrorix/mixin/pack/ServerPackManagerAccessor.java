/*
 * Mixin implements this on ServerPackManager, so casting a manager exposes its private
 * packPromptStatus as a plain getter.
 */
package dev.talrorix.mixin.pack;

import net.minecraft.client.resources.server.ServerPackManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Reads the pack manager's current prompt status. */
@Mixin(ServerPackManager.class)
public interface ServerPackManagerAccessor {
    @Accessor("packPromptStatus")
    ServerPackManager.PackPromptStatus talrorix$promptStatus();
}
