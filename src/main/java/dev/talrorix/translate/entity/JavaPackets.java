/*
 * Builds vanilla clientbound packets from raw field values. Each builder writes the fields into a
 * small heap buffer in the order and encoding its packet's stream codec reads them, then decodes
 * the packet from that buffer. The buffer is released in a finally block, so it is freed even when
 * decoding throws. The player-info builder takes another route: it constructs the packet with no
 * entries and sets them through a mixin accessor.
 */
package dev.talrorix.translate.entity;

import dev.talrorix.mixin.entity.PlayerInfoUpdatePacketAccessor;

import io.netty.buffer.Unpooled;

import java.util.EnumSet;
import java.util.List;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.game.ClientboundAnimatePacket;
import net.minecraft.network.protocol.game.ClientboundEntityEventPacket;
import net.minecraft.network.protocol.game.ClientboundPlayerInfoUpdatePacket;
import net.minecraft.network.protocol.game.ClientboundRotateHeadPacket;
import net.minecraft.network.protocol.game.ClientboundSetEntityLinkPacket;
import net.minecraft.network.protocol.game.ClientboundSetPassengersPacket;
import net.minecraft.util.Mth;

public final class JavaPackets {

	private JavaPackets() {}

	private static FriendlyByteBuf buffer() {
		// The 16-byte capacity is only a starting size; an unpooled heap buffer grows as writes
		// need.
		return new FriendlyByteBuf(Unpooled.buffer(16));
	}

	public static ClientboundEntityEventPacket entityEvent(int entityId, byte event) {
		var buf = buffer();
		// The entity id goes out as a fixed four-byte int here, unlike the var-int ids in animate
		// and rotateHead.
		buf.writeInt(entityId);
		buf.writeByte(event);
		try {
			return ClientboundEntityEventPacket.STREAM_CODEC.decode(buf);
		} finally {
			buf.release();
		}
	}

	public static ClientboundAnimatePacket animate(int entityId, int action) {
		var buf = buffer();
		buf.writeVarInt(entityId);
		buf.writeByte(action);
		try {
			return ClientboundAnimatePacket.STREAM_CODEC.decode(buf);
		} finally {
			buf.release();
		}
	}

	/** Packs the yaw in degrees into a byte and delegates. */
	public static ClientboundRotateHeadPacket rotateHead(int entityId, float headYaw) {
		return rotateHead(entityId, Mth.packDegrees(headYaw));
	}

	public static ClientboundRotateHeadPacket rotateHead(int entityId, byte packedHeadYaw) {
		var buf = buffer();
		buf.writeVarInt(entityId);
		buf.writeByte(packedHeadYaw);
		try {
			return ClientboundRotateHeadPacket.STREAM_CODEC.decode(buf);
		} finally {
			buf.release();
		}
	}

	public static ClientboundSetPassengersPacket setPassengers(int vehicleId, int[] passengers) {
		var buf = buffer();
		buf.writeVarInt(vehicleId);
		// writeVarIntArray writes the array length before the ids, so an empty array gives a
		// packet with no passengers.
		buf.writeVarIntArray(passengers);
		try {
			return ClientboundSetPassengersPacket.STREAM_CODEC.decode(buf);
		} finally {
			buf.release();
		}
	}

	public static ClientboundSetEntityLinkPacket leash(int leashedId, int holderId) {
		var buf = buffer();
		// Both ids are fixed four-byte ints.
		buf.writeInt(leashedId);
		buf.writeInt(holderId);
		try {
			return ClientboundSetEntityLinkPacket.STREAM_CODEC.decode(buf);
		} finally {
			buf.release();
		}
	}

	/** Builds the packet with no entries, then sets the entries through the accessor. */
	public static ClientboundPlayerInfoUpdatePacket playerInfo(
			EnumSet<ClientboundPlayerInfoUpdatePacket.Action> actions,
			List<ClientboundPlayerInfoUpdatePacket.Entry> entries) {
		// Copying the action set and the entry list keeps later changes to the caller's
		// collections out of the packet.
		var packet = new ClientboundPlayerInfoUpdatePacket(
				EnumSet.copyOf(actions), List.of());
		((PlayerInfoUpdatePacketAccessor) packet).talrorix$setEntries(List.copyOf(entries));
		return packet;
	}
}
