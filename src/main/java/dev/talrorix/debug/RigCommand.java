/*
 * Splits one command-file line into an id, a lowercase verb, the argument words, the stripped
 * remainder and the trimmed line. It also offers accessors that turn a missing or malformed
 * argument into a RigError instead of a crash.
 */
package dev.talrorix.debug;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/** One parsed command from {@code cmd.txt}. */
public record RigCommand(String id, String name, List<String> args, String rest, String raw) {
	/** Known verbs. A line starting with one has no id and is given an automatic one. */
	public static final Set<String> NAMES = Set.of(
			"connect", "disconnect", "key", "walk", "look", "lookat", "slot", "break", "place", "use",
			"release", "attack", "interact", "inv", "click", "chat", "cmd", "shot", "gui", "esc",
			"wait", "status", "abort", "block", "entities", "type", "keypress", "select", "scroll",
			"scrollto", "hover", "mouse", "clickat", "clickon", "guiscale", "window",
			"open", "set", "focus", "widgets", "button", "rename",
			"recipe", "recipebook", "creative", "trade", "beacon", "drag", "slotstate",
			"cmdcheck", "complete", "item", "stall");

	/** Parses one line, or returns null for blanks and {@code #} comments. */
	public static RigCommand parse(String line, int autoId) {
		String trimmed = line.strip();
		if (trimmed.isEmpty() || trimmed.startsWith("#")) {
			return null;
		}
		// For "a1 walk forward 20" the id is a1, the verb walk, the args [forward, 20] and the
		// rest "forward 20"; "walk forward" gets the id "auto" plus autoId.
		String[] head = trimmed.split("\\s+", 2);
		String id;
		String afterId;
		// Verb matching ignores case, so a word spelled like a verb is always read as a verb and
		// can never serve as an id.
		if (NAMES.contains(head[0].toLowerCase(Locale.ROOT))) {
			id = "auto" + autoId;
			afterId = trimmed;
		} else {
			id = head[0];
			afterId = head.length > 1 ? head[1] : "";
		}
		// A line holding only an id leaves afterId empty, which yields an empty verb name.
		String[] cmd = afterId.split("\\s+", 2);
		String name = cmd[0].toLowerCase(Locale.ROOT);
		String rest = cmd.length > 1 ? cmd[1].strip() : "";
		// args splits on any run of whitespace, while rest keeps its inner spacing for commands
		// such as chat.
		List<String> args = rest.isEmpty() ? List.of() : Arrays.asList(rest.split("\\s+"));
		return new RigCommand(id, name, List.copyOf(args), rest, trimmed);
	}

	/** Name plus rest, without the id. */
	public String line() {
		return rest.isEmpty() ? name : name + " " + rest;
	}

	public String arg(int index) {
		if (index >= args.size()) {
			throw new RigError("missing argument " + (index + 1) + " for " + name);
		}
		return args.get(index);
	}

	public String arg(int index, String fallback) {
		return index < args.size() ? args.get(index) : fallback;
	}

	public int intArg(int index) {
		String value = arg(index);
		try {
			return Integer.parseInt(value);
		} catch (NumberFormatException e) {
			throw new RigError("not an integer: " + value);
		}
	}

	public int intArg(int index, int fallback) {
		// The fallback applies only when the argument is absent; one that is present but not an
		// integer still throws.
		return index < args.size() ? intArg(index) : fallback;
	}

	public double doubleArg(int index) {
		String value = arg(index);
		try {
			return Double.parseDouble(value);
		} catch (NumberFormatException e) {
			throw new RigError("not a number: " + value);
		}
	}

	/** Recoverable parse or usage error; fails the one command, never the session. */
	public static final class RigError extends RuntimeException {
		public RigError(String message) {
			// No cause, with suppression and stack trace capture disabled, so only the message is
			// carried and creating one is cheap.
			super(message, null, false, false);
		}
	}
}
