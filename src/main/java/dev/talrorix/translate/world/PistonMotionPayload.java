/*
 * Carries one piston motion to the mod client, where ClientPistons turns it into a moving-piston
 * block entity. movedState, direction, extending and source are passed unchanged to
 * MovingPistonBlock.
 */
package dev.talrorix.translate.world;

import dev.talrorix.bridge.TalrorixPayload;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.level.block.state.BlockState;

/** One piston motion for the mod client to animate. */
public record PistonMotionPayload(BlockPos pos, BlockState movedState, Direction direction, boolean extending,
		boolean source) implements TalrorixPayload {
	public static final CustomPacketPayload.Type<PistonMotionPayload> TYPE = TalrorixPayload.type("piston_motion");

	@Override
	public CustomPacketPayload.Type<PistonMotionPayload> type() {
		return TYPE;
	}
}
