// Replacement for the CloudburstMC Protocol library (not served here): only what the mod uses.
package org.cloudburstmc.protocol.bedrock.netty;

import io.netty.buffer.ByteBuf;
import io.netty.util.AbstractReferenceCounted;
import io.netty.util.ReferenceCountUtil;
import io.netty.util.ReferenceCounted;

import org.cloudburstmc.protocol.bedrock.packet.BedrockPacket;

/** One packet on its way through the pipeline: the packet, its id and sub-clients, and its encoded bytes. */
public final class BedrockPacketWrapper extends AbstractReferenceCounted {
    private int packetId;
    private int senderSubClientId;
    private int targetSubClientId;
    private BedrockPacket packet;
    private ByteBuf packetBuffer;

    private BedrockPacketWrapper() {
    }

    public static BedrockPacketWrapper create(int packetId, int senderSubClientId, int targetSubClientId,
                                              BedrockPacket packet, ByteBuf packetBuffer) {
        // A new wrapper is built on every call in this stub, whereas the library draws wrappers
        // from a Netty Recycler pool and recycles them once deallocated.
        BedrockPacketWrapper wrapper = new BedrockPacketWrapper();
        wrapper.packetId = packetId;
        wrapper.senderSubClientId = senderSubClientId;
        wrapper.targetSubClientId = targetSubClientId;
        wrapper.packet = packet;
        wrapper.packetBuffer = packetBuffer;
        return wrapper;
    }

    public int getSenderSubClientId() {
        return senderSubClientId;
    }

    public int getTargetSubClientId() {
        return targetSubClientId;
    }

    public BedrockPacket getPacket() {
        return packet;
    }

    @Override
    protected void deallocate() {
        ReferenceCountUtil.safeRelease(packet);
        if (packetBuffer != null) {
            packetBuffer.release();
        }
        packet = null;
        packetBuffer = null;
    }

    @Override
    public ReferenceCounted touch(Object hint) {
        return this;
    }

    @Override
    public String toString() {
        return "BedrockPacketWrapper(" + packetId + ", " + packet + ")";
    }
}
