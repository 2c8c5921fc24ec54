/*
 * Mirrors Bedrock entity packets into custom payloads for the Java client, limited to entities
 * whose lower-cased identifier the sent pack content declares. Add, add-player and data packets
 * look up the tracked entity by runtime id and call sync, which builds a payload and sends it only
 * when it differs from the last one kept in the session's Sent state. Each payload carries flags
 * mapped to Molang query names through FLAG_QUERIES, property values converted by their definition
 * kind, variant ids and scale. Removal, reset and resync clear entries from Sent, and animations
 * are forwarded only for entities that already have a payload there. loadData must fill
 * FLAG_QUERIES before payloads can carry any flag queries.
 */
package dev.talrorix.translate.pack;

import com.google.gson.JsonObject;

import dev.talrorix.Talrorix;
import dev.talrorix.data.DataLoader;
import dev.talrorix.debug.DebugStats;
import dev.talrorix.session.TalrorixSession;
import dev.talrorix.translate.entity.EntityTracker;
import dev.talrorix.translate.entity.PropertyRegistry;
import dev.talrorix.translate.entity.TrackedEntity;
import dev.talrorix.translate.pack.client.PackAnimatePayload;
import dev.talrorix.translate.pack.client.PackEntityPayload;
import dev.talrorix.translate.pack.content.LenientJson;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.longs.Long2IntMap;
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;

import java.io.IOException;
import java.io.InputStream;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;

import org.cloudburstmc.protocol.bedrock.data.entity.EntityDataTypes;
import org.cloudburstmc.protocol.bedrock.data.entity.EntityFlag;
import org.cloudburstmc.protocol.bedrock.packet.AddEntityPacket;
import org.cloudburstmc.protocol.bedrock.packet.AddPlayerPacket;
import org.cloudburstmc.protocol.bedrock.packet.AnimateEntityPacket;
import org.cloudburstmc.protocol.bedrock.packet.RemoveEntityPacket;
import org.cloudburstmc.protocol.bedrock.packet.SetEntityDataPacket;

/**
 * Entity state that crosses to the client for pack-rendered entities: identity, flags projected to Molang query names, variants, synced properties and scale, plus server-driven animations.
 */
public final class PackEntities {

	/**
	 * Molang query names for actor flags, loaded from the bundled table.
	 */
	private static final Map<EntityFlag, String> FLAG_QUERIES = new EnumMap<>(EntityFlag.class);

	/** What was last sent per entity, re-sent only when it changes. */
	public static final class Sent {
		/**
		 * Last payload per Java entity id; a present entry means the client holds this entity,
		 * which is also the test used before forwarding animations.
		 */
		final Int2ObjectMap<PackEntityPayload> byJavaId = new Int2ObjectOpenHashMap<>();
		/**
		 * Maps the Bedrock unique id to the Java id, because a remove packet carries only the
		 * unique id and the payload is keyed by Java id.
		 */
		final Long2IntMap javaIdByUniqueId = new Long2IntOpenHashMap();
	}

	private PackEntities() {
	}

	static void loadData() throws IOException {
		// Flag names lose their underscores so table keys match with or without them; for example
		// the key "on_fire" becomes "ONFIRE" after upper-casing and finds ON_FIRE, stored as
		// "ONFIRE".
		Map<String, EntityFlag> flags = new HashMap<>();
		for (EntityFlag flag : EntityFlag.values()) {
			flags.put(flag.name().replace("_", ""), flag);
		}
		try (InputStream in = DataLoader.resource("pack/entity_flag_molang_query_mappings.json")) {
			JsonObject json = LenientJson.parseObject(in.readAllBytes());
			if (json == null) {
				// A null parse means the bundled table is unusable, so loading fails outright
				// rather than leaving the map half-filled.
				throw new IOException("unreadable flag query table");
			}
			for (var entry : json.entrySet()) {
				// Non-primitive values are skipped, and keys that name no known flag are dropped
				// at the lookup below.
				if (!entry.getValue().isJsonPrimitive()) {
					continue;
				}
				EntityFlag flag = flags.get(entry.getKey().replace("_", "").toUpperCase(Locale.ROOT));
				if (flag != null) {
					FLAG_QUERIES.put(flag, entry.getValue().getAsString());
				}
			}
		}
		// default query for ON_FIRE when the table has none
		FLAG_QUERIES.putIfAbsent(EntityFlag.ON_FIRE, "is_on_fire");
		Talrorix.LOG.debug("Pack: {} actor flags have Molang queries", FLAG_QUERIES.size());
	}

	private static Sent sent(TalrorixSession session) {
		return session.state(Sent.class);
	}

	static void onAddEntity(TalrorixSession session, AddEntityPacket packet) {
		TrackedEntity entity = session.state(EntityTracker.class).byRuntimeId(packet.getRuntimeEntityId());
		if (entity != null) {
			sync(session, entity);
		}
	}

	static void onAddPlayer(TalrorixSession session, AddPlayerPacket packet) {
		TrackedEntity entity = session.state(EntityTracker.class).byRuntimeId(packet.getRuntimeEntityId());
		if (entity != null) {
			sync(session, entity);
		}
	}

	static void onSetEntityData(TalrorixSession session, SetEntityDataPacket packet) {
		TrackedEntity entity = session.state(EntityTracker.class).byRuntimeId(packet.getRuntimeEntityId());
		if (entity != null) {
			sync(session, entity); // sync skips payloads that did not change
		}
	}

	static void onRemoveEntity(TalrorixSession session, RemoveEntityPacket packet) {
		Sent sent = sent(session);
		// Checked first because a fastutil Long2IntMap returns its default value 0 for a missing
		// key, which would be mistaken for Java id 0.
		if (!sent.javaIdByUniqueId.containsKey(packet.getUniqueEntityId())) {
			return; // nothing was sent for this entity
		}
		int javaId = sent.javaIdByUniqueId.remove(packet.getUniqueEntityId());
		// A remove is sent only if a payload was recorded, so the client never gets a remove for
		// an entity it never received.
		if (sent.byJavaId.remove(javaId) != null) {
			session.sendJava(new ClientboundCustomPayloadPacket(PackEntityPayload.remove(javaId)));
		}
	}

	static void onAnimateEntity(TalrorixSession session, AnimateEntityPacket packet) {
		EntityTracker tracker = session.state(EntityTracker.class);
		Sent sent = sent(session);
		var ids = new IntArrayList();
		for (long runtimeId : packet.getRuntimeEntityIds()) {
			TrackedEntity entity = tracker.byRuntimeId(runtimeId);
			// Entities never sent to the client are skipped, and all remaining ids share a single
			// animate payload.
			if (entity != null && sent.byJavaId.containsKey(entity.javaId)) {
				ids.add(entity.javaId);
			}
		}
		if (ids.isEmpty()) {
			return;
		}
		session.sendJava(new ClientboundCustomPayloadPacket(new PackAnimatePayload(ids.toIntArray(),
				packet.getAnimation(), packet.getNextState(), packet.getStopExpression(), packet.getController(),
				packet.getBlendOutTime())));
		DebugStats.inc("pack.entities.serverAnimations");
	}

	static void reset(TalrorixSession session) {
		Sent sent = sent(session);
		// Each entity the client knows about gets a remove before the records are cleared.
		for (int javaId : sent.byJavaId.keySet()) {
			session.sendJava(new ClientboundCustomPayloadPacket(PackEntityPayload.remove(javaId)));
		}
		sent.byJavaId.clear();
		sent.javaIdByUniqueId.clear();
		// the local player stays tracked across the reset, so its payload is sent again
		TrackedEntity local = session.state(EntityTracker.class).localPlayer();
		if (local != null) {
			sync(session, local);
		}
	}

	/**
	 * Forgets what was sent and re-sends every tracked entity against the current content.
	 */
	static void resyncAll(TalrorixSession session) {
		Sent sent = sent(session);
		sent.byJavaId.clear();
		sent.javaIdByUniqueId.clear();
		// Loops over a snapshot of the tracked entities; with Sent emptied, sync sends every
		// entity that still qualifies.
		for (TrackedEntity entity : List.copyOf(session.state(EntityTracker.class).all())) {
			sync(session, entity);
		}
	}

	/** Sends the entity's current payload if the content declares its identifier and the payload changed. */
	static void sync(TalrorixSession session, TrackedEntity entity) {
		PackContent content = PackState.of(session).sentContent();
		if (content == null) {
			return; // no content sent yet
		}
		// Lower-cased so it matches the keys of the content's entity map and the identifier
		// carried in the payload.
		String identifier = entity.identifier.toLowerCase(Locale.ROOT);
		if (!content.entities.containsKey(identifier)) {
			return;
		}
		// non-custom entities are synced only when the pack draws overlays on them
		if (!entity.custom && !PackOverrides.drawsOverlays(content, identifier)) {
			return;
		}
		PackEntityPayload payload = payload(session, entity, identifier);
		Sent sent = sent(session);
		// On first sight the lookup gives null and equals returns false, so the first payload
		// always goes out.
		if (payload.equals(sent.byJavaId.get(entity.javaId))) {
			return;
		}
		sent.byJavaId.put(entity.javaId, payload);
		// Recorded with the payload so a later remove packet can find this entity.
		sent.javaIdByUniqueId.put(entity.uniqueId, entity.javaId);
		session.sendJava(new ClientboundCustomPayloadPacket(payload));
		DebugStats.inc("pack.entities.updates");
	}

	static PackEntityPayload payload(TalrorixSession session, TrackedEntity entity, String identifier) {
		Set<String> flags = new HashSet<>();
		for (EntityFlag flag : entity.flags) {
			String query = FLAG_QUERIES.get(flag);
			if (query != null) {
				flags.add(query);
			}
		}
		// The alias spelling is added next to is_on_fire, so pack queries written either way see
		// the flag.
		if (flags.contains("is_on_fire")) {
			for (String alias : new String[]{"is_onfire"}) {
				flags.add(alias);
			}
		}
		var properties = new HashMap<String, Object>();
		var definitions = session.state(PropertyRegistry.class).definitions(entity.identifier);
		for (int i = 0; i < definitions.size(); i++) {
			PropertyRegistry.Definition definition = definitions.get(i);
			Number override = entity.propertyOverrides.get(i);
			// A property override, where one exists at the same index, takes precedence over the
			// value synced from the server.
			Number value = override != null ? override : entity.properties.get(i);
			// Definitions with no kind, and indexes with no value, are left out of the map.
			if (value != null && definition.kind() != null) {
				properties.put(definition.name(), switch (definition.kind()) {
					case INT -> value.intValue();
					case FLOAT -> value.floatValue();
					case BOOL -> value.intValue() != 0;
					// an out-of-range index maps to an empty name
					case ENUM -> {
						int index = value.intValue();
						// For example, with enum values [red, blue], index 1 yields "blue" while
						// index 2 or -1 yields "".
						yield index >= 0 && index < definition.enumValues().size() ? definition.enumValues().get(index) : "";
					}
				});
			}
		}
		// non-positive scales fall back to 1
		float scale = entity.getFloat(EntityDataTypes.SCALE, 1.0F);
		// Flags and properties are passed as immutable copies; variant, mark variant and skin id
		// default to 0 when unset.
		return new PackEntityPayload(entity.javaId, identifier, entity.getInt(EntityDataTypes.VARIANT, 0),
				entity.getInt(EntityDataTypes.MARK_VARIANT, 0), entity.getInt(EntityDataTypes.SKIN_ID, 0),
				Set.copyOf(flags), Map.copyOf(properties), scale > 0 ? scale : 1.0F);
	}
}
