package dev.talrorix.translate.entity.client;

import dev.talrorix.bridge.ClientPayloads;
import dev.talrorix.mixin.entity.EntityIdAccessor;
import dev.talrorix.session.SessionManager;
import dev.talrorix.translate.player.skin.ClientSkins;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.player.Player;

import org.jspecify.annotations.Nullable;

/**
 * The client-side store of per-entity visual overrides received from the server: name and
 * score tags, an exact size override and a custom identifier. Also holds the session-wide
 * player-name-tag visibility switch.
 */
public final class ClientEntityVisuals {

	/**
	 * Keyed by the entity's raw network id. Entries stay until an empty payload, a reset with
	 * clearEntities, or clear().
	 */
	private static final Int2ObjectMap<EntityVisualPayload> VISUALS = new Int2ObjectOpenHashMap<>();
	private static boolean showPlayerNameTags = true;
	private static boolean registered;

	private ClientEntityVisuals() {
	}

	/**
	 * Idempotent: the flag makes a second call return early, so each payload handler is registered
	 * only once.
	 */
	public static synchronized void register() {
		if (registered) {
			return;
		}
		registered = true;
		ClientPayloads.register(EntityVisualPayload.class, ClientEntityVisuals::apply);
		ClientPayloads.register(EntityVisualResetPayload.class, ClientEntityVisuals::reset);
	}

	static void apply(EntityVisualPayload payload) {
		// An empty payload removes the entity's entry.
		EntityVisualPayload old = payload.isEmpty()
				? VISUALS.remove(payload.entityId())
				: VISUALS.put(payload.entityId(), payload);
		// With no previous entry, only a payload carrying a width counts as resized. Otherwise
		// Float.compare treats NaN as equal to NaN, so two unsized payloads never trigger a
		// refresh. Removing a sized entry does, because the empty payload's width differs.
		boolean sizeChanged = old == null
				? !Float.isNaN(payload.width())
				: Float.compare(old.width(), payload.width()) != 0
						|| Float.compare(old.height(), payload.height()) != 0;
		if (sizeChanged) {
			refresh(payload.entityId());
		}
	}

	static void reset(EntityVisualResetPayload payload) {
		if (payload.clearEntities()) {
			// Sized ids are collected before the clear, which would lose them. Each entity is
			// refreshed after its entry is gone.
			int[] sized = VISUALS.int2ObjectEntrySet().stream()
					.filter(e -> !Float.isNaN(e.getValue().width()))
					.mapToInt(Int2ObjectMap.Entry::getIntKey)
					.toArray();
			VISUALS.clear();
			for (int id : sized) {
				refresh(id);
			}
		}
		// Applied even when clearEntities is false.
		showPlayerNameTags = payload.showPlayerNameTags();
	}

	private static void refresh(int entityId) {
		var minecraft = Minecraft.getInstance();
		// With no world loaded, there is nothing to refresh. The stored entry still applies to the
		// entity later.
		if (minecraft == null || minecraft.level == null) {
			return;
		}
		Entity entity = minecraft.level.getEntity(entityId);
		if (entity != null) {
			entity.refreshDimensions();
		}
	}

	public static void clear() {
		VISUALS.clear();
		showPlayerNameTags = true;
	}

	public static void clearLater() {
		var minecraft = Minecraft.getInstance();
		if (minecraft == null) {
			return;
		}
		// Runs on the client thread through execute(), clearing player skins together with the
		// visuals.
		minecraft.execute(() -> {
			clear();
			ClientSkins.clear();
		});
	}

	public static @Nullable EntityVisualPayload get(Entity entity) {
		// Visuals only apply while a session is active.
		if (!SessionManager.isActive()) {
			return null;
		}
		int id = ((EntityIdAccessor) entity).talrorix$rawId();
		// Raw id 0 is never looked up and always yields null.
		return id == 0 ? null : VISUALS.get(id);
	}

	/// The exact-size override, or null when the entity is not resized.
	public static @Nullable EntityDimensions dimensions(Entity entity) {
		EntityVisualPayload visual = get(entity);
		if (visual == null || Float.isNaN(visual.width()) || Float.isNaN(visual.height())) {
			return null;
		}
		return EntityDimensions.fixed(visual.width(), visual.height());
	}

	/// Whether a player's name tag should be hidden entirely. Only ever true while a session is active.
	public static boolean hidesName(Entity entity) {
		return entity instanceof Player && !showPlayerNameTags && SessionManager.isActive();
	}

	/// The custom identifier recorded for this entity, or null.
	public static @Nullable String customIdentifier(Entity entity) {
		EntityVisualPayload visual = get(entity);
		return visual == null ? null : visual.customIdentifier();
	}
}
