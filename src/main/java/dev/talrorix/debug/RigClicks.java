/*
 * Builds the click task, which presses the attack or use key a set number of times on a shared
 * daemon timer and then reports timing figures. create checks the arguments and returns a task. On
 * its first tick the task checks game input, optionally finds an entity to track, and schedules
 * every press up front; each press later schedules its own release. Timer callbacks post the key
 * work back to the client with mc.execute, and counters shared between these callbacks and tick
 * are atomic. Later ticks steer aim at the target and return null until every scheduled press has
 * been either released or blocked. The final report covers planned and measured rates and the peak
 * presses in any one second.
 */
package dev.talrorix.debug;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.EntityHitResult;

/** Click and CPS work for {@link RigTasks}. */
final class RigClicks {
	private RigClicks() {}

	/**
	 * One daemon thread shared by all click tasks, so it never keeps the JVM alive; it only times
	 * the work and hands it to the client thread.
	 */
	private static final ScheduledExecutorService TIMER = Executors.newSingleThreadScheduledExecutor(runnable -> {
		Thread thread = new Thread(runnable, "Talrorix rig clicks");
		thread.setDaemon(true);
		return thread;
	});

	/** Presses attack or use a number of times at a human-like rate, optionally aiming at an entity. */
	static RigTasks.Task create(RigCommand c) {
		List<String> args = RigTasks.positional(c);
		String button = args.get(0).toLowerCase(Locale.ROOT);
		// "attack" or "lmb" choose the attack key, and any other word chooses the use key.
		boolean attack = button.equals("attack") || button.equals("lmb");
		int count;
		try {
			count = args.size() > 1 ? Integer.parseInt(args.get(1)) : 1;
		} catch (NumberFormatException e) {
			throw new RigCommand.RigError("click count must be a whole number");
		}
		// The count defaults to 1 and must lie in 1-2000; anything else fails the command before a
		// task exists.
		if (count < 1 || count > 2000) {
			throw new RigCommand.RigError("click count must be 1-2000");
		}
		float[] cps = RigHuman.cpsRange(option(c, "cps"));
		String track = option(c, "track");
		// Tracking reach defaults to 6.0 when no range= option is given, and a non-numeric value
		// raises a RigError.
		double range = option(c, "range") == null ? 6.0 : number(option(c, "range"));
		// Aim falls back to HUMAN unless an aim= or smooth= option is given.
		RigTasks.Aim aim = hasAimOption(c) ? RigTasks.aim(c) : RigTasks.Aim.HUMAN;
		return new RigTasks.Task(c) {
			final AtomicBoolean cancelled = new AtomicBoolean();
			final AtomicInteger pressed = new AtomicInteger();
			final AtomicInteger released = new AtomicInteger();
			final AtomicInteger onTarget = new AtomicInteger();
			final AtomicInteger blocked = new AtomicInteger();
			// Client-side millisecond times of real presses, appended in press order, so the list
			// is ascending as maxPerSecond needs.
			final List<Long> pressTimes = new CopyOnWriteArrayList<>();
			final List<ScheduledFuture<?>> planned = new ArrayList<>();
			// Planned offsets in milliseconds from the start, ascending as they accumulate.
			final List<Long> plannedTimes = new ArrayList<>();
			Entity target;
			RigTasks.EntityAim point;
			long startNanos;
			// Number of presses queued; the task ends once released plus blocked reaches this.
			int scheduled;

			@Override
			RigTasks.Outcome tick(Minecraft mc) {
				LocalPlayer player = RigTasks.requirePlayer(mc);
				KeyMapping key = attack ? mc.options.keyAttack : mc.options.keyUse;
				// Setup happens only on the first tick, so input checks, target lookup and
				// scheduling each run once.
				if (age == 0) {
					RigTasks.requireGameInput(mc, "click");
					if (track != null) {
						target = RigTasks.findEntity(mc, player, track, range);
						point = new RigTasks.EntityAim(aim);
					}
					startNanos = System.nanoTime();
					schedule(mc, key);
				}
				// Aim is stepped every tick until the tracked entity is removed.
				if (target != null && !target.isRemoved()) {
					point.step(mc, player, target, age);
				}
				// Each scheduled press ends as exactly one of released or blocked, while a press
				// skipped after cancellation counts as neither.
				if (released.get() + blocked.get() < scheduled) {
					return null;
				}
				long wallMs = (System.nanoTime() - startNanos) / 1_000_000L;
				// Measured rate from the first and last real press: 5 presses at 1000 ms and 1800
				// ms give 4*1000/800 = 5.00; the max with 1 avoids division by zero, and one press
				// or none gives 0.
				double rate = pressed.get() <= 1 ? 0 : (pressed.get() - 1) * 1000.0
						/ Math.max(1, pressTimes.get(pressTimes.size() - 1) - pressTimes.get(0));
				String on = target == null ? ""
						: " onTarget=" + onTarget.get()
						+ " target=" + BuiltInRegistries.ENTITY_TYPE.getKey(target.getType())
						+ " id=" + target.getId();
				return RigTasks.Outcome.ok("clicked " + (attack ? "attack" : "use")
						+ " pressed=" + pressed.get() + " blocked=" + blocked.get() + " wallMs=" + wallMs
						+ String.format(Locale.ROOT, " cps=%.2f", rate)
						+ " clickedMaxPer1s=" + maxPerSecond(plannedTimes) + " maxPer1s=" + maxPerSecond(pressTimes) + on);
			}

			/** Schedules every press up front on the timer thread. */
			private void schedule(Minecraft mc, KeyMapping key) {
				Random random = RigHuman.random();
				long at = 0;
				for (int i = 0; i < count; i++) {
					long interval = RigHuman.clickInterval(cps[0], cps[1], random);
					// The first press fires at offset 0, and each later one adds a fresh random
					// interval.
					at += i == 0 ? 0 : interval;
					// Hold is capped at 60% of the interval, but never below 20 ms.
					long hold = Math.min(RigHuman.holdMillis(random), Math.max(20, interval * 6 / 10));
					long pressAt = at;
					plannedTimes.add(pressAt);
					// The delay counts from scheduling time, which is close to startNanos because
					// both happen in the same first tick.
					planned.add(TIMER.schedule(() -> mc.execute(() -> press(mc, key, hold)), pressAt, TimeUnit.MILLISECONDS));
					scheduled++;
				}
			}

			private void press(Minecraft mc, KeyMapping key, long hold) {
				if (cancelled.get()) {
					return;
				}
				// A blocking screen or overlay, or a missing player, counts the press as blocked;
				// the key is not touched and no release is scheduled.
				if (RigTasks.gameInputBlocker(mc.gui.screen(), mc.gui.overlay() != null) != null || mc.player == null) {
					blocked.incrementAndGet();
					return;
				}
				key.setDown(true);
				RigTasks.press(key);
				pressed.incrementAndGet();
				pressTimes.add(System.nanoTime() / 1_000_000L);
				// onTarget counts presses whose crosshair hit result was the tracked entity at
				// that moment.
				if (target != null && mc.hitResult instanceof EntityHitResult hit && hit.getEntity() == target) {
					onTarget.incrementAndGet();
				}
				// The release still counts after cancellation so the totals balance, but it leaves
				// the key alone because cancel has already released it.
				TIMER.schedule(() -> mc.execute(() -> {
					if (!cancelled.get()) {
						key.setDown(false);
					}
					released.incrementAndGet();
				}), hold, TimeUnit.MILLISECONDS);
			}

			@Override
			void cancel(Minecraft mc) {
				// The flag is set first so that presses already posted to the client return at
				// once; unstarted timer entries are then dropped and the key is released.
				cancelled.set(true);
				planned.forEach(f -> f.cancel(false));
				(attack ? mc.options.keyAttack : mc.options.keyUse).setDown(false);
			}

			@Override
			int timeoutTicks() {
				// For count 10 with a first cps value of 8: 10*20/8 = 25, doubled to 50, plus 400
				// gives 450 ticks.
				return 400 + (int) (count * 20 / cps[0]) * 2;
			}
		};
	}

	/** Peak presses inside any 1000ms window, from a sorted list of press times. */
	static int maxPerSecond(List<Long> times) {
		int best = 0;
		int start = 0;
		for (int end = 0; end < times.size(); end++) {
			while (times.get(end) - times.get(start) >= 1000) {
				start++;
			}
			best = Math.max(best, end - start + 1);
		}
		return best;
	}

	/** Whether an {@code aim=} or {@code smooth=} option was given. */
	private static boolean hasAimOption(RigCommand c) {
		for (String arg : c.args()) {
			String lower = arg.toLowerCase(Locale.ROOT);
			if (lower.startsWith("aim=") || lower.startsWith("smooth=")) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The name matches case-insensitively, the first matching argument wins, and the value keeps
	 * its original case; the result is null when absent and empty for a bare "name=".
	 */
	static String option(RigCommand c, String name) {
		String prefix = name.toLowerCase(Locale.ROOT) + "=";
		for (String arg : c.args()) {
			if (arg.toLowerCase(Locale.ROOT).startsWith(prefix)) {
				return arg.substring(prefix.length());
			}
		}
		return null;
	}

	private static double number(String text) {
		try {
			return Double.parseDouble(text);
		} catch (NumberFormatException e) {
			throw new RigCommand.RigError("not a number: " + text);
		}
	}

}
