/*
 * Supplies the lectern book to Java from the open container's Bedrock block-entity NBT. book reads
 * the nested book compound and localizes it, falling back to an empty stack. onOpened sends that
 * book to Java slot 0 and the page as data property 0.
 */
package dev.talrorix.translate.inventory;

import dev.talrorix.translate.item.ItemTranslator;

import net.minecraft.network.protocol.game.ClientboundContainerSetDataPacket;
import net.minecraft.network.protocol.game.ClientboundContainerSetSlotPacket;
import net.minecraft.world.item.ItemStack;

import org.cloudburstmc.nbt.NbtMap;

/** Bedrock exposes the lectern book as block-entity NBT. Java receives the
 * same content through ordinary lectern container/data packets. */
final class Lecterns {
	private Lecterns() {}

	/**
	 * Returns empty when there is no block entity or its book entry is not a compound.
	 */
	static ItemStack book(InventoryTracker tracker, OpenContainer open) {
		NbtMap block = open.blockEntity;
		if (block != null && block.get("book") instanceof NbtMap book) {
			return InventoryTracker.local(ItemTranslator.fromNbtItem(tracker.session, book));
		}
		return ItemStack.EMPTY;
	}

	static void onOpened(InventoryTracker tracker, OpenContainer open) {
		NbtMap block = open.blockEntity;
		// A missing or non-numeric page defaults to 0.
		int page = block != null && block.get("page") instanceof Number value ? value.intValue() : 0;
		tracker.session.sendJava(new ClientboundContainerSetSlotPacket(
				open.javaId, tracker.nextStateId(), 0, book(tracker, open)));
		// The Java value is twice the Bedrock page, e.g. page 3 sends 6.
		tracker.session.sendJava(new ClientboundContainerSetDataPacket(open.javaId, 0, page * 2));
	}
}
