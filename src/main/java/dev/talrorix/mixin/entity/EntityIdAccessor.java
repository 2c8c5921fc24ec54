package dev.talrorix.mixin.entity;

import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Raw access to {@link Entity}'s {@code id} field. */
@Mixin(Entity.class)
public interface EntityIdAccessor {
	/**
	 * Reads the field itself rather than going through getId().
	 */
	@Accessor("id")
	int talrorix$rawId();
}
