/*
 * Applies piston motion payloads on the mod client. register hooks apply into ClientPayloads for
 * PistonMotionPayload. apply then replaces the block entity at the payload's position with a newly
 * built moving-piston block entity, but only when a world is loaded and that block is already a
 * moving piston.
 */
package dev.talrorix.translate.world;

import dev.talrorix.bridge.ClientPayloads;
import dev.talrorix.debug.DebugStats;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.piston.MovingPistonBlock;
import net.minecraft.world.level.block.state.BlockState;

/** Mod-client piston motion packets: set moving-piston block entities for extension and retraction. */
public final class ClientPistons {
	private ClientPistons() {}

	static void register() {
		ClientPayloads.register(PistonMotionPayload.class, ClientPistons::apply);
	}

	static void apply(final PistonMotionPayload payload) {
		final Minecraft minecraft = Minecraft.getInstance();
		final ClientLevel level = minecraft.level;
		if (level == null) return;
		final BlockState current = level.getBlockState(payload.pos());
		// The new block entity is built from this current state, so the position must already hold
		// the moving-piston block. Otherwise the event is only counted.
		if (!current.is(Blocks.MOVING_PISTON)) {
			// Skip motion events whose block is no longer a moving piston.
			DebugStats.inc("world.pistonMotionsSkipped");
			return;
		}
		final BlockEntity moving = MovingPistonBlock.newMovingBlockEntity(payload.pos(), current, payload.movedState(),
				payload.direction(), payload.extending(), payload.source());
		level.setBlockEntity(moving);
		DebugStats.inc("world.pistonMotions");
	}
}
