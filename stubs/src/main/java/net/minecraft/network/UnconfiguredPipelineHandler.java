// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.network;

import io.netty.channel.ChannelHandlerContext;

public final class UnconfiguredPipelineHandler {
    private UnconfiguredPipelineHandler() {
    }

    @FunctionalInterface
    public interface InboundConfigurationTask {
        void run(ChannelHandlerContext context);
    }

    @FunctionalInterface
    public interface OutboundConfigurationTask {
        void run(ChannelHandlerContext context);
    }
}
