/*
 * Builds rig tasks that check or complete a chat command against the client's own command tree,
 * and neither task sends the command. create picks one of two task factories by verb. Both strip a
 * leading slash from the unescaped payload and parse it with the connection's dispatcher and
 * suggestions provider. cmdcheck finishes in its first tick with a one-line report. complete
 * starts an asynchronous suggestion request on its first tick, returns null on each tick until the
 * request is done, and then reports the suggestions as a JSON array. Both fail with a RigError
 * unless a player is connected.
 */
package dev.talrorix.debug;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.mojang.brigadier.ParseResults;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContextBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestion;
import com.mojang.brigadier.suggestion.Suggestions;

import java.util.concurrent.CompletableFuture;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.commands.Commands;

/** {@code cmdcheck} and {@code complete} commands for {@link RigTasks}. */
final class RigChat {
	private RigChat() {}

	/**
	 * Limit for the complete task, compared against the task's age in ticks by RigControl; at the
	 * usual 20 ticks per second this is about two seconds.
	 */
	static final int COMPLETE_TIMEOUT_TICKS = 40;

	static RigTasks.Task create(RigCommand c) {
		return switch (c.name()) {
			case "cmdcheck" -> cmdCheck(c);
			case "complete" -> complete(c);
			// Null tells the caller that the verb is neither of the two handled here.
			default -> null;
		};
	}

	/** The payload of a command invocation: token forms to unescape, a leading {@code /} allowed. */
	static String commandText(RigCommand c) {
		String raw = RigInput.unescape(c.rest());
		// Only one slash is dropped: "/give @s stone" becomes "give @s stone", while "//x" becomes
		// "/x".
		return raw.startsWith("/") ? raw.substring(1) : raw;
	}

	/**
	 * Needs both the connection and the player, so a task run from the title screen or while
	 * loading fails with "not in a world" and never reaches a null dispatcher.
	 */
	private static ClientPacketListener connection(Minecraft mc) {
		ClientPacketListener connection = mc.getConnection();
		if (connection == null || mc.player == null) {
			throw new RigCommand.RigError("not in a world");
		}
		return connection;
	}

	/** Parses a command with the client's command tree alone, without sending it. */
	private static RigTasks.Task cmdCheck(RigCommand c) {
		String text = commandText(c);
		if (text.isBlank()) {
			throw new RigCommand.RigError("cmdcheck needs a command");
		}
		return new RigTasks.Task(c) {
			@Override
			RigTasks.Outcome tick(Minecraft mc) {
				ClientPacketListener connection = connection(mc);
				var dispatcher = connection.getCommands();
				// Parsing uses the client-side tree with the suggestions provider as the command
				// source, so the server never sees the input.
				var parse = dispatcher.parse(new StringReader(text), connection.getSuggestionsProvider());
				return RigTasks.Outcome.ok(describeParse(parse, text.length()));
			}
		};
	}

	/**
	 * valid needs the reader at the end of the input and no per-node exceptions, and executable
	 * also needs a command on the last child context. The error is taken from
	 * Commands.getParseException first, then from the first recorded node exception, and otherwise
	 * it is synthesized as unknown-command. For example, input read to its end on a node with no
	 * command reports valid=true executable=false with that unknown-command message.
	 */
	static <S> String describeParse(ParseResults<S> parse, int length) {
		boolean fullyRead = !parse.getReader().canRead();
		boolean valid = fullyRead && parse.getExceptions().isEmpty();
		// Executable when the whole input parsed cleanly and the last node carries a command.
		CommandContextBuilder<S> last = parse.getContext().getLastChild();
		boolean executable = valid && last.getCommand() != null;
		CommandSyntaxException error = Commands.getParseException(parse);
		if (error == null && !parse.getExceptions().isEmpty()) {
			error = parse.getExceptions().values().iterator().next();
		}
		// When no node matched at all, no unknown-command error is synthesized here.
		if (error == null && fullyRead && !executable && !parse.getContext().getNodes().isEmpty()) {
			// Input read to the end that still resolves to no command is reported as unknown.
			error = CommandSyntaxException.BUILT_IN_EXCEPTIONS.dispatcherUnknownCommand().createWithContext(parse.getReader());
		}
		// read shows how far the cursor got against the input length, and nodes counts the nodes
		// of the last child context, not of the root.
		return "valid=" + valid + " executable=" + executable
				+ " read=" + parse.getReader().getCursor() + "/" + length
				+ " nodes=" + last.getNodes().size()
				+ " error=" + (error == null ? "none" : error.getMessage());
	}

	/** Tab suggestions for a partial command. */
	private static RigTasks.Task complete(RigCommand c) {
		String text = commandText(c);
		return new RigTasks.Task(c) {
			// Stays null until the first tick and then keeps the one request across ticks, so the
			// dispatcher is asked only once.
			CompletableFuture<Suggestions> pending;

			@Override
			RigTasks.Outcome tick(Minecraft mc) {
				if (pending == null) {
					ClientPacketListener connection = connection(mc);
					var dispatcher = connection.getCommands();
					var parse = dispatcher.parse(new StringReader(text), connection.getSuggestionsProvider());
					pending = dispatcher.getCompletionSuggestions(parse, text.length());
				}
				if (!pending.isDone()) {
					// Null keeps the task running, and RigControl cancels it once its age passes
					// COMPLETE_TIMEOUT_TICKS.
					return null;
				}
				Suggestions suggestions;
				try {
					// After isDone, join does not block; a failed or cancelled future throws a
					// RuntimeException here, which becomes an error outcome.
					suggestions = pending.join();
				} catch (RuntimeException e) {
					return RigTasks.Outcome.err("suggestions failed: " + e);
				}
				return RigTasks.Outcome.ok(describeSuggestions(suggestions));
			}

			@Override
			void cancel(Minecraft mc) {
				if (pending != null) {
					// Passing false means no interrupt; this runs on timeout, abort or a failed
					// outcome.
					pending.cancel(false);
				}
			}

			@Override
			int timeoutTicks() {
				return COMPLETE_TIMEOUT_TICKS;
			}
		};
	}

	/**
	 * Produces, for example, "count=1 range=0-3 suggestions=[{"text":"give"}]"; the tooltip key
	 * appears only for suggestions that carry one.
	 */
	static String describeSuggestions(Suggestions suggestions) {
		JsonArray list = new JsonArray();
		for (Suggestion s : suggestions.getList()) {
			JsonObject o = new JsonObject();
			o.addProperty("text", s.getText());
			if (s.getTooltip() != null) {
				o.addProperty("tooltip", s.getTooltip().getString());
			}
			list.add(o);
		}
		return "count=" + suggestions.getList().size()
				+ " range=" + suggestions.getRange().getStart() + "-" + suggestions.getRange().getEnd()
				+ " suggestions=" + list;
	}

}
