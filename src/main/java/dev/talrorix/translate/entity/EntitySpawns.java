/*
 * Translates Bedrock entity spawn, removal and dimension-change packets into Java add-entity and
 * remove-entities packets, keeping each connection's EntityTracker in step. Each add handler first
 * calls replaceExisting, then resolves a Java type and registers a TrackedEntity with the tracker.
 * It copies position and rotation, sends the add packet through spawnJava (paintings send theirs
 * directly), and runs finishSpawn to send metadata, attributes, visuals and links. The Identifiers
 * state filled by onAvailableIdentifiers feeds resolveType and identifierForActorType; before any
 * announcement, every unmapped non-vanilla identifier is treated as custom. despawn, onBlockSynced
 * and resetWorld undo what the spawns sent.
 */
package dev.talrorix.translate.entity;

import com.mojang.datafixers.util.Pair;

import dev.talrorix.Talrorix;
import dev.talrorix.debug.DebugStats;
import dev.talrorix.session.TalrorixSession;
import dev.talrorix.translate.entity.client.EntityVisualResetPayload;
import dev.talrorix.translate.player.DeathAndRespawn;
import dev.talrorix.translate.player.GameModes;
import dev.talrorix.translate.player.LocalPlayerState;
import dev.talrorix.translate.player.PlayerAbilities;
import dev.talrorix.translate.player.PlayerListTranslator;
import dev.talrorix.translate.player.PlayerLocator;
import dev.talrorix.translate.player.PlayerRegistry;
import dev.talrorix.translate.world.BlockTranslator;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.ints.IntArrayList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.game.ClientboundAddEntityPacket;
import net.minecraft.network.protocol.game.ClientboundGameEventPacket;
import net.minecraft.network.protocol.game.ClientboundRemoveEntitiesPacket;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.decoration.painting.PaintingVariant;
import net.minecraft.world.entity.projectile.FishingHook;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.cloudburstmc.math.vector.Vector3f;
import org.cloudburstmc.nbt.NbtMap;
import org.cloudburstmc.nbt.NbtType;
import org.cloudburstmc.protocol.bedrock.data.Ability;
import org.cloudburstmc.protocol.bedrock.data.BlockSyncType;
import org.cloudburstmc.protocol.bedrock.data.GameType;
import org.cloudburstmc.protocol.bedrock.data.entity.EntityDataMap;
import org.cloudburstmc.protocol.bedrock.data.entity.EntityDataTypes;
import org.cloudburstmc.protocol.bedrock.data.entity.EntityFlag;
import org.cloudburstmc.protocol.bedrock.data.entity.EntityLinkData;
import org.cloudburstmc.protocol.bedrock.packet.AddEntityPacket;
import org.cloudburstmc.protocol.bedrock.packet.AddItemEntityPacket;
import org.cloudburstmc.protocol.bedrock.packet.AddPaintingPacket;
import org.cloudburstmc.protocol.bedrock.packet.AddPlayerPacket;
import org.cloudburstmc.protocol.bedrock.packet.AvailableEntityIdentifiersPacket;
import org.cloudburstmc.protocol.bedrock.packet.ChangeDimensionPacket;
import org.cloudburstmc.protocol.bedrock.packet.RemoveEntityPacket;
import org.cloudburstmc.protocol.bedrock.packet.SpawnExperienceOrbPacket;
import org.cloudburstmc.protocol.bedrock.packet.SyncEntityPropertyPacket;
import org.cloudburstmc.protocol.bedrock.packet.UpdateBlockSyncedPacket;

/**
 * Entity lifecycle, Bedrock to Java translator.
 */
public final class EntitySpawns {

	/** Offset of a painting toward the wall it hangs on. */
	private static final float PAINTING_POS_OFFSET = -0.46875F;
	/** The actor-type id a player entity reports, truncated to its low byte. */
	private static final int ACTOR_TYPE_PLAYER = 63;

	/**
	 * Identity information the server announces in its available-identifiers
	 * packet: each identifier's base runtime id and the actor-type to identifier
	 * table.
	 */
	public static final class Identifiers {
		/** Namespaced identifier to base runtime id, taken from the available-identifiers packet. */
		final Map<String, String> baseById = new HashMap<>();
		/** Actor-type to namespaced identifier, taken from the same packet; the first entry for a type wins. */
		final Int2ObjectMap<String> byRid = new Int2ObjectOpenHashMap<>();
		/** Identifiers already logged as untranslatable, so each is reported once. */
		final Set<String> loggedUnknown = new HashSet<>();
	}

	/**
	 * Holds only static handlers, so it is never instantiated.
	 */
	private EntitySpawns() {
	}

	/**
	 * Prefixes a bare Bedrock identifier with {@code minecraft:}, leaving any
	 * already-namespaced identifier untouched; a null or empty identifier
	 * becomes {@code minecraft:unknown}.
	 *
	 * @param identifier a raw Bedrock identifier
	 * @return a namespaced identifier
	 */
	static String namespaced(String identifier) {
		// Both null and empty input map to the same placeholder, so callers never get null back.
		if (identifier == null || identifier.isEmpty()) {
			return "minecraft:unknown";
		}
		// For example, "zombie" becomes "minecraft:zombie", while "foo:bar" is returned as is.
		return identifier.indexOf(':') < 0 ? "minecraft:" + identifier : identifier;
	}

	/**
	 * Records the identifier list a Bedrock server announces, so an entity whose
	 * own identifier has no Java counterpart can be traced back to a vanilla id
	 * through its base runtime id, and so {@link #identifierForActorType} can
	 * resolve actor types.
	 */
	public static void onAvailableIdentifiers(TalrorixSession session, AvailableEntityIdentifiersPacket packet) {
		Identifiers ids = session.state(Identifiers.class);
		NbtMap root = packet.getIdentifiers();
		// A packet without an NBT root leaves the tables as they were.
		if (root == null) {
			return;
		}
		// A missing idlist reads as an empty list, so nothing is recorded.
		for (NbtMap entry : root.getList("idlist", NbtType.COMPOUND, List.of())) {
			String id = entry.getString("id", "");
			// Entries without an id cannot be keyed and are skipped.
			if (id.isEmpty()) {
				continue;
			}
			// A missing bid is stored as an empty string, which resolveType treats the same as no
			// base. A repeated id overwrites the earlier base.
			ids.baseById.put(namespaced(id), entry.getString("bid", ""));
			if (entry.containsKey("rid")) {
				// putIfAbsent keeps the first identifier seen for an actor type, unlike baseById
				// where the last entry wins.
				ids.byRid.putIfAbsent(entry.getInt("rid"), namespaced(id));
			}
		}
	}

	/**
	 * Resolves a Bedrock actor-type id to its namespaced identifier. The full id
	 * is tried first, then its low byte.
	 *
	 * @param session   the connection whose {@link Identifiers} table is read
	 * @param actorType the Bedrock actor-type id
	 * @return the namespaced identifier, or null when the id resolves by neither form
	 */
	public static String identifierForActorType(TalrorixSession session, int actorType) {
		Identifiers ids = session.state(Identifiers.class);
		// The exact id is tried before any truncation.
		String id = ids.byRid.get(actorType);
		if (id != null) {
			return id;
		}
		// For example, actor type 0x13F has low byte 0x3F (63) and resolves to the player
		// identifier even though no table entry exists for it.
		int legacy = actorType & 0xFF;
		if (legacy == ACTOR_TYPE_PLAYER) {
			return "minecraft:player";
		}
		// When the id already fits in one byte, the truncated lookup would repeat the failed one,
		// so null is returned directly.
		return legacy == actorType ? null : ids.byRid.get(legacy);
	}

	/**
	 * Applies a Bedrock entity-property sync to the property registry.
	 */
	public static void onSyncProperty(TalrorixSession session, SyncEntityPropertyPacket packet) {
		// A sync without data is ignored rather than clearing the registry.
		if (packet.getData() != null) {
			session.state(PropertyRegistry.class).sync(packet.getData());
		}
	}

	/**
	 * Resolves the Java type a Bedrock entity becomes. A custom entity takes its
	 * base type where one is known, else an interaction; null means the entity
	 * has no Java counterpart.
	 */
	static EntityType<?> resolveType(TalrorixSession session, String id, EntityDataMap metadata,
			boolean[] custom) {
		// A missing metadata map or variant gives boat variant 0.
		Integer variant = metadata == null ? null : metadata.get(EntityDataTypes.VARIANT);
		// These identifiers are handled before the general mapping table and never reach it.
		switch (id) {
			case "minecraft:boat":
				return EntityVariants.boat(variant == null ? 0 : variant, false);
			case "minecraft:chest_boat":
				return EntityVariants.boat(variant == null ? 0 : variant, true);
			case "minecraft:ice_bomb":
				return EntityTypes.SNOWBALL;
			default:
		}
		EntityType<?> type = EntityMappings.javaType(id);
		if (type != null) {
			return type;
		}
		if (EntityMappings.isVanilla(id)) {
			return null;
		}
		Identifiers announced = session.state(Identifiers.class);
		// Once the server has announced identifiers, an id outside that list is dropped. With an
		// empty announcement, every unknown id falls through as custom.
		if (!announced.baseById.isEmpty() && !announced.baseById.containsKey(id)) {
			return null;
		}
		// The one-element array is an out-parameter that tells the caller a custom entity was
		// chosen.
		custom[0] = true;
		// A base runtime id in the entity's own metadata takes precedence over the announced one.
		String base = metadata == null ? null : metadata.get(EntityDataTypes.BASE_RUNTIME_ID);
		if (base == null || base.isEmpty()) {
			base = announced.baseById.get(id);
		}
		if (base != null && !base.isEmpty()) {
			EntityType<?> baseType = EntityMappings.javaType(namespaced(base));
			if (baseType != null && baseType != EntityTypes.PLAYER) {
				return baseType;
			}
		}
		return EntityTypes.INTERACTION;
	}

	/**
	 * Translates a spawn with its metadata for a known type, or a stand-in for a
	 * custom one; an unknown identifier is not shown.
	 */
	public static void onAddEntity(TalrorixSession session, AddEntityPacket packet) {
		EntityTracker tracker = session.state(EntityTracker.class);
		String id = namespaced(packet.getIdentifier());
		// The stale entity is removed even when the new spawn is dropped below.
		replaceExisting(session, packet.getUniqueEntityId());
		// The ghost is never tracked; it only triggers the client's elder-guardian screen effect.
		if (id.equals("minecraft:elder_guardian_ghost")) {
			session.sendJava(new ClientboundGameEventPacket(ClientboundGameEventPacket.GUARDIAN_ELDER_EFFECT, 1));
			return;
		}
		boolean[] custom = new boolean[1];
		EntityType<?> type = resolveType(session, id, packet.getMetadata(), custom);
		if (type == null) {
			// The set's add returns true only for a new id, so each unknown identifier is logged
			// once.
			if (session.state(Identifiers.class).loggedUnknown.add(id)) {
				Talrorix.LOG.debug("Bedrock entity {} has no Java counterpart; not shown", id);
			}
			DebugStats.inc("entity.spawn.dropped");
			return;
		}
		UUID uuid = UUID.randomUUID();
		if (type == EntityTypes.PLAYER) {
			Object name = packet.getMetadata() == null ? null : packet.getMetadata().get(EntityDataTypes.NAME);
			// Player-typed entities take their UUID from a player-list entry keyed by a UUID
			// derived from the unique id, so the tab list and the entity agree.
			uuid = PlayerListTranslator.ensureEntry(session, EntityUuids.forUnique(packet.getUniqueEntityId()),
					name == null ? "" : name.toString(), packet.getUniqueEntityId()).javaUuid;
		}
		TrackedEntity e = tracker.add(packet.getUniqueEntityId(), packet.getRuntimeEntityId(), uuid, id, type);
		e.custom = custom[0];
		// Metadata is merged before the position is set, so EntityOffsets.moveOffset sees the
		// merged entity.
		EntityUpdater.merge(e, packet.getMetadata());
		PropertyRegistry.apply(e, packet.getProperties());
		Vector3f pos = packet.getPosition();
		e.x = pos.getX();
		// For players the stored y is raised by moveOffset, and spawnJava subtracts the same
		// offset, so Java receives the packet's y. Other types are stored raw and sent with the
		// offset subtracted.
		e.y = type == EntityTypes.PLAYER ? pos.getY() + EntityOffsets.moveOffset(e) : pos.getY();
		e.z = pos.getZ();
		if (packet.getRotation() != null) {
			e.pitch = packet.getRotation().getX();
			e.yaw = packet.getRotation().getY();
		}
		e.headYaw = packet.getHeadRotation();
		// Armor stands take their yaw from the body rotation, overriding the rotation vector's
		// yaw.
		if (type == EntityTypes.ARMOR_STAND) {
			e.yaw = packet.getBodyRotation();
		}
		org.cloudburstmc.math.vector.Vector3f motion = packet.getMotion() == null ? org.cloudburstmc.math.vector.Vector3f.ZERO : packet.getMotion();
		// The add packet goes out before attributes and finishSpawn send updates addressed to this
		// entity's Java id.
		spawnJava(session, e, motion);
		EntityAttributes.apply(session, e, packet.getAttributes());
		finishSpawn(session, e, packet.getEntityLinks());
		// Seat data, when present, is applied after the entity and its links exist.
		if (packet.getPassengerOfBlockArguments() != null) {
			BlockSeats.apply(session, e, packet.getPassengerOfBlockArguments());
		}
		DebugStats.inc(e.custom ? "entity.spawn.custom" : "entity.spawn");
	}

	/** Spawns a dropped item, with the stack the metadata alone cannot carry. */
	public static void onAddItemEntity(TalrorixSession session, AddItemEntityPacket packet) {
		EntityTracker tracker = session.state(EntityTracker.class);
		replaceExisting(session, packet.getUniqueEntityId());
		TrackedEntity e = tracker.add(packet.getUniqueEntityId(), packet.getRuntimeEntityId(), UUID.randomUUID(),
				"minecraft:item", EntityTypes.ITEM);
		EntityUpdater.merge(e, packet.getMetadata());
		// The stack is translated from the packet, and its count is recorded separately.
		e.item = EntityEquipment.item(session, packet.getItemInHand());
		e.itemCount = e.item.getCount();
		Vector3f pos = packet.getPosition();
		e.x = pos.getX();
		e.y = pos.getY();
		e.z = pos.getZ();
		// Because e.item is set before this call, spawnJava also sends the item stack data.
		spawnJava(session, e, packet.getMotion() == null ? org.cloudburstmc.math.vector.Vector3f.ZERO : packet.getMotion());
		finishSpawn(session, e, List.of());
		DebugStats.inc("entity.spawn.item");
	}

	/**
	 * Spawns a painting; Bedrock sends only a motive and a direction, so the
	 * position is offset to align the art.
	 */
	public static void onAddPainting(TalrorixSession session, AddPaintingPacket packet) {
		EntityTracker tracker = session.state(EntityTracker.class);
		replaceExisting(session, packet.getUniqueEntityId());
		// An unknown motive falls back to a fixed variant instead of dropping the painting.
		String javaId = EntityMappings.painting(packet.getMotive());
		if (javaId == null) {
			Talrorix.LOG.debug("Unknown Bedrock painting motive {}", packet.getMotive());
			javaId = "minecraft:kebab";
		}
		Optional<Holder<PaintingVariant>> variant = EntityVariants.holder(session, Registries.PAINTING_VARIANT, javaId);
		// The check comes before tracker.add, so a variant missing from the client registry leaves
		// nothing tracked.
		if (variant.isEmpty()) {
			DebugStats.inc("entity.spawn.dropped");
			return;
		}
		Direction direction = Direction.from2DDataValue(packet.getDirection());
		int width = variant.get().value().width();
		int height = variant.get().value().height();
		// Even dimensions are shifted half a block to centre the art. For example, a width 2
		// painting facing north gets ox = -0.5 + 0.5 = 0 and oz = -0.5 - 0.46875 = -0.96875.
		float widthOffset = width % 2 == 0 ? 0.5F : 0;
		float heightOffset = height % 2 == 0 ? 0.5F : 0;
		float ox = -0.5F;
		// A height 2 painting gets oy = -1.0; a height 1 painting gets -0.5.
		float oy = -0.5F - heightOffset;
		float oz = -0.5F;
		// Each facing puts the width shift on the wall's axis and PAINTING_POS_OFFSET on the
		// facing axis, with signs set per direction.
		switch (direction) {
			case NORTH:
				ox += widthOffset;
				oz += PAINTING_POS_OFFSET;
				break;
			case EAST:
				ox -= PAINTING_POS_OFFSET;
				oz += widthOffset;
				break;
			case SOUTH:
				ox -= widthOffset;
				oz -= PAINTING_POS_OFFSET;
				break;
			case WEST:
				ox += PAINTING_POS_OFFSET;
				oz -= widthOffset;
				break;
			// Vertical directions keep only the base offsets.
			default:
				break;
		}
		TrackedEntity e = tracker.add(packet.getUniqueEntityId(), packet.getRuntimeEntityId(), UUID.randomUUID(),
				"minecraft:painting", EntityTypes.PAINTING);
		Vector3f pos = packet.getPosition();
		// Coordinates are rounded to whole blocks. For example, x = 10.5 with ox = -0.5 gives 10.
		e.x = Math.round(pos.getX() + ox);
		e.y = Math.round(pos.getY() + oy);
		e.z = Math.round(pos.getZ() + oz);
		// Paintings bypass spawnJava, so the Bedrock view is notified directly.
		BedrockView.spawned(session, e);
		// The facing travels as the 3D direction value in the spawn data, with zero rotation and
		// motion.
		session.sendJava(new ClientboundAddEntityPacket(e.javaId, e.uuid, e.x, e.y, e.z, 0, 0, EntityTypes.PAINTING,
				direction.get3DDataValue(), Vec3.ZERO, 0));
		DataBatch batch = new DataBatch(e);
		// The variant holder is sent as entity data after the add packet.
		batch.set(DataFields.PAINTING_VARIANT, variant.get());
		batch.sendTo(session);
		finishSpawn(session, e, List.of());
		DebugStats.inc("entity.spawn.painting");
	}

	public static void onAddPlayer(TalrorixSession session, AddPlayerPacket packet) {
		EntityTracker tracker = session.state(EntityTracker.class);
		// The local player's own add-player packet is ignored, since that entity already exists.
		if (tracker.localPlayer() != null && tracker.localPlayer().uniqueId == packet.getUniqueEntityId()) {
			return;
		}
		replaceExisting(session, packet.getUniqueEntityId());
		PlayerRegistry.Entry player = PlayerListTranslator.ensureEntry(session, packet.getUuid(), packet.getUsername(),
				packet.getUniqueEntityId());
		GameType bedrockType = packet.getGameType();
		// The game mode is converted against the world default and re-sent only when it differs
		// from the player entry's current mode.
		if (bedrockType != null) {
			net.minecraft.world.level.GameType javaGameType = GameModes.toJava(bedrockType.ordinal(),
					session.state(LocalPlayerState.class).worldDefaultGameType);
			if (javaGameType != player.gameType) {
				player.gameType = javaGameType;
				PlayerListTranslator.sendGameMode(session, player);
			}
		}
		TrackedEntity e = tracker.add(packet.getUniqueEntityId(), packet.getRuntimeEntityId(), player.javaUuid,
				"minecraft:player", EntityTypes.PLAYER);
		EntityUpdater.merge(e, packet.getMetadata());
		PropertyRegistry.apply(e, packet.getProperties());
		Vector3f pos = packet.getPosition();
		e.x = pos.getX();
		e.y = pos.getY() + EntityOffsets.moveOffset(e);
		e.z = pos.getZ();
		// The rotation vector carries pitch, yaw and head yaw in x, y and z; a missing vector
		// gives all zeros.
		org.cloudburstmc.math.vector.Vector3f rotation = packet.getRotation() == null
				? org.cloudburstmc.math.vector.Vector3f.ZERO : packet.getRotation();
		e.pitch = rotation.getX();
		e.yaw = rotation.getY();
		e.headYaw = rotation.getZ();
		// Invulnerability is read from the ability layers and defaults to false.
		e.invulnerable = PlayerAbilities.resolve(packet.getAbilityLayers(), Ability.INVULNERABLE, false);
		spawnJava(session, e, packet.getMotion() == null ? org.cloudburstmc.math.vector.Vector3f.ZERO : packet.getMotion());
		ItemStack hand = EntityEquipment.item(session, packet.getHand());
		// Only a non-empty main-hand item is sent as equipment.
		if (!hand.isEmpty()) {
			EntityEquipment.set(session, e, List.of(Pair.of(EquipmentSlot.MAINHAND, hand)));
		}
		finishSpawn(session, e, packet.getEntityLinks());
		if (packet.getPassengerOfBlockArguments() != null) {
			BlockSeats.apply(session, e, packet.getPassengerOfBlockArguments());
		}
		DebugStats.inc("entity.spawn.player");
	}

	/** The spawn data a Java add-entity carries instead of metadata. */
	private static int spawnData(TalrorixSession session, TrackedEntity e) {
		if (e.javaType == EntityTypes.FALLING_BLOCK) {
			// The Bedrock variant value is translated as a block and sent as the Java block-state
			// id.
			BlockState state = BlockTranslator.toJava(session, e.getInt(EntityDataTypes.VARIANT, 0));
			return Block.getId(state);
		}
		if (Projectile.class.isAssignableFrom(e.javaClass)) {
			long owner = e.getLong(EntityDataTypes.OWNER_EID, -1);
			// An owner of -1 or 0 means no owner and maps to -1; otherwise the owner's Java id is
			// looked up by unique id.
			int ownerId = owner == -1 || owner == 0
					? -1 : session.state(EntityTracker.class).javaIdByUniqueId(owner);
			// Fishing hooks name an owner only when that owner is a tracked player; otherwise they
			// carry 0.
			if (FishingHook.class.isAssignableFrom(e.javaClass)) {
				TrackedEntity ownerEntity = ownerId < 0 ? null : session.state(EntityTracker.class).byJavaId(ownerId);
				return ownerEntity != null && ownerEntity.isPlayer() ? ownerId : 0;
			}
			// Negative results clamp to 0, so other projectiles without a known owner send 0.
			return Math.max(ownerId, 0);
		}
		return 0;
	}

	private static void spawnJava(TalrorixSession session, TrackedEntity e,
			org.cloudburstmc.math.vector.Vector3f motion) {
		// Motion is kept on the entity so respawnJava can resend it later.
		e.motionX = motion.getX();
		e.motionY = motion.getY();
		e.motionZ = motion.getZ();
		e.spawned = true;
		BedrockView.spawned(session, e);
		// The Java y is the stored y minus the move offset, and the falling-block start position
		// uses the same value.
		double y = e.y - EntityOffsets.moveOffset(e);
		session.sendJava(new ClientboundAddEntityPacket(e.javaId, e.uuid, e.x, y, e.z, e.pitch,
				EntityOffsets.javaYaw(e, e.yaw), e.javaType, spawnData(session, e),
				new Vec3(motion.getX(), motion.getY(), motion.getZ()),
				EntityOffsets.javaYaw(e, e.headYaw)));
		// The packed head yaw is remembered as already sent, so later rotation updates can compare
		// against it.
		e.sentHeadYaw = Mth.packDegrees(e.headYaw);
		if (e.javaType == EntityTypes.FALLING_BLOCK) {
			DataBatch batch = new DataBatch(e);
			batch.set(DataFields.FALLING_BLOCK_START, BlockPos.containing(e.x, y, e.z));
			batch.sendTo(session);
		}
		if (e.javaType == EntityTypes.ITEM && !e.item.isEmpty()) {
			DataBatch batch = new DataBatch(e);
			// A copy is sent, so the outgoing data does not share the tracked stack.
			batch.set(DataFields.ITEM_ENTITY_ITEM, e.item.copy());
			batch.sendTo(session);
		}
	}

	/**
	 * Re-emits a tracked entity's add-entity packet after a client reset, then
	 * re-sends its current metadata, attributes and visuals.
	 *
	 * @param session the connection
	 * @param e       a tracked entity that survived the reset
	 */
	public static void respawnJava(TalrorixSession session, TrackedEntity e) {
		// Cached sent values are cleared or reset to fixed values, and NaN never compares equal,
		// so the sync and send calls below do not skip anything as already sent.
		e.sentData.clear();
		e.sentVisual = null;
		e.sentScale = Float.NaN;
		e.sentNameDistance = 64.0F;
		e.sentBelowNameDistance = 10.0F;
		// The motion stored at the first spawn is reused.
		spawnJava(session, e, org.cloudburstmc.math.vector.Vector3f.from(e.motionX, e.motionY, e.motionZ));
		EntityUpdater.sync(session, e);
		EntityAttributes.sendScale(session, e);
		EntityAttributes.sendNameDistances(session, e);
		EntityVisuals.update(session, e);
	}

	private static void finishSpawn(TalrorixSession session, TrackedEntity e, List<EntityLinkData> links) {
		// Debug statistics are keyed by the Java type's path.
		String javaType = EntityType.getKey(e.javaType).getPath();
		DebugStats.inc("entity.spawn.type." + javaType);
		DebugStats.note("entity.lastSpawn", e.identifier + " -> " + javaType + " #" + e.javaId);
		DebugStats.note("entity.tracked", Integer.toString(session.state(EntityTracker.class).size()));
		// Metadata, scale and name distances follow the add packet, which spawnJava or the
		// painting handler has already sent.
		EntityUpdater.sync(session, e);
		EntityAttributes.sendScale(session, e);
		EntityAttributes.sendNameDistances(session, e);
		// The saddle is sent as equipment only when the saddled flag is set.
		if (e.flag(EntityFlag.SADDLED)) {
			EntityEquipment.sendSaddle(session, e);
		}
		EntityEquipment.syncCopperGolemFlower(session, e);
		EntityVisuals.update(session, e);
		EntityLinks.onSpawn(session, e);
		// Players also update the player locator.
		if (e.isPlayer()) {
			PlayerLocator.onPlayerMoved(session, e);
		}
		// Links from the spawn packet are applied last, after the entity is fully set up; a null
		// list is tolerated.
		if (links != null) {
			for (EntityLinkData link : links) {
				EntityLinks.apply(session, link);
			}
		}
	}

	/** When a server reuses a unique id, the old entity is removed first. */
	private static void replaceExisting(TalrorixSession session, long uniqueId) {
		TrackedEntity old = session.state(EntityTracker.class).byUniqueId(uniqueId);
		// The local player is never replaced, even if its unique id is reused.
		if (old != null && !old.local) {
			despawn(session, old);
			DebugStats.inc("entity.spawn.replaced");
		}
	}

	public static void onRemoveEntity(TalrorixSession session, RemoveEntityPacket packet) {
		// Removals for untracked ids or for the local player are ignored.
		TrackedEntity e = session.state(EntityTracker.class).byUniqueId(packet.getUniqueEntityId());
		if (e != null && !e.local) {
			despawn(session, e);
			DebugStats.inc("entity.remove");
		}
	}

	public static void despawn(TalrorixSession session, TrackedEntity e) {
		// Seats, links and visuals are cleared before the tracker forgets the entity.
		BlockSeats.clear(session, e);
		EntityLinks.onRemove(session, e);
		EntityVisuals.forget(session, e);
		// The remove packet is sent only while the Java entity is spawned, so a falling block
		// already removed on landing is not removed twice.
		if (e.spawned) {
			session.sendJava(new ClientboundRemoveEntitiesPacket(e.javaId));
		}
		e.spawned = false;
		session.state(EntityTracker.class).remove(e);
		DebugStats.note("entity.tracked", Integer.toString(session.state(EntityTracker.class).size()));
		if (e.isPlayer()) {
			// For players, the player-list entry is dropped through forgetUnlisted.
			PlayerListTranslator.forgetUnlisted(session, e.uuid);
		}
	}

	/**
	 * A falling block that lands turns to its block: the Java falling-block
	 * entity is removed while it stays tracked.
	 */
	public static void onBlockSynced(TalrorixSession session, UpdateBlockSyncedPacket packet) {
		// Only the destroy sync type is handled.
		if (packet.getEntityBlockSyncType() != BlockSyncType.DESTROY) {
			return;
		}
		TrackedEntity e = session.state(EntityTracker.class).byRuntimeId(packet.getRuntimeEntityId());
		if (e == null || e.javaType != EntityTypes.FALLING_BLOCK || !e.spawned) {
			return;
		}
		// The entity stays tracked with spawned cleared, so a later despawn sends no second remove
		// packet.
		e.spawned = false;
		session.sendJava(new ClientboundRemoveEntitiesPacket(e.javaId));
	}

	/** Experience orbs have no metadata of their own: the spawn packet is the only source of the value. */
	public static void onSpawnExperienceOrb(TalrorixSession session, SpawnExperienceOrbPacket packet) {
		// Experience orbs get a fresh Java id but are never added to the tracker.
		int id = session.state(EntityTracker.class).allocateJavaId();
		Vector3f pos = packet.getPosition();
		session.sendJava(new ClientboundAddEntityPacket(id, UUID.randomUUID(), pos.getX(), pos.getY(), pos.getZ(),
				0, 0, EntityTypes.EXPERIENCE_ORB, 0, Vec3.ZERO, 0));
		// A throwaway TrackedEntity with placeholder ids exists only so a DataBatch can address
		// the orb's Java id.
		TrackedEntity view = new TrackedEntity(Long.MIN_VALUE, Long.MIN_VALUE, id,
				UUID.randomUUID(), "minecraft:xp_orb", EntityTypes.EXPERIENCE_ORB, false);
		DataBatch batch = new DataBatch(view);
		// The value is at least 1. For example, an amount of 0 is sent as 1.
		batch.set(DataFields.XP_VALUE, Math.max(1, packet.getAmount()));
		batch.sendTo(session);
	}

	/** A change of dimension resets every tracked entity and re-sends the local player's state. */
	public static void onChangeDimension(TalrorixSession session, ChangeDimensionPacket packet) {
		// Entities are cleared before the local player's state is re-sent.
		resetWorld(session);
		DeathAndRespawn.resendLocalState(session);
	}

	/** Removes every entity the Java client is told about, the local player excepted. */
	public static void resetWorld(TalrorixSession session) {
		// clearExceptLocal returns the removed entities so their Java ids can be collected.
		List<TrackedEntity> removed = session.state(EntityTracker.class).clearExceptLocal();
		DebugStats.note("entity.tracked", Integer.toString(session.state(EntityTracker.class).size()));
		IntArrayList ids = new IntArrayList();
		List<UUID> players = new ArrayList<>();
		for (TrackedEntity e : removed) {
			// Only spawned entities need a remove; seat proxies with an id of 0 or more are
			// removed with them.
			if (e.spawned) {
				ids.add(e.javaId);
			}
			if (e.seatProxyId >= 0) {
				ids.add(e.seatProxyId);
			}
			if (e.isPlayer()) {
				players.add(e.uuid);
			}
		}
		// All ids go out in one remove packet, and none is sent when the list is empty.
		if (!ids.isEmpty()) {
			session.sendJava(new ClientboundRemoveEntitiesPacket(ids.toIntArray()));
		}
		PlayerListTranslator.forgetUnlisted(session, players);
		// Pending links refer to entities that no longer exist, so both tables are emptied.
		session.state(EntityLinks.Pending.class).byVehicle.clear();
		session.state(EntityLinks.Pending.class).since.clear();
		PlayerLocator.clear(session);
		boolean names = session.state(LocalPlayerState.class).showNameTags;
		// The client is told to reset entity visuals, with the current name-tag setting attached.
		session.sendJava(new ClientboundCustomPayloadPacket(new EntityVisualResetPayload(true, names)));
	}
}
