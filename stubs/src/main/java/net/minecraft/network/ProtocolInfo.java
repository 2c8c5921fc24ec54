// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import java.util.List;
import java.util.function.Function;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketType;

public interface ProtocolInfo<T extends PacketListener> {
    StreamCodec<ByteBuf, Packet<? super T>> codec();

    Details details();

    interface Details {
        void listPackets(PacketVisitor visitor);

        @FunctionalInterface
        interface PacketVisitor {
            void accept(PacketType<?> type, int id);
        }
    }

    /** A protocol template: its packet list, bound to a buffer decorator to give a protocol. */
    record Unbound<T extends PacketListener, B>(List<PacketType<?>> packets) {
        public Details details() {
            return visitor -> {
                for (int i = 0; i < packets.size(); i++) visitor.accept(packets.get(i), i);
            };
        }

        /**
         * The decorator is ignored.
         */
        public ProtocolInfo<T> bind(Function<ByteBuf, B> decorator) {
            return of(details());
        }
    }

    static <T extends PacketListener> ProtocolInfo<T> of(Details details) {
        return new ProtocolInfo<>() {
            public StreamCodec<ByteBuf, Packet<? super T>> codec() {
                // Writes nothing and decodes null, unlike Minecraft's codec, which reads and
                // writes packets by protocol id.
                return StreamCodec.of((buf, packet) -> {}, buf -> null);
            }

            public Details details() {
                return details;
            }
        };
    }
}
