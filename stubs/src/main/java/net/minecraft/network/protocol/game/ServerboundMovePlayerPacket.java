// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.network.protocol.game;

import net.minecraft.network.PacketListener;
import net.minecraft.network.protocol.Packet;

/**
 * These move packets carry no position, rotation or on-ground data in this stub, unlike the
 * game's, whose subclasses are built from those values.
 */
public abstract class ServerboundMovePlayerPacket implements Packet<PacketListener> {
    public static class Pos extends ServerboundMovePlayerPacket {
    }

    public static class PosRot extends ServerboundMovePlayerPacket {
    }

    public static class Rot extends ServerboundMovePlayerPacket {
    }

    public static class StatusOnly extends ServerboundMovePlayerPacket {
    }
}
