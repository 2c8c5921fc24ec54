package dev.talrorix.translate.entity;

import dev.talrorix.translate.entity.client.EntityVisualPayload;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongList;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;

import org.cloudburstmc.protocol.bedrock.data.entity.EntityDataType;
import org.cloudburstmc.protocol.bedrock.data.entity.EntityFlag;

/**
 * State kept per entity: Bedrock unique and runtime ids alongside the Java id, plus mirrored data
 * and what was last sent.
 */
public final class TrackedEntity {

	/**
	 * Sentinel for "no entity" in vehicle and leashHolder. Long.MIN_VALUE keeps it apart from
	 * ordinary ids.
	 */
	public static final long NONE = Long.MIN_VALUE;

	public final long uniqueId;
	public final long runtimeId;
	public final int javaId;
	public final UUID uuid;
	/** Bedrock identifier. */
	public final String identifier;
	public final boolean local;

	/**
	 * javaClass and living are derived from javaType. Change it through setJavaType so the three
	 * stay consistent.
	 */
	public EntityType<?> javaType;
	public Class<? extends Entity> javaClass;
	public boolean living;
	public boolean custom;
	public boolean spawned = true;

	public float x, y, z, pitch, yaw, headYaw;
	public boolean onGround;
	/** The last packed head yaw put on the wire. */
	public byte sentHeadYaw;
	public double motionX, motionY, motionZ;
	/**
	 * View interpolation window: from {@code viewFrom} to {@code viewTo} over
	 * {@code viewSteps} ticks after {@code viewTick}.
	 */
	double viewFromX, viewFromY, viewFromZ;
	double viewToX, viewToY, viewToZ;
	/**
	 * Long.MIN_VALUE means no interpolation window has started yet.
	 */
	long viewTick = Long.MIN_VALUE;
	int viewSteps = 1;
	/** Size and scale bookkeeping for the view. */
	float viewWidth = Float.NaN, viewHeight = Float.NaN, viewScale = 1f;
	/** The size and scale last used for the shape. */
	float shapeWidth = Float.NaN, shapeHeight = Float.NaN, shapeScale = 1f;

	/** Metadata mirror, keyed by Bedrock data type. */
	public final Map<EntityDataType<?>, Object> data = new HashMap<>();
	public final EnumSet<EntityFlag> flags = EnumSet.noneOf(EntityFlag.class);
	/**
	 * Tells an empty flag set apart from flags never received.
	 */
	public boolean flagsKnown;
	/** {@code minecraft:custom_properties} values for custom entities. */
	public final Int2ObjectMap<Number> properties = new Int2ObjectOpenHashMap<>();
	/**
	 * Property overrides; when present they take precedence over {@link #properties} on reads.
	 */
	public final Int2ObjectMap<Number> propertyOverrides = new Int2ObjectOpenHashMap<>();
	/** The last entity data sent, by Bedrock id. */
	public final Int2ObjectMap<Object> sentData = new Int2ObjectOpenHashMap<>();
	/**
	 * NaN marks health as not yet known, as opposed to zero.
	 */
	public float health = Float.NaN;
	public float maxHealth = Float.NaN;
	public float absorption;
	public float scale = 1f;
	public boolean invulnerable;
	/**
	 * NaN until a size is known.
	 */
	public float width = Float.NaN, height = Float.NaN;

	public final LongList passengers = new LongArrayList();
	/** {@link #NONE} when unridden. */
	public long vehicle = NONE;
	public long leashHolder = NONE;
	public int leashedCount;
	/** {@code -1} when there is no seat proxy. */
	public int seatProxyId = -1;

	public BlockPos layingOn;
	public boolean shoulderParrotLeft, shoulderParrotRight;

	public final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
	public ItemStack item = ItemStack.EMPTY;
	public int itemCount;
	public final Int2ObjectMap<int[]> effects = new Int2ObjectOpenHashMap<>();
	/** The last visual-state payload put on the wire. */
	public EntityVisualPayload sentVisual;
	/** The last render scale put on the wire. */
	public float sentScale = Float.NaN;
	public float sentNameDistance = 64f;
	public float sentBelowNameDistance = 10f;
	public boolean fishingBiting;
	public int fishingBiteTicks;
	public int lastDamageTicks;

	public TrackedEntity(long uniqueId, long runtimeId, int javaId, UUID uuid,
						 String identifier, EntityType<?> javaType, boolean local) {
		this.uniqueId = uniqueId;
		this.runtimeId = runtimeId;
		this.javaId = javaId;
		this.uuid = uuid;
		this.identifier = identifier;
		this.local = local;
		// Goes through setJavaType so the derived fields are filled from the start.
		setJavaType(javaType);
	}

	public void setJavaType(EntityType<?> type) {
		this.javaType = type;
		this.javaClass = JavaEntityClasses.of(type);
		this.living = JavaEntityClasses.isLiving(type);
	}

	public boolean isPlayer() {
		return javaType == EntityTypes.PLAYER;
	}

	public boolean flag(EntityFlag flag) {
		return flags.contains(flag);
	}

	@SuppressWarnings("unchecked")
	public <T> T get(EntityDataType<T> type) {
		// Unchecked cast. A value of another class fails with ClassCastException where the caller
		// uses it.
		return (T) data.get(type);
	}

	public int getInt(EntityDataType<?> type, int fallback) {
		Object value = data.get(type);
		// A Boolean reads as 1 or 0. Any other type, or no entry, gives the fallback.
		return value instanceof Number n ? n.intValue() : value instanceof Boolean b ? (b ? 1 : 0) : fallback;
	}

	public long getLong(EntityDataType<?> type, long fallback) {
		Object value = data.get(type);
		return value instanceof Number n ? n.longValue() : fallback;
	}

	public float getFloat(EntityDataType<?> type, float fallback) {
		Object value = data.get(type);
		return value instanceof Number n ? n.floatValue() : fallback;
	}

	public boolean getBool(EntityDataType<?> type) {
		Object value = data.get(type);
		// A missing entry or a non-number, non-boolean value reads as false.
		return value instanceof Boolean b ? b : value instanceof Number n && n.intValue() != 0;
	}

	public String getString(EntityDataType<?> type) {
		Object value = data.get(type);
		// Null when absent; otherwise the stored value's toString.
		return value == null ? null : value.toString();
	}

	@Override
	public String toString() {
		// For example "minecraft:pig#12(rid 5, uid -3)".
		return identifier + "#" + javaId + "(rid " + runtimeId + ", uid " + uniqueId + ")";
	}
}
