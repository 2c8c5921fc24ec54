/*
 * Builds a JSON snapshot of the client's state each time build is called. It reads the connection
 * session, the open screen, window and GUI metrics, and then, when a player and level exist, the
 * player, inventory, open menu and HUD overlays. It also adds the buffered chat lines, the
 * caller's task state and a stats map. Chat lines arrive through chat, and the last disconnect
 * reason through disconnected or an open disconnect screen, so those are the only state kept
 * between calls. addHud reads the level's scoreboard, so build calls it only inside the in-world
 * branch.
 */
package dev.talrorix.debug;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import dev.talrorix.mixin.debug.AbstractContainerMenuAccessor;
import dev.talrorix.mixin.debug.BossHealthOverlayAccessor;
import dev.talrorix.mixin.debug.HudAccessor;
import dev.talrorix.session.TalrorixSession;
import dev.talrorix.session.SessionManager;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractSelectionList;
import net.minecraft.client.gui.components.LerpingBossEvent;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.DisconnectedScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.DataSlot;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.scores.DisplaySlot;
import net.minecraft.world.scores.Objective;
import net.minecraft.world.scores.PlayerScoreEntry;
import net.minecraft.world.scores.Scoreboard;

/**
 * Assembles the rig's status snapshot as JSON.
 */
final class RigStatus {

	/** Recent chat lines kept for {@code status.chat}, newest last. */
	private static final int CHAT_LINES = 20;

	/**
	 * Bounded to CHAT_LINES entries; both chat and build lock on this deque, so an append and the
	 * copy in build never interleave.
	 */
	private final Deque<String> chat = new ArrayDeque<>();
	/**
	 * Null until disconnected is called or a DisconnectedScreen is seen by build; it is never
	 * cleared, so the last reason stays reported after reconnecting.
	 */
	private String lastDisconnect;

	/** Records a chat line reported to the client, kept for {@code status.chat}. */
	void chat(String line) {
		synchronized (chat) {
			chat.addLast(line);
			// Drops the oldest lines once the cap is passed: with 20 held, adding a 21st removes
			// the first, keeping the newest 20 in arrival order.
			while (chat.size() > CHAT_LINES) {
				chat.removeFirst();
			}
		}
	}

	/** Remembers the last disconnect reason. */
	void disconnected(String reason) {
		this.lastDisconnect = reason;
	}

	/**
	 * Returns a new object on every call; currentTask, pending and heldKeys are only copied into
	 * the "rig" section, and the only lasting side effect is updating lastDisconnect from an open
	 * disconnect screen.
	 */
	JsonObject build(Minecraft mc, int tick, String currentTask, int pending, List<String> heldKeys) {
		JsonObject o = new JsonObject();
		o.addProperty("t", System.currentTimeMillis());
		o.addProperty("tick", tick);
		o.addProperty("connected", SessionManager.isActive());

		TalrorixSession session = SessionManager.current();
		if (session != null) {
			JsonObject s = new JsonObject();
			s.addProperty("target", String.valueOf(session.target()));
			s.addProperty("closed", session.isClosed());
			// protocol is written only when a bedrock value exists; a RuntimeException from either
			// call records -1 so one failing lookup does not abort the whole snapshot.
			try {
				if (session.bedrock() != null) {
					s.addProperty("protocol", session.protocol());
				}
			} catch (RuntimeException ignored) {
				s.addProperty("protocol", -1);
			}
			if (session.disconnectReason() != null) {
				s.addProperty("disconnectReason", session.disconnectReason().getString());
			}
			o.add("session", s);
		}

		Screen open = mc.gui.screen();
		// Gson stores a null String as JSON null, so "screen" is present even when nothing is
		// open.
		o.addProperty("screen", open == null ? null : open.getClass().getSimpleName());
		if (open instanceof DisconnectedScreen screen) {
			// Runs before "disconnect" is written so the reported reason matches the screen
			// currently shown.
			this.lastDisconnect = screen.getNarrationMessage().getString();
		}
		o.addProperty("disconnect", this.lastDisconnect);
		if (open != null) {
			addScreen(o, open);
		}

		o.addProperty("fps", mc.getFps());
		addGui(o, mc);

		LocalPlayer player = mc.player;
		// Every field in the block below, and addHud's use of mc.level, depends on both the player
		// and the level being non-null.
		boolean inWorld = player != null && mc.level != null;
		o.addProperty("inWorld", inWorld);
		// Short-circuits, so a missing connection yields false instead of a call on null.
		o.addProperty("loaded", inWorld && mc.getConnection() != null && mc.getConnection().hasClientLoaded());

		if (inWorld) {
			o.addProperty("dim", mc.level.dimension().identifier().toString());
			o.add("pos", vec(player.position()));
			o.add("vel", vec(player.getDeltaMovement()));
			JsonArray rot = new JsonArray();
			rot.add(round(player.getYRot()));
			rot.add(round(player.getXRot()));
			o.add("rot", rot);
			o.addProperty("onGround", player.onGround());
			o.addProperty("inWater", player.isInWater());
			o.addProperty("underWater", player.isUnderWater());
			o.addProperty("swimming", player.isSwimming());
			o.addProperty("climbing", player.onClimbable());
			o.addProperty("fall", round(player.fallDistance));
			o.addProperty("sneaking", player.isShiftKeyDown());
			o.addProperty("sprinting", player.isSprinting());
			o.addProperty("hp", round(player.getHealth()));
			o.addProperty("food", player.getFoodData().getFoodLevel());
			o.addProperty("xpLevel", player.experienceLevel);
			o.addProperty("gm", mc.gameMode == null ? null : mc.gameMode.getPlayerMode().getName());
			o.addProperty("dead", player.isDeadOrDying());

			Inventory inventory = player.getInventory();
			o.addProperty("sel", inventory.getSelectedSlot());
			o.addProperty("held", RigTasks.item(player.getMainHandItem()));
			o.addProperty("offhand", RigTasks.item(player.getOffhandItem()));

			JsonObject inv = new JsonObject();
			// Keys are slot indexes as strings and empty stacks are skipped, so a missing key
			// means an empty slot.
			for (int i = 0; i < inventory.getContainerSize(); i++) {
				ItemStack stack = inventory.getItem(i);
				if (!stack.isEmpty()) {
					inv.addProperty(Integer.toString(i), RigTasks.item(stack));
				}
			}
			o.add("inv", inv);

			AbstractContainerMenu menu = player.containerMenu;
			if (menu != null) {
				JsonObject m = new JsonObject();
				m.addProperty("id", menu.containerId);
				m.addProperty("class", menu.getClass().getSimpleName());
				m.addProperty("stateId", menu.getStateId());
				// The player's own inventory menu is reported without a "type" field.
				if (menu != player.inventoryMenu) {
					// menus without a type throw here
					try {
						m.addProperty("type", String.valueOf(BuiltInRegistries.MENU.getKey(menu.getType())));
					} catch (UnsupportedOperationException ignored) {
						m.addProperty("type", "none");
					}
				}
				JsonObject slots = new JsonObject();
				// These keys are the menu's own slot indexes, which need not match the inventory
				// indexes in "inv".
				for (int i = 0; i < menu.slots.size(); i++) {
					ItemStack stack = menu.slots.get(i).getItem();
					if (!stack.isEmpty()) {
						slots.addProperty(Integer.toString(i), RigTasks.item(stack));
					}
				}
				m.add("slots", slots);
				m.addProperty("carried", RigTasks.item(menu.getCarried()));

				JsonArray data = new JsonArray();
				// Values are listed in the order the accessor returns the menu's data slots.
				for (DataSlot slot : ((AbstractContainerMenuAccessor) menu).talrorix$rigDataSlots()) {
					data.add(slot.get());
				}
				m.add("data", data);
				o.add("menu", m);
			}

			addHud(o, mc);
		}

		// recent chat lines, newest last
		JsonArray lines = new JsonArray();
		synchronized (this.chat) {
			this.chat.forEach(lines::add);
		}
		o.add("chat", lines);

		JsonObject rig = new JsonObject();
		rig.addProperty("current", currentTask);
		rig.addProperty("pending", pending);
		JsonArray keys = new JsonArray();
		heldKeys.forEach(keys::add);
		rig.add("keys", keys);
		o.add("rig", rig);

		JsonObject stats = new JsonObject();
		// Numbers keep their numeric JSON type; anything else is stringified, so a null value
		// becomes the text "null".
		for (Map.Entry<String, Object> e : DebugStats.snapshot().entrySet()) {
			if (e.getValue() instanceof Number n) {
				stats.add(e.getKey(), new JsonPrimitive(n));
			} else {
				stats.addProperty(e.getKey(), String.valueOf(e.getValue()));
			}
		}
		o.add("stats", stats);
		return o;
	}

	/** Screen title, the focused widget and the selection of the first list on the screen. */
	private static void addScreen(JsonObject o, Screen screen) {
		o.addProperty("screenTitle", screen.getTitle().getString());

		GuiEventListener focused = RigScreens.deepFocus(screen);
		if (focused != null) {
			JsonObject f = new JsonObject();
			f.addProperty("type", focused.getClass().getSimpleName());
			f.addProperty("label", RigScreens.label(focused));
			String value = RigScreens.value(focused);
			if (value != null) {
				f.addProperty("value", value);
			}
			o.add("focus", f);
		}

		// Only the first selection list in walk order is reported; the break stops there even when
		// its selection is null, which is written as JSON null.
		for (RigScreens.Node node : RigScreens.walk(screen)) {
			if (node.widget() instanceof AbstractSelectionList<?> list) {
				// which entry of this list is currently selected, if any
				o.addProperty("listSelected", list.getSelected() == null ? null : RigUi.entryLabel(list.getSelected()));
				break;
			}
		}
	}

	/** GUI scale, mouse position and whether the F3 overlay is showing. */
	private static void addGui(JsonObject o, Minecraft mc) {
		JsonObject g = new JsonObject();
		g.addProperty("scale", mc.getWindow().getGuiScale());
		g.addProperty("option", mc.options.guiScale().get());
		g.addProperty("w", mc.getWindow().getGuiScaledWidth());
		g.addProperty("h", mc.getWindow().getGuiScaledHeight());
		g.addProperty("winW", mc.getWindow().getWidth());
		g.addProperty("winH", mc.getWindow().getHeight());
		// When no cursor is known the "mouse" field is left out; coordinates are rounded to whole
		// numbers.
		double[] cursor = RigInput.cursor();
		if (cursor != null) {
			JsonArray m = new JsonArray();
			m.add(Math.round(cursor[0]));
			m.add(Math.round(cursor[1]));
			g.add("mouse", m);
		}
		o.add("gui", g);
		o.addProperty("f3", mc.debugEntries.isOverlayVisible());
	}

	/** HUD overlays: title, action bar, sidebar scoreboard, boss bars. */
	private static void addHud(JsonObject o, Minecraft mc) {
		JsonObject h = new JsonObject();

		HudAccessor hud = (HudAccessor) mc.gui.hud;
		// Title and subtitle are reported only while the title timer is above zero.
		if (hud.talrorix$rigTitleTime() > 0) {
			if (hud.talrorix$rigTitle() != null) {
				h.addProperty("title", hud.talrorix$rigTitle().getString());
			}
			if (hud.talrorix$rigSubtitle() != null) {
				h.addProperty("subtitle", hud.talrorix$rigSubtitle().getString());
			}
		}
		if (hud.talrorix$rigActionBarTime() > 0 && hud.talrorix$rigActionBar() != null) {
			h.addProperty("actionbar", hud.talrorix$rigActionBar().getString());
		}

		// Needs a level; build guarantees this by calling addHud only when inWorld is true.
		Scoreboard scoreboard = mc.level.getScoreboard();
		Objective sidebar = scoreboard.getDisplayObjective(DisplaySlot.SIDEBAR);
		if (sidebar != null) {
			JsonObject s = new JsonObject();
			s.addProperty("name", sidebar.getName());
			s.addProperty("title", sidebar.getDisplayName().getString());
			// Visible entries, highest score first, then by owner.
			List<PlayerScoreEntry> entries = new ArrayList<>(scoreboard.listPlayerScores(sidebar));
			entries.removeIf(PlayerScoreEntry::isHidden);
			// Example: scores 5 for "b", 5 for "a" and 9 for "c" come out as c, a, b, with ties
			// broken by owner in ascending order.
			entries.sort(Comparator.comparingInt(PlayerScoreEntry::value).reversed()
				.thenComparing(PlayerScoreEntry::owner));
			JsonArray lines = new JsonArray();
			for (PlayerScoreEntry entry : entries) {
				JsonObject line = new JsonObject();
				line.addProperty("name", entry.ownerName().getString());
				line.addProperty("score", entry.value());
				lines.add(line);
			}
			s.add("lines", lines);
			h.add("sidebar", s);
		}

		JsonArray bars = new JsonArray();
		for (LerpingBossEvent bar : ((BossHealthOverlayAccessor) hud.talrorix$rigBossOverlay()).talrorix$rigEvents().values()) {
			JsonObject b = new JsonObject();
			b.addProperty("name", bar.getName().getString());
			b.addProperty("progress", round(bar.getProgress()));
			bars.add(b);
		}
		// The "bossbars" key is omitted entirely when no bars are shown.
		if (!bars.isEmpty()) {
			h.add("bossbars", bars);
		}
		o.add("hud", h);
	}

	/**
	 * Positions and velocities are written as [x, y, z], each rounded by round.
	 */
	private static JsonArray vec(Vec3 v) {
		JsonArray a = new JsonArray();
		a.add(round(v.x));
		a.add(round(v.y));
		a.add(round(v.z));
		return a;
	}

	private static double round(double v) {
		// Keeps four decimal places: 1.234567 becomes 12345.67, rounds to 12346, then divides back
		// to 1.2346.
		return Math.round(v * 10_000.0) / 10_000.0;
	}
}
