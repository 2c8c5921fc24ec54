package dev.talrorix.ui.server;

import com.google.common.net.HostAndPort;

import dev.talrorix.bedrock.BedrockVersion;
import dev.talrorix.bridge.BedrockAddress;
import dev.talrorix.bridge.ServerDataExt;
import dev.talrorix.session.ServerTarget;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.components.CycleButton;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.resolver.ServerAddress;
import net.minecraft.network.chat.Component;

/**
 * Which Minecraft edition a server in the list is, as shown by the edition toggle.
 *
 * An address carrying the Bedrock scheme always counts as Bedrock; the toggle then follows it and
 * greys itself out. Otherwise the toggle decides, and a choice made by hand is not overridden by
 * address suggestions.
 */
public enum ServerEdition {
	JAVA,
	BEDROCK;

	public static final Component NAME = Component.translatableWithFallback("talrorix.ui.server.edition", "Edition");

	/** The two labels the toggle cycles between. Bedrock carries a colour so the state is obvious at a glance. */
	public Component label() {
		return this == JAVA ? Component.translatableWithFallback("talrorix.ui.server.edition.java", "Java")
				: Component.translatableWithFallback("talrorix.ui.server.edition.bedrock", "Bedrock").withStyle(ChatFormatting.AQUA);
	}

	public Tooltip tooltip() {
		return Tooltip.create(this == JAVA
				? Component.translatableWithFallback("talrorix.ui.server.edition.java.tooltip", "Java Edition server (TCP, default port 25565).")
				: Component.translatableWithFallback("talrorix.ui.server.edition.bedrock.tooltip", "Bedrock Edition server, joined through Talrorix (UDP, default port 19132 when the address has none)."));
	}

	/** The edition a server entry is stored as, either by its flag or by its address. */
	public static ServerEdition of(ServerData data) {
		return isBedrock(data) ? BEDROCK : JAVA;
	}

	public static boolean isBedrock(ServerData data) {
		// A null entry reads as Java. Either the stored flag or a Bedrock scheme in the address is
		// enough to make it Bedrock.
		return data != null && (ServerDataExt.isBedrock(data) || BedrockAddress.hasScheme(data.ip));
	}

	/** A Bedrock scheme in the address wins; otherwise the chosen value stands. */
	public static ServerEdition effective(ServerEdition chosen, String address) {
		return BedrockAddress.hasScheme(address) ? BEDROCK : chosen;
	}

	/**
	 * Brings the toggle in line with a changed address. A Bedrock scheme forces Bedrock and disables
	 * the toggle; otherwise the toggle is enabled and, unless the user has picked by hand, follows
	 * the address's suggestion.
	 */
	public static void follow(CycleButton<ServerEdition> toggle, ServerData data, String address, boolean byHand) {
		if (BedrockAddress.hasScheme(address)) {
			// The value is set only when it differs, but applyTo below runs either way. That keeps
			// the entry's flag in line even when the toggle already showed Bedrock.
			if (toggle.getValue() != BEDROCK) toggle.setValue(BEDROCK);
			BEDROCK.applyTo(data);
			// The address already decides the edition, so the toggle has nothing left to say.
			toggle.active = false;
			return;
		}
		toggle.active = true;
		// The toggle is re-enabled even after a hand choice. Only the suggestion is skipped, so a
		// hand choice is never overridden.
		if (!byHand) suggest(toggle, data, address);
	}

	/** Whether the edition on this entry was picked by hand. */
	public static boolean chosenByHand(ServerData data) {
		// Entries that do not implement EditionChoice always read as not picked by hand.
		// setChosenByHand leaves them unchanged.
		return data instanceof EditionChoice choice && choice.talrorix$editionByHand();
	}

	/** Marks whether the edition on this entry was picked by hand. */
	public static void setChosenByHand(ServerData data, boolean byHand) {
		if (data instanceof EditionChoice choice) choice.talrorix$setEditionByHand(byHand);
	}

	/** Records this value on the entry. */
	public void applyTo(ServerData data) {
		ServerDataExt.setBedrock(data, this == BEDROCK);
	}

	public static CycleButton<ServerEdition> button(ServerData data, int x, int y, int width, Runnable onUserChange) {
		return CycleButton.builder(ServerEdition::label, of(data))
				.withValues(values())
				.withTooltip(ServerEdition::tooltip)
				.displayOnlyValue()
				.create(x, y, width, 20, NAME, (button, value) -> {
					// The flag is stored on the entry before the caller is notified, so
					// onUserChange already sees the new value.
					value.applyTo(data);
					onUserChange.run();
				});
	}

	/**
	 * Moves {@code widget} to directly after {@code anchor} in the screen's children, which is the
	 * order Tab walks. Does nothing when the anchor is not a child or the widget was not one.
	 */
	public static void placeAfter(Screen screen, GuiEventListener anchor, GuiEventListener widget) {
		List<GuiEventListener> children = screen.children();
		int anchorIndex = children.indexOf(anchor);
		// The list is left untouched unless the anchor is a child and the widget was one.
		if (anchorIndex < 0 || !children.remove(widget)) return;
		// The clamp keeps the index inside the list, which is one shorter after removal. For [W,
		// A], the anchor index is 1, the list shrinks to [A], and W goes in at 1.
		children.add(Math.min(anchorIndex + 1, children.size()), widget);
	}

	/** Moves the toggle to the edition the address suggests, if it suggests one. */
	public static void suggest(CycleButton<ServerEdition> toggle, ServerData data, String address) {
		ServerEdition suggested = suggested(address);
		if (suggested != null && toggle.getValue() != suggested) {
			toggle.setValue(suggested);
			suggested.applyTo(data);
		}
	}

	/** Whether the address, with any Bedrock scheme stripped, names a port. */
	public static boolean hasExplicitPort(String address) {
		HostAndPort server = parse(address);
		return server != null && server.hasPort();
	}

	/**
	 * The edition the address points to, or null when it does not point to one: a Bedrock scheme, or
	 * one of the usual Bedrock ports, suggests Bedrock.
	 */
	public static ServerEdition suggested(String address) {
		if (address == null) return null;
		if (BedrockAddress.hasScheme(address.trim())) return BEDROCK;
		// parse trims and strips the scheme itself, so it gets the raw address.
		HostAndPort server = parse(address);
		if (server == null || !server.hasPort()) return null;
		int port = server.getPort();
		// Only these ports suggest anything. Any other port, 25565 included, gives null rather
		// than JAVA, so suggest leaves the toggle as it is.
		return port == BedrockVersion.DEFAULT_PORT || port == BedrockVersion.DEFAULT_PORT_V6
				|| port == BedrockVersion.NETHERNET_LAN_PORT ? BEDROCK : null;
	}

	public static boolean isValidAddress(ServerEdition edition, String address) {
		// The whole `||` is the condition. With Bedrock chosen or a scheme present, only a
		// positive parsed port counts as valid; otherwise vanilla's check decides.
		return edition == BEDROCK || BedrockAddress.hasScheme(address == null ? null : address.trim())
				? bedrockPort(address) > 0
				: ServerAddress.isValidAddress(address);
	}

	/** The port a Bedrock address connects to, or {@code -1} when it cannot be parsed. */
	public static int bedrockPort(String address) {
		ServerTarget target = BedrockAddress.parse(null, address);
		return target == null ? -1 : target.port();
	}

	private static HostAndPort parse(String address) {
		if (address == null) return null;
		// The scheme is stripped first, then at most one trailing slash, so "host:19132/" parses
		// as "host:19132".
		String cursor = BedrockAddress.stripScheme(address.trim());
		if (cursor.endsWith("/")) cursor = cursor.substring(0, cursor.length() - 1);
		if (cursor.isEmpty()) return null;
		try {
			// Malformed input, such as a non-numeric port or one out of range, throws
			// IllegalArgumentException and is treated as no host and port.
			return HostAndPort.fromString(cursor);
		} catch (IllegalArgumentException ignored) {
			// Not a host and port.
			return null;
		}
	}
}
