/*
 * Sets up a Bedrock client channel over RakNet with the base initializer's pipeline, adding only
 * two callbacks: SessionHooks is told when the pipeline is complete and when the session starts.
 */
package dev.talrorix.bedrock.transport;

import io.netty.channel.Channel;

import org.cloudburstmc.protocol.bedrock.BedrockClientSession;
import org.cloudburstmc.protocol.bedrock.netty.initializer.BedrockClientInitializer;

/**
 * RakNet client initializer that reports the finished pipeline and the started session to
 * {@link SessionHooks}.
 */
public final class TalrorixRakInitializer extends BedrockClientInitializer {

    private final SessionHooks hooks;

    public TalrorixRakInitializer(SessionHooks hooks) {
        this.hooks = hooks;
    }

    @Override
    protected void postInitChannel(Channel channel) throws Exception {
        // Runs first so the hooks receive a fully built pipeline.
        super.postInitChannel(channel);
        hooks.pipelineReady(channel);
    }

    @Override
    protected void initSession(BedrockClientSession session) {
        hooks.sessionStarted(session);
    }
}
