// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.network.protocol.game;

import net.minecraft.core.Holder;
import net.minecraft.network.PacketListener;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.Packet;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;

public record ClientboundSoundEntityPacket(
        Holder<SoundEvent> sound, SoundSource source, int id, float volume, float pitch,
        long seed) implements Packet<PacketListener> {
    public static final StreamCodec<RegistryFriendlyByteBuf, ClientboundSoundEntityPacket> STREAM_CODEC =
            StreamCodec.of((buf, packet) -> {
                SoundEvent.STREAM_CODEC.encode(buf, packet.sound());
                buf.writeEnum(packet.source());
                buf.writeVarInt(packet.id());
                buf.writeFloat(packet.volume());
                buf.writeFloat(packet.pitch());
                buf.writeLong(packet.seed());
            },
            buf -> new ClientboundSoundEntityPacket(SoundEvent.STREAM_CODEC.decode(buf),
                    buf.readEnum(SoundSource.class),
                    buf.readVarInt(), buf.readFloat(), buf.readFloat(), buf.readLong()));
}
