/*
 * Tracks one spawned Java frame entity per Bedrock item-frame block position, keyed by the packed
 * BlockPos long. place spawns the entity, or reuses it when facing and glow are unchanged. update
 * pushes item and rotation metadata to the tracked entity. remove and removeColumn drop entries
 * and send entity removal packets, while clear only forgets them. Entity ids come from the
 * session's EntityTracker, and the two metadata slots are read reflectively from ItemFrame when
 * the class loads.
 */
package dev.talrorix.translate.world;

import dev.talrorix.Talrorix;
import dev.talrorix.debug.DebugStats;
import dev.talrorix.session.TalrorixSession;
import dev.talrorix.translate.entity.EntityTracker;
import dev.talrorix.translate.item.ItemTranslator;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.game.ClientboundAddEntityPacket;
import net.minecraft.network.protocol.game.ClientboundRemoveEntitiesPacket;
import net.minecraft.network.protocol.game.ClientboundSetEntityDataPacket;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import org.cloudburstmc.nbt.NbtMap;

/**
 * Bedrock item frames—ordinary and glowing—are block entities. Java shows their item as a frame entity's
 * metadata, so each frame becomes one spawned frame entity and later item-frame NBT updates set only that
 * entity's item and rotation slots.
 */
public final class ItemFrames {
	/**
	 * If reflection fails here, class initialization aborts, so ItemFrames cannot be used at all
	 * without these fields.
	 */
	private static final EntityDataAccessor<ItemStack> DATA_ITEM = accessor("DATA_ITEM");
	private static final EntityDataAccessor<Integer> DATA_ROTATION = accessor("DATA_ROTATION");

	/**
	 * facing is sent as the add-entity data value and also picks pitch and yaw; glow picks the
	 * entity type.
	 */
	public record Frame(int javaId, int facing, boolean glow) { }

	private final Long2ObjectMap<Frame> frames = new Long2ObjectOpenHashMap<>();

	public void place(final TalrorixSession session, final int x, final int y, final int z, final int facing,
			final boolean glow, final NbtMap blockEntity) {
		final long key = BlockPos.asLong(x, y, z);
		final Frame existing = frames.get(key);
		// With the same facing and glow, the existing entity is kept and only its contents are
		// refreshed. A change in either respawns the frame, because type and orientation are only
		// sent in the add packet.
		if (existing != null && existing.facing() == facing && existing.glow() == glow) {
			if (blockEntity != null) update(session, existing, blockEntity);
			return;
		}
		// The old entity is despawned first so the client never holds two frames for one position.
		if (existing != null) remove(session, key);

		final int javaId = session.state(EntityTracker.class).allocateJavaId();
		// The UUID comes from the position key and the new entity id, so a respawned frame at the
		// same spot gets a different UUID.
		final UUID uuid = UUID.nameUUIDFromBytes(("talrorix-frame:" + key + ":" + javaId)
				.getBytes(StandardCharsets.UTF_8));
		// Facing 0 is down and 1 is up; those frames are pitched instead of turned.
		session.sendJava(new ClientboundAddEntityPacket(
				javaId, uuid, x, y, z,
				facing == 0 ? 90f : facing == 1 ? -90f : 0f, yaw(facing),
				glow ? EntityTypes.GLOW_ITEM_FRAME : EntityTypes.ITEM_FRAME,
				facing, Vec3.ZERO, 0.0));
		final Frame frame = new Frame(javaId, facing, glow);
		frames.put(key, frame);
		DebugStats.inc("world.itemFrames");
		// Contents are sent after the add packet so the metadata targets an entity the client
		// already has.
		if (blockEntity != null) update(session, frame, blockEntity);
	}

	public void update(final TalrorixSession session, final int x, final int y, final int z, final NbtMap blockEntity) {
		final Frame frame = frames.get(BlockPos.asLong(x, y, z));
		if (frame != null) update(session, frame, blockEntity);
	}

	private void update(final TalrorixSession session, final Frame frame, final NbtMap blockEntity) {
		// A missing or non-compound Item tag clears the frame by sending an empty stack.
		final ItemStack item = blockEntity.get("Item") instanceof NbtMap bedrockItem
				? ItemTranslator.fromNbtItem(session, bedrockItem) : ItemStack.EMPTY;
		// Bedrock stores the item rotation in degrees; Java uses eighth-turns.
		final float degrees = blockEntity.get("ItemRotation") instanceof Number number ? number.floatValue() : 0f;
		// For example, 135 degrees gives round(3.0) = 3, -45 gives -1, which floorMod maps to 7,
		// and 360 gives 8, which wraps to 0.
		final int rotation = Math.floorMod(Math.round(degrees / 45f), 8);
		final var values = List.<SynchedEntityData.DataValue<?>>of(
				SynchedEntityData.DataValue.create(DATA_ITEM, item.copy()),
				SynchedEntityData.DataValue.create(DATA_ROTATION, rotation));
		session.sendJava(new ClientboundSetEntityDataPacket(frame.javaId(), values));
	}

	public boolean has(final int x, final int y, final int z) {
		return frames.containsKey(BlockPos.asLong(x, y, z));
	}

	public int javaId(final int x, final int y, final int z) {
		final Frame frame = frames.get(BlockPos.asLong(x, y, z));
		// A result of -1 means no frame is tracked at that position.
		return frame == null ? -1 : frame.javaId();
	}

	public void remove(final TalrorixSession session, final int x, final int y, final int z) {
		remove(session, BlockPos.asLong(x, y, z));
	}

	private void remove(final TalrorixSession session, final long key) {
		final Frame frame = frames.remove(key);
		if (frame != null) session.sendJava(new ClientboundRemoveEntitiesPacket(frame.javaId()));
	}

	public void removeColumn(final TalrorixSession session, final int chunkX, final int chunkZ) {
		final IntArrayList ids = new IntArrayList();
		final var iterator = frames.long2ObjectEntrySet().iterator();
		while (iterator.hasNext()) {
			final var entry = iterator.next();
			final long key = entry.getLongKey();
			// Shifting a block coordinate right by 4 gives its chunk coordinate. For example, x =
			// -1 gives chunk -1 because the arithmetic shift floors.
			if (BlockPos.getX(key) >> 4 != chunkX || BlockPos.getZ(key) >> 4 != chunkZ) continue;
			ids.add(entry.getValue().javaId());
			// Removing through the iterator keeps the scan valid while entries are dropped.
			iterator.remove();
		}
		// The whole column goes out in one batched removal packet, and nothing is sent when it
		// held no frames.
		if (!ids.isEmpty()) session.sendJava(new ClientboundRemoveEntitiesPacket(ids));
	}

	public void clear() {
		// No removal packets are sent, so entities already spawned on the client stay there.
		frames.clear();
	}

	public int size() {
		return frames.size();
	}

	/**
	 * Facing 2 maps to yaw 180, 4 to 90 and 5 to -90. Facing 3 and the vertical facings 0 and 1
	 * fall through to 0.
	 */
	private static float yaw(final int facing) {
		return switch (facing) {
			case 2 -> 180f;
			case 4 -> 90f;
			case 5 -> -90f;
			default -> 0f;
		};
	}

	private static <T> EntityDataAccessor<T> accessor(final String name) {
		try {
			final Field field = ItemFrame.class.getDeclaredField(name);
			field.setAccessible(true);
			@SuppressWarnings("unchecked")
			final EntityDataAccessor<T> accessor = (EntityDataAccessor<T>) field.get(null);
			return accessor;
		} catch (final ReflectiveOperationException e) {
			Talrorix.LOG.error("ItemFrame.{} not found; item frame contents will not show", name, e);
			throw new ExceptionInInitializerError(e);
		}
	}
}
