package dev.talrorix.bridge;

import dev.talrorix.Talrorix;
import dev.talrorix.bedrock.BedrockListener;
import dev.talrorix.bedrock.ConnectStage;
import dev.talrorix.debug.DebugStats;
import dev.talrorix.mixin.bridge.ConnectScreenAccessor;
import dev.talrorix.session.TalrorixSession;
import dev.talrorix.translate.join.DisconnectMessages;
import dev.talrorix.translate.join.JoinController;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.ConnectScreen;
import net.minecraft.network.chat.Component;

import org.cloudburstmc.protocol.bedrock.data.DisconnectFailReason;
import org.cloudburstmc.protocol.bedrock.packet.BedrockPacket;
import org.jspecify.annotations.Nullable;

/**
 * The {@link BedrockListener} for one Bedrock join: the Bedrock packets drive
 * {@link JoinController}, stage changes are shown on the connect screen, and a watchdog abandons
 * the connect when no progress is made for {@link #STALL_MS}.
 */
final class SessionListener implements BedrockListener {
	/** Silence after which a connect is judged dead. */
	static final long STALL_MS = 60_000L;

	/** Schedules the stall check. */
	interface Watchdog {
		void schedule(long delayMs, Runnable task);
	}

	/**
	 * Volatile so that a replaced watchdog is seen by every thread that arms. By default the task
	 * runs after the delay on CompletableFuture's delayed executor.
	 */
	static volatile Watchdog watchdog = (delayMs, task) -> CompletableFuture.delayedExecutor(delayMs, TimeUnit.MILLISECONDS).execute(task);

	private final TalrorixSession session;
	private final Minecraft minecraft;
	private final @Nullable ConnectScreen screen;
	private final @Nullable TransferProgress progress;
	/**
	 * Each arm takes a new step; a scheduled check acts only if the counter still equals the step
	 * it was armed with.
	 */
	private final AtomicInteger steps = new AtomicInteger();
	private volatile @Nullable ConnectStage stage;

	SessionListener(final TalrorixSession session, final Minecraft minecraft, final @Nullable ConnectScreen screen, final @Nullable TransferProgress progress) {
		this.session = session;
		this.minecraft = minecraft;
		this.screen = screen;
		this.progress = progress;
	}

	/** Arms the watchdog for the connect this listener serves. */
	void watch() {
		arm();
	}

	@Override
	public void onStage(final ConnectStage stage) {
		// The stage is stored before arming, so arm sees the new stage and skips scheduling during
		// pack stages.
		this.stage = stage;
		arm();
		DebugStats.note("bridge.stage", stage.name());

		final Component text = Component.translatableWithFallback(stage.translationKey(), stage.english());

		if (progress != null) {
			progress.status(text);
		}

		// Show the stage on the connect screen while it is still the one displayed.
		if (screen != null && minecraft != null) {
			// Screen updates must run on the client thread; by then another screen may have
			// replaced this one.
			minecraft.execute(() -> {
				if (minecraft.gui.screen() == screen) {
					((ConnectScreenAccessor) screen).talrorix$updateStatus(text);
				}
			});
		}
	}

	/**
	 * Re-arms the watchdog; any newer arm makes the earlier checks void. While resource packs are
	 * being handled no check is scheduled.
	 */
	private void arm() {
		// The counter is raised even when no check is scheduled. Entering a pack stage therefore
		// voids any pending check, and there is no timeout until the next stage.
		final int step = steps.incrementAndGet();
		final @Nullable ConnectStage at = stage;

		if (at == ConnectStage.RESOURCE_PACKS || at == ConnectStage.DOWNLOADING_PACKS) {
			return;
		}

		watchdog.schedule(STALL_MS, () -> stalled(step, at));
	}

	private void stalled(final int step, final @Nullable ConnectStage at) {
		// Only give up when nothing happened since this check was armed and the game has not started.
		if (steps.get() != step || session.isClosed() || session.startGame() != null) {
			return;
		}

		final String where = at == null ? "starting" : at.name();

		// STALL_MS / 1000 logs as 60 s.
		Talrorix.LOG.warn("Bedrock join to {} made no progress for {} s ({}); giving up", session.target(), STALL_MS / 1000, where);
		DebugStats.inc("bridge.connectStalls");
		DebugStats.note("bridge.connectStall", where);

		onSessionThread(() -> {
			// Checked again because the session may close or start the game before this task runs.
			if (!session.isClosed() && session.startGame() == null) {
				final Component text = DisconnectMessages.text(session, "disconnectionScreen.timeout", true);

				session.disconnect(BedrockConnect.connectFailure(session, progress, text));
			}
		});
	}

	@Override
	public void onPacket(final BedrockPacket packet) {
		DebugStats.inc("bridge.bedrockIn");

		try {
			JoinController.onBedrock(session, packet);
		} catch (final Throwable t) {
			Talrorix.LOG.error("Failed to handle Bedrock {}", packet.getPacketType(), t);
		}
	}

	@Override
	public void onDisconnect(final String reason, final boolean translatable, final boolean byServer) {
		// This overload reports the fail reason as UNKNOWN.
		onDisconnect(reason, translatable, byServer, DisconnectFailReason.UNKNOWN);
	}

	@Override
	public void onDisconnect(final String reason, final boolean translatable, final boolean byServer, final DisconnectFailReason failReason) {
		// Noted even when the session is already closed; a null fail reason is omitted.
		DebugStats.note("bridge.bedrockClosed", (byServer ? "server: " : "local: ") + reason + (failReason == null ? "" : " (" + failReason + ")"));

		// Kicks are counted and a disconnect issued only for a session that is still open.
		if (session.isClosed()) return;
		if (byServer) DebugStats.inc("session.kicks");

		onSessionThread(() -> {
			final Component text = DisconnectMessages.text(session, reason, translatable);

			// Before the game has started this is a failed connect; afterwards a plain disconnect.
			session.disconnect(session.startGame() == null ? BedrockConnect.connectFailure(session, progress, text) : text);
		});
	}

	/** Runs the task on the session's executor unless already there or no Bedrock connection exists. */
	private void onSessionThread(final Runnable task) {
		// With no Bedrock connection, the task runs inline on the calling thread.
		if (session.bedrock() == null || session.onSessionThread()) {
			task.run();
		} else {
			try {
				session.executor().execute(task);
			} catch (final RejectedExecutionException e) {
				// The executor is shut down; run the task here instead.
				task.run();
			}
		}
	}
}
