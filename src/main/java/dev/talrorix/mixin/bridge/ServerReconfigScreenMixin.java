/*
 * Hooks the reconfiguration screen's init and tick. init looks up a TransferProgress for the
 * screen's connection and, when one exists, builds its own layout in place of vanilla's. tick
 * repeats that lookup to pick up a replacement progress object, gate the cancel button, and
 * refresh the body text. The unique fields hold the widgets built in init and the last body shown,
 * so tick can tell when a relayout is needed.
 */
package dev.talrorix.mixin.bridge;

import dev.talrorix.bridge.TransferProgress;

import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.MultiLineTextWidget;
import net.minecraft.client.gui.components.StringWidget;
import net.minecraft.client.gui.layouts.LinearLayout;
import net.minecraft.client.gui.screens.ConnectScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.multiplayer.ServerReconfigScreen;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * While a transfer is in progress, replaces the reconfiguration screen layout
 * with the transfer's heading, body text and cancel button, and keeps them
 * updated every tick. The cancel button reuses vanilla's disconnect button.
 */
@Mixin(ServerReconfigScreen.class)
public abstract class ServerReconfigScreenMixin extends Screen {

	@Shadow @Final private Connection connection;
	@Shadow private Button disconnectButton;
	@Shadow private int delayTicker;
	@Shadow @Final private LinearLayout layout;

	@Unique private StringWidget talrorix$heading;
	@Unique private MultiLineTextWidget talrorix$body;
	@Unique private TransferProgress talrorix$progress;
	/**
	 * Last body text given to the body widget; null forces the next tick to set the message and
	 * relayout.
	 */
	@Unique private Component talrorix$shown;

	protected ServerReconfigScreenMixin(Component title) {
		super(title);
	}

	@Inject(method = "init", at = @At("HEAD"), cancellable = true)
	private void talrorix$transferLayout(CallbackInfo ci) {
		TransferProgress progress = TransferProgress.of(this.connection);
		if (progress == null) return;

		// Cancelling skips vanilla's init altogether, so every widget, including disconnectButton,
		// must be created and registered here.
		ci.cancel();
		this.talrorix$progress = progress;
		this.layout.defaultCellSetting().alignHorizontallyCenter().padding(6);
		this.layout.addChild(new StringWidget(this.title, this.font));
		this.talrorix$heading = this.layout.addChild(new StringWidget(progress.heading(), this.font));
		this.talrorix$shown = progress.body();
		// Wrap width is the screen width minus 50, but at least 100; for a 120-wide screen,
		// max(100, 70) gives 100.
		this.talrorix$body = this.layout.addChild(new MultiLineTextWidget(this.talrorix$shown, this.font)
				.setMaxWidth(Math.max(100, this.width - 50))
				.setCentered(true));
		this.disconnectButton = this.layout.addChild(
				Button.builder(progress.cancelText(), button -> this.connection.disconnect(ConnectScreen.ABORT_CONNECTION)).build());
		// Starts inactive; tick enables it once delayTicker reaches the progress's
		// cancelDelayTicks.
		this.disconnectButton.active = false;
		this.disconnectButton.visible = progress.cancelVisible();
		this.layout.arrangeElements();
		// Widgets are registered only after arrangeElements, so they are added with their computed
		// positions.
		this.layout.visitWidgets(widget -> this.addRenderableWidget(widget));
		this.repositionElements();
	}

	@Inject(method = "tick", at = @At("TAIL"))
	private void talrorix$transferTick(CallbackInfo ci) {
		// Null fields mean init took the vanilla path, so this tick adds nothing.
		if (this.talrorix$progress == null || this.talrorix$body == null) return;
		TransferProgress progress = TransferProgress.of(this.connection);
		// A different progress object for this connection replaces the old one; clearing
		// talrorix$shown forces the body to be redrawn below.
		if (progress != null && progress != this.talrorix$progress) {
			this.talrorix$progress = progress;
			this.talrorix$heading.setMessage(progress.heading());
			this.disconnectButton.setMessage(progress.cancelText());
			this.disconnectButton.visible = progress.cancelVisible();
			this.talrorix$shown = null;
		}

		// A hidden button's active state is left untouched. For example, with cancelDelayTicks of
		// 40 the button becomes usable on the tick where delayTicker reaches 40.
		if (this.disconnectButton.visible)
			this.disconnectButton.active = this.delayTicker >= this.talrorix$progress.cancelDelayTicks();

		Component body = this.talrorix$progress.body();
		// Compared with equals rather than identity, so a progress that returns a fresh but equal
		// Component each tick does not trigger a relayout every tick.
		if (!body.equals(this.talrorix$shown)) {
			this.talrorix$shown = body;
			this.talrorix$body.setMessage(body);
			this.layout.arrangeElements();
			this.repositionElements();
		}
	}
}
