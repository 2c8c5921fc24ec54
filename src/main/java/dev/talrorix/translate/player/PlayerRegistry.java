/*
 * Holds the session's players, indexed by Bedrock UUID in insertion order, by Java UUID, and by a
 * numeric unique id bound later. create is idempotent on the Bedrock UUID, while bindUniqueId and
 * assignName fill in an entry afterwards. remove drops the entry from all three indexes and frees
 * its profile name. Profile names stay unique among live entries through a "#n" suffix.
 */
package dev.talrorix.translate.player;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.world.level.GameType;

public final class PlayerRegistry {

	public static final class Entry {
		public final UUID bedrockUuid, javaUuid;
		public final boolean local;
		/**
		 * Long.MIN_VALUE marks an unbound id; bindUniqueId and remove check it before touching
		 * byUnique.
		 */
		public long uniqueId = Long.MIN_VALUE;
		public String name = "", profileName = "";
		public Component displayName;
		public String xuid = "", platformChatId = "";
		public int buildPlatform = -1;
		/** ARGB colour; a zero alpha means no colour. */
		public int color;
		public boolean listed;
		public boolean subClient;
		public GameType gameType = GameType.SURVIVAL;
		/** Tab-list order: the negated insertion count. */
		public int listOrder;
		public boolean followsDefaultMode = true;

		Entry(UUID bedrockUuid, UUID javaUuid, boolean local) {
			this.bedrockUuid = bedrockUuid;
			this.javaUuid = javaUuid;
			this.local = local;
		}
	}

	/**
	 * LinkedHashMap, so all() yields entries in creation order.
	 */
	private final Map<UUID, Entry> byBedrockUuid = new LinkedHashMap<>();
	private final Map<UUID, Entry> byJavaUuid = new HashMap<>();
	private final Long2ObjectMap<Entry> byUnique = new Long2ObjectOpenHashMap<>();
	/**
	 * Profile names held by live entries; assignName checks against it and remove frees a name.
	 */
	private final Set<String> profileNames = new HashSet<>();
	private int insertions;

	public Entry get(UUID bedrockUuid) {
		return byBedrockUuid.get(bedrockUuid);
	}

	public Entry byJavaUuid(UUID javaUuid) {
		return byJavaUuid.get(javaUuid);
	}

	public Entry byUniqueId(long uniqueId) {
		return byUnique.get(uniqueId);
	}

	public UUID javaUuidForUnique(long uniqueId) {
		Entry entry = byUnique.get(uniqueId);
		return entry == null ? null : entry.javaUuid;
	}

	public String xuid(UUID javaUuid) {
		Entry entry = byJavaUuid.get(javaUuid);
		return entry == null ? "" : entry.xuid;
	}

	public Collection<Entry> all() {
		return byBedrockUuid.values();
	}

	/**
	 * An existing entry is returned unchanged, keeping its original javaUuid and local flag even
	 * if the arguments differ.
	 */
	public Entry create(UUID bedrockUuid, UUID javaUuid, boolean local) {
		Entry existing = byBedrockUuid.get(bedrockUuid);
		if (existing != null) return existing;
		Entry entry = new Entry(bedrockUuid, javaUuid, local);
		// insertions never decreases, so the first entry gets -1 and the third -3, and a removed
		// and re-created player gets a fresh, lower value.
		entry.listOrder = -++insertions;
		byBedrockUuid.put(bedrockUuid, entry);
		byJavaUuid.put(javaUuid, entry);
		return entry;
	}

	public void bindUniqueId(Entry entry, long uniqueId) {
		// The old id is unmapped only if it still points at this entry, so an id now held by
		// another entry is left alone.
		if (entry.uniqueId != Long.MIN_VALUE && byUnique.get(entry.uniqueId) == entry) {
			byUnique.remove(entry.uniqueId);
		}
		entry.uniqueId = uniqueId;
		byUnique.put(uniqueId, entry);
	}

	public String assignName(Entry entry, String bedrockName) {
		// Once set, the profile name is returned as is, and later calls leave name unchanged too.
		if (!entry.profileName.isEmpty()) return entry.profileName; // once assigned, the profile name stays
		String base = stripFormatting(bedrockName).strip();
		if (base.isEmpty()) base = "Player";
		String name = base;
		int n = 2;
		while (profileNames.contains(name)) name = base + "#" + n++;
		profileNames.add(name);
		entry.name = bedrockName;
		entry.profileName = name;
		return name;
	}

	public Entry remove(UUID bedrockUuid) {
		Entry entry = byBedrockUuid.remove(bedrockUuid);
		if (entry == null) return null;
		byJavaUuid.remove(entry.javaUuid);
		// Same guard as in bindUniqueId.
		if (entry.uniqueId != Long.MIN_VALUE && byUnique.get(entry.uniqueId) == entry) {
			byUnique.remove(entry.uniqueId);
		}
		profileNames.remove(entry.profileName);
		return entry;
	}

	/** Removes each {@code §} formatting marker and the code character after it; null becomes "". */
	public static String stripFormatting(String text) {
		// With no marker present the input is returned unchanged.
		if (text == null || text.indexOf('§') < 0) return text == null ? "" : text;
		StringBuilder out = new StringBuilder(text.length());
		// For example "a§bc§" yields "ac": the first marker skips b and the trailing one skips
		// past the end.
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == '§') i++; else out.append(c); // also drops a dangling trailing §
		}
		return out.toString();
	}
}
