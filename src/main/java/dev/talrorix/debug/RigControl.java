/*
 * Runs the test rig. start sets up logging and status, starts a daemon thread that polls cmd.txt,
 * and hooks the client tick, chat and lifecycle events. The poller parses lines into commands and
 * passes them over a concurrent queue. At the end of each client tick that queue is drained: abort
 * and status are handled at once and every other command becomes a pending task. Tasks run
 * strictly one after another, several per tick while each finishes at once, up to 64, but a task
 * still in progress holds back the rest until a later tick. About once a second the status is
 * rewritten and sound is muted again.
 */
package dev.talrorix.debug;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import dev.talrorix.Talrorix;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.OptionInstance;
import net.minecraft.client.gui.screens.DisconnectedScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.sounds.SoundSource;

/**
 * Drives the test rig from a command file polled on a daemon thread, and mirrors its state to disk.
 */
public final class RigControl {
	/** Delay between polls of the command file. */
	private static final int POLL_MS = 200;
	/** Upper bound on tasks run in a single client tick. */
	private static final int MAX_COMMANDS_PER_TICK = 64;
	/**
	 * Nulls are serialized, so fields such as an empty current task still appear in the status
	 * JSON.
	 */
	private static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();

	/**
	 * Makes start take effect once; the flag stays set even when directory creation fails, leaving
	 * the rig inactive.
	 */
	private static final AtomicBoolean STARTED = new AtomicBoolean();
	/**
	 * The only handoff between the poll thread and the client thread.
	 */
	private static final Queue<RigCommand> INBOX = new ConcurrentLinkedQueue<>();

	/**
	 * Volatile so any thread calling active or grabsMouse sees the value that start sets.
	 */
	private static volatile boolean active;
	private static RigLog log;
	private static RigStatus status;

	/**
	 * Touched only from the client tick thread.
	 */
	private static final Deque<RigTasks.Task> pending = new ArrayDeque<>();
	private static RigTasks.Task current;
	private static int tickCount;

	private static long lastStatusMs;
	private static String lastScreen = "";
	private static boolean wasInWorld;

	private RigControl() {
	}

	public static boolean active() {
		return active;
	}

	/**
	 * True while the rig is active, a player is in a world, no screen is open and the window is not focused.
	 */
	public static boolean grabsMouse() {
		if (!active) {
			return false;
		}
		Minecraft mc = Minecraft.getInstance();
		return mc != null && mc.player != null && mc.gui.screen() == null && !mc.isWindowActive();
	}

	static int tickCount() {
		return tickCount;
	}

	static void start(Path dir) {
		if (!STARTED.compareAndSet(false, true)) {
			return;
		}
		try {
			Files.createDirectories(dir);
		} catch (Exception e) {
			Talrorix.LOG.error("Rig directory {} is unusable", dir, e);
			return;
		}
		log = new RigLog(dir);
		status = new RigStatus();
		active = true;
		log.line("info rig started pid=" + ProcessHandle.current().pid() + " dir=" + dir);
		Talrorix.LOG.info("Talrorix test rig active in {}", dir);

		// Commands are read from cmd.txt inside the rig directory.
		Thread poller = new Thread(() -> poll(new CommandFile(dir.resolve("cmd.txt"))), "Talrorix rig poll");
		poller.setDaemon(true);
		poller.setPriority(Thread.MIN_PRIORITY);
		poller.start();

		ClientTickEvents.END_CLIENT_TICK.register(RigControl::onEndTick);

		ClientReceiveMessageEvents.GAME.register((message, overlay) -> {
			// Overlay messages are dropped and never reach the status or the log.
			if (overlay) {
				return; // Overlay messages are not recorded.
			}
			String text = message.getString();
			status.chat(text);
			log.line("chat " + text);
		});
		ClientReceiveMessageEvents.CHAT.register((message, signed, sender, params, receptionTimestamp) -> {
			String text = message.getString();
			status.chat(text);
			log.line("chat " + text);
		});
		// Mutes sound and signals readiness once the client has started.
		ClientLifecycleEvents.CLIENT_STARTED.register(mc -> {
			mute(mc);
			log.line("ready");
		});
		// Flush the log on clean exit.
		ClientLifecycleEvents.CLIENT_STOPPING.register(mc -> {
			log.line("info client stopping");
			log.flush();
		});
	}

	private static void poll(CommandFile file) {
		// The counter moves only when an automatic id was used, so automatic ids run auto1, auto2
		// and so on without gaps.
		int autoId = 1;
		while (true) {
			try {
				Thread.sleep(POLL_MS);
				for (String line : file.poll()) {
					RigCommand command = RigCommand.parse(line, autoId);
					if (command == null) {
						continue;
					}
					if (command.id().startsWith("auto")) {
						autoId++;
					}
					INBOX.add(command);
				}
			} catch (InterruptedException e) {
				// An interrupt ends the poll thread, while any other failure is logged and polling
				// continues.
				return;
			} catch (Throwable t) {
				Talrorix.LOG.warn("Rig command poll failed", t);
			}
		}
	}

	private static void onEndTick(Minecraft mc) {
		tickCount++;
		RigCommand incoming;
		while ((incoming = INBOX.poll()) != null) {
			if (incoming.name().equals("abort")) {
				// Abort clears only what was queued before it; commands after it in the same drain
				// are queued as usual.
				abort(mc);
				log.ok(incoming.id(), "aborted");
				continue;
			}
			if (incoming.name().equals("status")) {
				// Answered immediately, never queued.
				writeStatus(mc);
				log.ok(incoming.id(), "status written");
				continue;
			}
			try {
				RigTasks.Task task = RigTasks.create(incoming);
				pending.addLast(task);
			} catch (RigCommand.RigError e) {
				// The recv line is logged here because a rejected command never reaches runTasks,
				// where recv is normally written.
				log.line("recv " + incoming.id() + " " + incoming.line());
				log.err(incoming.id(), e.getMessage());
			}
		}
		runTasks(mc);
		RigStalls.onEndTick();

		trackScreen(mc);
		long now = System.currentTimeMillis();
		if (now - lastStatusMs >= 1000) {
			lastStatusMs = now;
			mute(mc);
			writeStatus(mc);
		}
	}

	private static void runTasks(Minecraft mc) {
		// Tasks that finish in one tick let the loop start the next, so up to 64 can complete per
		// tick.
		for (int budget = MAX_COMMANDS_PER_TICK; budget > 0; budget--) {
			if (current == null) {
				current = pending.pollFirst();
				if (current == null) {
					return;
				}
				log.line("recv " + current.command.id() + " " + current.command.line());
			}
			RigTasks.Outcome outcome;
			try {
				outcome = current.tick(mc);
			} catch (RigCommand.RigError e) {
				outcome = RigTasks.Outcome.err(e.getMessage());
			} catch (Throwable t) {
				Talrorix.LOG.warn("Rig command {} failed", current.command.raw(), t);
				outcome = RigTasks.Outcome.err(t.getClass().getSimpleName() + ": " + t.getMessage());
			}
			// Null means still running. Age starts counting here, so a task with a timeout of 40
			// is cancelled on its 41st unfinished tick, and returning keeps later tasks waiting.
			if (outcome == null) {
				current.age++;
				if (current.age > current.timeoutTicks()) {
					cancel(mc, current);
					log.err(current.command.id(), "timeout after " + current.timeoutTicks() + " ticks");
					current = null;
				}
				return;
			}
			if (outcome.ok()) {
				log.ok(current.command.id(), outcome.detail());
			} else {
				// A failing task is cancelled so it can release keys; a successful one is not.
				cancel(mc, current);
				log.err(current.command.id(), outcome.detail());
			}
			current = null;
		}
	}

	private static void abort(Minecraft mc) {
		if (current != null) {
			cancel(mc, current);
			log.err(current.command.id(), "aborted");
			current = null;
		}
		for (RigTasks.Task task : pending) {
			log.err(task.command.id(), "aborted");
		}
		pending.clear();
		RigStalls.reset();
		// Releases every key mapping in case a cancelled task left one held.
		KeyMapping.releaseAll();
	}

	/** Records an event line in the log, once the rig has started. */
	static void event(String text) {
		// Before start the log does not exist yet, so events are dropped.
		if (log != null) {
			log.line("event " + text);
		}
	}

	private static void cancel(Minecraft mc, RigTasks.Task task) {
		try {
			// Cancel failures are logged and swallowed so that an abort or timeout always
			// finishes.
			task.cancel(mc);
		} catch (Throwable t) {
			Talrorix.LOG.warn("Rig command {} did not cancel cleanly", task.command.raw(), t);
		}
	}

	/**
	 * Logs screen changes by class simple name, writing a disconnect reason before the screen
	 * line, and logs joining or leaving a world on each change.
	 */
	private static void trackScreen(Minecraft mc) {
		Screen screen = mc.gui.screen();
		String name = screen == null ? "none" : screen.getClass().getSimpleName();
		if (!name.equals(lastScreen)) {
			lastScreen = name;
			if (screen instanceof DisconnectedScreen disconnected) {
				String reason = disconnected.getNarrationMessage().getString();
				status.disconnected(reason);
				log.line("event disconnected " + reason);
			}
			log.line("event screen " + name);
		}
		boolean inWorld = mc.player != null && mc.level != null;
		if (inWorld != wasInWorld) {
			wasInWorld = inWorld;
			log.line(inWorld ? "event joined dim=" + mc.level.dimension().identifier() : "event left");
		}
	}

	/**
	 * Errors are logged and not thrown, so a status failure never stops the tick.
	 */
	private static void writeStatus(Minecraft mc) {
		try {
			List<String> held = new ArrayList<>();
			for (String key : List.of("forward", "back", "left", "right", "jump", "sneak", "sprint", "use", "attack")) {
				if (RigTasks.keyMapping(mc.options, key).isDown()) {
					held.add(key);
				}
			}
			String currentId = current == null ? null : current.command.id() + " " + current.command.name();
			log.status(GSON.toJson(status.build(mc, tickCount, currentId, pending.size(), held)));
		} catch (Throwable t) {
			Talrorix.LOG.warn("Rig status failed", t);
		}
	}

	/**
	 * Runs at client start and every second, so master volume is set back to zero after any
	 * change, and the event is logged only when something changed.
	 */
	private static void mute(Minecraft mc) {
		OptionInstance<Double> master = mc.options.getSoundSourceOptionInstance(SoundSource.MASTER);
		if (master.get() > 0) {
			master.set(0.0);
			log.line("event muted");
		}
	}
}
