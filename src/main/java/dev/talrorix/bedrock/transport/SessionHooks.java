package dev.talrorix.bedrock.transport;

import io.netty.channel.Channel;

import org.cloudburstmc.protocol.bedrock.BedrockClientSession;

/**
 * The two callbacks an Xbox Live transport session reports to its owner:
 * one when the Netty pipeline exists and one when the Bedrock client session
 * starts.
 */
public interface SessionHooks {
    void pipelineReady(Channel channel);

    /**
     * Receives the Bedrock client session once it has started.
     */
    void sessionStarted(BedrockClientSession session);
}
