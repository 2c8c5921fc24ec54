/*
 * Mixin generates these methods at load time. Four accessors read or replace private ConnectScreen
 * fields, and one invoker calls the screen's private updateStatus method.
 */
package dev.talrorix.mixin.bridge;

import net.minecraft.client.gui.screens.ConnectScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

/** Accessors for otherwise-private connect screen state. */
@Mixin(ConnectScreen.class)
public interface ConnectScreenAccessor {
	/**
	 * Only a setter is generated for connection, so this interface can replace the screen's
	 * connection but cannot read it back.
	 */
	@Accessor("connection")
	void talrorix$setConnection(Connection connection);

	@Accessor("aborted")
	boolean talrorix$aborted();

	@Accessor("parent")
	Screen talrorix$parent();

	@Accessor("connectFailedTitle")
	Component talrorix$connectFailedTitle();

	@Invoker("updateStatus")
	void talrorix$updateStatus(Component message);
}
