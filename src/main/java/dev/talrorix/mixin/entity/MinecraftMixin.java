/*
 * Runs as the game client's constructor finishes. It counts the entity data fields from
 * DataFields.all() whose accessor is null and logs one error with that count when any are missing.
 */
package dev.talrorix.mixin.entity;

import dev.talrorix.Talrorix;
import dev.talrorix.translate.entity.DataFields;

import net.minecraft.client.Minecraft;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Startup health check that the entity-translation data fields resolved to real accessors. */
@Mixin(Minecraft.class)
public abstract class MinecraftMixin {

	/**
	 * TAIL places this after the constructor's other statements, once the client object is built.
	 */
	@Inject(method = "<init>", at = @At("TAIL"))
	private void talrorix$resolveEntityData(CallbackInfo ci) {
		int missing = 0;
		for (DataFields.DataField<?> field : DataFields.all()) {
			if (field.accessor() == null) missing++;
		}
		// A zero count logs nothing. A count of 3 logs a single error naming 3 fields.
		if (missing > 0) {
			Talrorix.LOG.error("{} entity data fields could not be resolved; those values are not translated", missing);
		}
	}
}
