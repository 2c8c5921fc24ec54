/*
 * Translates Bedrock player-location packets and game-rule changes into Java tracked-waypoint
 * packets for the locator bar. A per-session State records each Java UUID that currently has a
 * waypoint, with the block position last sent for it. onPlayerLocation and onPlayerMoved both go
 * through show, which sends an add for a new UUID, an update for a changed block, and nothing when
 * the block is unchanged. hide and clear send a remove only for UUIDs recorded in that map. The
 * locatorbar rule, read at session start and on each rule change, sets enabled; turning it off
 * clears every waypoint, and while it is off no waypoint is shown or moved, though hides still go
 * through.
 */
package dev.talrorix.translate.player;

import dev.talrorix.debug.DebugStats;
import dev.talrorix.session.TalrorixSession;
import dev.talrorix.translate.entity.EntityOffsets;
import dev.talrorix.translate.entity.EntityTracker;
import dev.talrorix.translate.entity.EntityUuids;
import dev.talrorix.translate.entity.TrackedEntity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.network.protocol.game.ClientboundTrackedWaypointPacket;
import net.minecraft.world.waypoints.Waypoint;

import org.cloudburstmc.math.vector.Vector3f;
import org.cloudburstmc.protocol.bedrock.data.GameRuleData;
import org.cloudburstmc.protocol.bedrock.packet.GameRulesChangedPacket;
import org.cloudburstmc.protocol.bedrock.packet.PlayerLocationPacket;

/**
 * Java {@link ClientboundTrackedWaypointPacket} waypoints drive the client's
 * locator bar. {@link PlayerLocationPacket} events add/move/remove a waypoint
 * per player, honouring the {@code locatorbar} game rule, which can turn the
 * whole mechanism off mid-session.
 */
public final class PlayerLocator {

	/**
	 * Compared case-insensitively against each rule name in applyRules.
	 */
	private static final String GAME_RULE = "locatorbar";

	/** Small upward nudge applied to feet heights before picking the block. */
	private static final double FEET_EPSILON = 0.001D;

	/**
	 * enabled starts true, so waypoints show until a rule turns them off; a key present in sent
	 * means the client currently holds that waypoint, and its value is the block last sent.
	 */
	public static final class State {
		boolean enabled = true;
		final Map<UUID, Vec3i> sent = new HashMap<>();
	}

	private PlayerLocator() {}

	/**
	 * With no start-game data, enabled keeps its default of true.
	 */
	public static void onSessionStart(TalrorixSession session) {
		if (session.startGame() != null) applyRules(session, session.startGame().getGamerules());
	}

	public static void onGameRules(TalrorixSession session, GameRulesChangedPacket packet) {
		applyRules(session, packet.getGameRules());
	}

	/**
	 * Only a Boolean-valued rule counts, and a later matching rule in the same list overrides an
	 * earlier one. Turning the rule on re-sends nothing: sent was emptied on disable, so waypoints
	 * return only with the next location packet.
	 */
	private static void applyRules(TalrorixSession session, List<GameRuleData<?>> rules) {
		if (rules == null) return;
		for (GameRuleData<?> rule : rules) {
			if (GAME_RULE.equalsIgnoreCase(rule.getName()) && rule.getValue() instanceof Boolean on) {
				State state = session.state(State.class);
				state.enabled = on;
				if (!on) clear(session);
			}
		}
	}

	/**
	 * A null type is ignored and the local player never gets a waypoint. HIDE removes the waypoint
	 * even while disabled, and any other type needs the rule enabled and a position.
	 */
	public static void onPlayerLocation(TalrorixSession session, PlayerLocationPacket packet) {
		State state = session.state(State.class);
		EntityTracker tracker = session.state(EntityTracker.class);
		TrackedEntity local = tracker.localPlayer();
		if (packet.getType() == null) return;
		// No waypoint for the local player.
		if (local != null && packet.getTargetEntityId() == local.uniqueId) return;
		DebugStats.inc("player.location");
		UUID uuid = EntityUuids.resolve(session, packet.getTargetEntityId());
		if (packet.getType() == PlayerLocationPacket.Type.HIDE) {
			hide(session, uuid);
			return;
		}
		Vector3f pos = packet.getPosition();
		if (!state.enabled || pos == null) return;
		TrackedEntity entity = tracker.byUniqueId(packet.getTargetEntityId());
		// Prefer the tracked entity's feet; otherwise derive them from the packet's eye position.
		BlockPos stable = entity != null && entity.spawned
			? feet(entity) : block(pos.getX(), pos.getY() - EntityOffsets.PLAYER_STANDING, pos.getZ());
		show(session, uuid, stable);
	}

	/**
	 * Movement only updates an existing waypoint, so it never creates one; a waypoint is created
	 * only from a location packet.
	 */
	public static void onPlayerMoved(TalrorixSession session, TrackedEntity player) {
		if (player.local || !player.spawned) return;
		State state = session.state(State.class);
		if (state.enabled && state.sent.containsKey(player.uuid)) show(session, player.uuid, feet(player));
	}

	public static void onPlayerLeft(TalrorixSession session, UUID javaUuid) {
		hide(session, javaUuid);
	}

	public static void clear(TalrorixSession session) {
		State state = session.state(State.class);
		// The keys are copied because hide removes from sent while the loop runs, and iterating
		// the live key set would fail.
		for (UUID uuid : List.copyOf(state.sent.keySet())) hide(session, uuid);
	}

	private static BlockPos feet(TrackedEntity player) {
		return block(player.x, player.y - EntityOffsets.moveOffset(player), player.z);
	}

	/** The epsilon keeps feet resting just below a block boundary in the upper block. */
	private static BlockPos block(double x, double feetY, double z) {
		// BlockPos.containing floors each axis. For example, feet at y 63.9995 become 64.0005,
		// giving block y 64, while x and z are floored without a nudge.
		return BlockPos.containing(x, feetY + FEET_EPSILON, z);
	}

	private static void show(TalrorixSession session, UUID uuid, Vec3i pos) {
		State state = session.state(State.class);
		// The new position is stored before the comparison, so an unchanged block sends no packet.
		Vec3i old = state.sent.put(uuid, pos);
		if (pos.equals(old)) return;
		Waypoint.Icon icon = new Waypoint.Icon();
		// The registry is looked up by Java UUID, and a missing entry leaves the icon colour
		// unset. For colour 0x80FF0000 the alpha 0x80 is non-zero, so the icon gets 0xFF0000.
		PlayerRegistry.Entry entry = session.state(PlayerRegistry.class).byJavaUuid(uuid);
		// A zero alpha means no colour; the icon takes RGB only.
		if (entry != null && (entry.color >>> 24) != 0) icon.color = Optional.of(entry.color & 0xFFFFFF);
		// A UUID with no prior position is added; one with a prior position is updated.
		session.sendJava(old == null
			? ClientboundTrackedWaypointPacket.addWaypointPosition(uuid, icon, pos)
			: ClientboundTrackedWaypointPacket.updateWaypointPosition(uuid, icon, pos));
	}

	private static void hide(TalrorixSession session, UUID uuid) {
		// remove returns null when no waypoint was sent, so a repeated HIDE or a leave for an
		// unknown UUID sends nothing.
		if (session.state(State.class).sent.remove(uuid) != null) {
			session.sendJava(ClientboundTrackedWaypointPacket.removeWaypoint(uuid));
		}
	}
}
