package dev.talrorix.bridge;

import dev.talrorix.session.ServerTarget;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.Connection;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;

/**
 * Text and cancel-button settings for the connect screen of a transfer connection, registered per
 * {@link Connection} while the transfer runs.
 */
public final class TransferProgress {
	/**
	 * 100 ticks, which is 5 seconds at 20 ticks per second.
	 */
	static final int DEFAULT_CANCEL_DELAY_TICKS = 20 * 5;

	/** The progress of each connection with a transfer in flight. */
	private static final Map<Connection, TransferProgress> ACTIVE = new ConcurrentHashMap<>();

	private final ServerTarget target;
	private final Component heading;
	private final @Nullable Component body;
	private final Component cancelText;
	private final boolean cancelVisible;
	private final int cancelDelayTicks;
	// The current step, shown under the optional body.
	private volatile Component status;

	TransferProgress(final ServerTarget target, final @Nullable Component title, final @Nullable Component body, final @Nullable Component cancelText, final boolean cancelVisible, final int cancelDelayTicks) {
		this.target = target;
		// The target's toString fills the %s of the default heading.
		this.heading = title != null ? title : Component.translatableWithFallback("talrorix.bridge.transfer.heading", "Transferring to %s", target.toString());
		this.body = body;
		this.cancelText = cancelText != null ? cancelText : CommonComponents.GUI_DISCONNECT;
		this.cancelVisible = cancelVisible;
		// A negative delay is clamped to zero.
		this.cancelDelayTicks = Math.max(0, cancelDelayTicks);
		this.status = Component.translatableWithFallback("talrorix.bridge.transfer.connecting", "Connecting...");
	}

	/** The progress of the transfer running on {@code connection}, if any. */
	public static @Nullable TransferProgress of(final Connection connection) {
		// A null connection yields null instead of reaching the map, which rejects null keys.
		return connection == null ? null : ACTIVE.get(connection);
	}

	/** Registers the progress for a connection. */
	static void start(final Connection connection, final TransferProgress progress) {
		// A second start for the same connection replaces the earlier progress. The entry stays
		// until clear is called.
		ACTIVE.put(connection, progress);
	}

	/** Drops the progress registered for a connection. */
	static void clear(final Connection connection) {
		if (connection != null) {
			ACTIVE.remove(connection);
		}
	}

	/** Swaps in the current step. */
	void status(final Component status) {
		// Written from the session listener while the screen reads body(); the field is volatile
		// so each read sees the latest step.
		this.status = status;
	}

	public ServerTarget target() {
		return target;
	}

	/** The screen's title, shown above {@link #body()}. */
	public Component heading() {
		return heading;
	}

	/** The text under {@link #heading()}: the custom body, if any, followed by the current status. */
	public Component body() {
		// The volatile field is read once, so the body is built from a single status value.
		final Component current = status;

		return body == null ? current : Component.empty().append(body).append("\n").append(current);
	}

	/** The cancel button's label (vanilla's "Disconnect" by default). */
	public Component cancelText() {
		return cancelText;
	}

	public boolean cancelVisible() {
		return cancelVisible;
	}

	public int cancelDelayTicks() {
		return cancelDelayTicks;
	}
}
