/*
 * Gathers the extras for the next auth input packet: one-shot flags, block actions, an item use
 * transaction and an item stack request. clear empties all four, after each packet is built or
 * when input is dropped before spawn. The fields are public and mutable.
 */
package dev.talrorix.translate.movement;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.cloudburstmc.protocol.bedrock.data.PlayerAuthInputData;
import org.cloudburstmc.protocol.bedrock.data.PlayerBlockActionData;
import org.cloudburstmc.protocol.bedrock.data.inventory.itemstack.request.ItemStackRequest;
import org.cloudburstmc.protocol.bedrock.data.inventory.transaction.ItemUseTransaction;

public final class AuthInputState {
	public final Set<PlayerAuthInputData> oneShotFlags = EnumSet.noneOf(PlayerAuthInputData.class);
	public final List<PlayerBlockActionData> blockActions = new ArrayList<>();

	public void addFlag(PlayerAuthInputData flag) {
		this.oneShotFlags.add(flag);
	}

	/**
	 * Only one of each is held; setting it again replaces the earlier value.
	 */
	public ItemUseTransaction itemUseTransaction;
	public ItemStackRequest itemStackRequest;

	public void addBlockAction(PlayerBlockActionData action) {
		this.blockActions.add(action);
	}

	public void clear() {
		this.oneShotFlags.clear();
		this.blockActions.clear();
		this.itemUseTransaction = null;
		this.itemStackRequest = null;
	}
}
