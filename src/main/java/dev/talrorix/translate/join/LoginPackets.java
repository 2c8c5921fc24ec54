/*
 * Turns a Bedrock StartGamePacket into the ordered Java packets a client needs on joining: login,
 * difficulty, abilities, held slot, default spawn, time, optional weather and, last, the join
 * teleport. burst builds them from JoinState (chunk radius, game type, level key, height range)
 * and from the registry access, which supplies the overworld clock. position, time and gameRule
 * also work alone, outside the burst. Game rules are matched by lowercased name; a missing or
 * non-boolean rule gives the caller's fallback.
 */
package dev.talrorix.translate.join;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundChangeDifficultyPacket;
import net.minecraft.network.protocol.game.ClientboundGameEventPacket;
import net.minecraft.network.protocol.game.ClientboundLoginPacket;
import net.minecraft.network.protocol.game.ClientboundPlayerAbilitiesPacket;
import net.minecraft.network.protocol.game.ClientboundPlayerPositionPacket;
import net.minecraft.network.protocol.game.ClientboundSetDefaultSpawnPositionPacket;
import net.minecraft.network.protocol.game.ClientboundSetHeldSlotPacket;
import net.minecraft.network.protocol.game.ClientboundSetTimePacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.Mth;
import net.minecraft.world.Difficulty;
import net.minecraft.world.clock.ClockNetworkState;
import net.minecraft.world.clock.WorldClock;
import net.minecraft.world.clock.WorldClocks;
import net.minecraft.world.entity.PositionMoveRotation;
import net.minecraft.world.entity.player.Abilities;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelData;
import net.minecraft.world.phys.Vec3;

import org.cloudburstmc.math.vector.Vector2f;
import org.cloudburstmc.math.vector.Vector3f;
import org.cloudburstmc.math.vector.Vector3i;
import org.cloudburstmc.protocol.bedrock.data.GameRuleData;
import org.cloudburstmc.protocol.bedrock.packet.StartGamePacket;

public final class LoginPackets {
	/**
	 * Teleport id carried by every position packet built here, including the join teleport.
	 */
	public static final int JOIN_TELEPORT_ID = 0;
	/**
	 * Player cap sent in the login packet.
	 */
	static final int MAX_PLAYERS = 100;

	private LoginPackets() {
	}

	/**
	 * Builds a fresh list each call; the login packet always comes first and the position packet
	 * last, with weather packets only when the start packet reports rain or lightning.
	 */
	static List<Packet<?>> burst(JoinState state, StartGamePacket startGame, RegistryAccess registries) {
		List<Packet<?>> out = new ArrayList<>();

		int radius = state.chunkRadius();
		// A tick range of zero or less means none was reported, so the simulation distance falls
		// back to the view radius.
		int simulation = startGame.getServerChunkTickRange() > 0 ? JoinState.serverChunkRadius(startGame.getServerChunkTickRange()) : radius;

		// All three vanilla levels are advertised, whichever one the player starts in.
		Set<ResourceKey<Level>> levels = Set.of(Level.OVERWORLD, Level.NETHER, Level.END);

		// The login packet takes "show death screen", so doimmediaterespawn is inverted: with the
		// rule true the screen is skipped, and it shows when the rule is absent.
		out.add(new ClientboundLoginPacket(
			1, // entity id
			startGame.isHardcore(),
			levels,
			MAX_PLAYERS,
			radius,
			simulation,
			false, // reducedDebugInfo
			!gameRule(startGame, "doimmediaterespawn", false),
			gameRule(startGame, "dolimitedcrafting", false),
			state.spawnInfo(registries, startGame),
			false, // enforcesSecureChat
			false
		));

		// Bedrock difficulty enum matches Java's 0..3
		out.add(new ClientboundChangeDifficultyPacket(Difficulty.byId(Mth.clamp(startGame.getDifficulty(), 0, 3)), false));

		// A fresh Abilities gets the flags of the joined game type before it is sent.
		Abilities abilities = new Abilities();
		state.gameType().updatePlayerAbilities(abilities);
		out.add(new ClientboundPlayerAbilitiesPacket(abilities));

		out.add(new ClientboundSetHeldSlotPacket(0));
		// The spawn uses the joined level's key and zero angles, with its height clamped by spawn.
		out.add(new ClientboundSetDefaultSpawnPositionPacket(
			new LevelData.RespawnData(GlobalPos.of(state.levelKey(), spawn(state, startGame)), 0f, 0f)
		));

		out.add(time(startGame, registries));

		// Thunder alone also starts rain; both levels are clamped into 0..1, so a rain level of
		// 1.5 is sent as 1.
		if (startGame.getRainLevel() > 0f || startGame.getLightningLevel() > 0f) {
			out.add(new ClientboundGameEventPacket(ClientboundGameEventPacket.START_RAINING, 0f));
			out.add(new ClientboundGameEventPacket(ClientboundGameEventPacket.RAIN_LEVEL_CHANGE, Mth.clamp(startGame.getRainLevel(), 0f, 1f)));
			out.add(new ClientboundGameEventPacket(ClientboundGameEventPacket.THUNDER_LEVEL_CHANGE, Mth.clamp(startGame.getLightningLevel(), 0f, 1f)));
		}

		out.add(position(startGame.getPlayerPosition(), startGame.getRotation()));
		return out;
	}

	/**
	 * A null position becomes the origin and a null rotation becomes zero yaw and pitch; yaw is
	 * wrapped into -180..180 and pitch clamped into -90..90, so a yaw of 270 is sent as -90. The
	 * velocity is zero and the relative-flag set is empty, so every coordinate is absolute.
	 */
	public static ClientboundPlayerPositionPacket position(Vector3f eyePosition, Vector2f rotation) {
		// Bedrock sends the eye position, Java expects the feet
		Vector3f pos = eyePosition == null ? Vector3f.ZERO : eyePosition;
		float pitch = rotation == null ? 0f : rotation.getX();
		float yaw = rotation == null ? 0f : rotation.getY();
		Vec3 feet = new Vec3(pos.getX(), pos.getY() - JoinState.EYE_HEIGHT, pos.getZ());
		return new ClientboundPlayerPositionPacket(
			JOIN_TELEPORT_ID,
			new PositionMoveRotation(feet, Vec3.ZERO, Mth.wrapDegrees(yaw), Mth.clamp(pitch, -90f, 90f)),
			Set.of()
		);
	}

	/**
	 * A negative current tick is floored to 0.
	 */
	static ClientboundSetTimePacket time(StartGamePacket startGame, RegistryAccess registries) {
		long gameTime = Math.max(0, startGame.getCurrentTick());
		boolean cycle = gameRule(startGame, "dodaylightcycle", true);
		// a non cycling world pins the day at the cycle stop time
		long dayTime = cycle || startGame.getDayCycleStopTime() < 0 ? gameTime : startGame.getDayCycleStopTime();

		// Throws when the registries hold no overworld world clock.
		Holder<WorldClock> overworld = registries.lookupOrThrow(Registries.WORLD_CLOCK).getOrThrow(WorldClocks.OVERWORLD);
		return new ClientboundSetTimePacket(gameTime, Map.of(
			overworld,
			new ClockNetworkState(dayTime, 0f, cycle ? 1f : 0f)
		));
	}

	/**
	 * A null default spawn becomes the origin. The height is clamped into the Java range: with
	 * minY -64 and height 384 the top is 319, so a spawn y of 400 becomes 319.
	 */
	private static BlockPos spawn(JoinState state, StartGamePacket startGame) {
		Vector3i spawn = startGame.getDefaultSpawn();
		if (spawn == null) {
			return BlockPos.ZERO;
		}
		int y = Mth.clamp(spawn.getY(), state.javaMinY(), state.javaMinY() + state.javaHeight() - 1);
		return new BlockPos(spawn.getX(), y, spawn.getZ());
	}

	/**
	 * Returns the first rule whose lowercased name equals name and whose value is a Boolean; name
	 * must already be lowercase, since only the rule's name is lowercased. A rule named
	 * doDaylightCycle matches "dodaylightcycle", and a matching rule with a non-boolean value is
	 * skipped.
	 */
	public static boolean gameRule(StartGamePacket startGame, String name, boolean fallback) {
		for (GameRuleData<?> rule : startGame.getGamerules()) {
			if (rule.getName() != null
				&& rule.getName().toLowerCase(Locale.ROOT).equals(name)
				&& rule.getValue() instanceof Boolean value) {
				return value;
			}
		}
		return fallback;
	}
}
