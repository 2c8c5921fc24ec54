package dev.talrorix.bridge;

import io.netty.channel.ChannelDuplexHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPromise;

import net.minecraft.network.UnconfiguredPipelineHandler;
import net.minecraft.network.protocol.Packet;

/**
 * Sits in the unconfigured client pipeline while packets pass as objects.
 *
 * <p>Inbound, a terminal packet turns auto-read off so nothing further is read past it. Outbound,
 * the pipeline configuration tasks are completed here instead of being written down the chain:
 * an inbound task turns auto-read back on, an outbound task is simply marked done. Everything else
 * is passed on unchanged.
 */
final class ObjectPipe extends ChannelDuplexHandler {
	@Override
	public void channelRead(final ChannelHandlerContext ctx, final Object msg) {
		// Turning auto-read off before passing the terminal packet on stops the channel reading
		// past it. Reading resumes only when an inbound configuration task is written through this
		// handler.
		if (msg instanceof final Packet<?> packet && packet.isTerminal()) {
			ctx.channel().config().setAutoRead(false);
		}

		ctx.fireChannelRead(msg);
	}

	@Override
	public void write(final ChannelHandlerContext ctx, final Object msg, final ChannelPromise promise) {
		if (msg instanceof UnconfiguredPipelineHandler.InboundConfigurationTask) {
			// Resume reading once the inbound side has been reconfigured.
			ctx.channel().config().setAutoRead(true);
			// The task is consumed here and never written further, so its promise is completed
			// here.
			promise.trySuccess();
		} else if (msg instanceof UnconfiguredPipelineHandler.OutboundConfigurationTask) {
			promise.trySuccess();
		} else {
			ctx.write(msg, promise);
		}
	}
}
