package dev.talrorix.translate.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.cloudburstmc.nbt.NbtMap;
import org.cloudburstmc.nbt.NbtType;
import org.cloudburstmc.protocol.bedrock.data.entity.EntityProperties;
import org.cloudburstmc.protocol.bedrock.data.entity.FloatEntityProperty;
import org.cloudburstmc.protocol.bedrock.data.entity.IntEntityProperty;

/**
 * Bedrock custom-entity property schema, indexed exactly as Bedrock numbers properties.
 */
public final class PropertyRegistry {

	/**
	 * Declared in the same order as the wire type codes 0 to 3 that sync reads.
	 */
	public enum Kind { INT, FLOAT, BOOL, ENUM }

	/** A definition in index order; the list position IS the Bedrock property index. */
	public record Definition(String name, Kind kind, List<String> enumValues) {}

	private final Map<String, List<Definition>> byType = new HashMap<>();

	/** Replaces the definitions of the entity type named in {@code data}. */
	public void sync(NbtMap data) {
		String type = data.getString("type", "");
		// A payload with no type is ignored, and definitions stored earlier are kept.
		if (type.isEmpty()) return;
		List<Definition> defs = new ArrayList<>();
		for (NbtMap prop : data.getList("properties", NbtType.COMPOUND, List.of())) {
			// An unknown type code still adds a definition with a null kind. This keeps later
			// positions equal to their Bedrock indexes, and a null kind never matches a typed
			// lookup.
			Kind kind = switch (prop.getInt("type", -1)) {
				case 0 -> Kind.INT;
				case 1 -> Kind.FLOAT;
				case 2 -> Kind.BOOL;
				case 3 -> Kind.ENUM;
				default -> null;
			};
			// Only ENUM properties carry a value list.
			List<String> values = kind == Kind.ENUM
					? List.copyOf(prop.getList("enum", NbtType.STRING, List.of()))
					: List.of();
			defs.add(new Definition(prop.getString("name", ""), kind, values));
		}
		// Replaces the whole list for the type rather than merging with earlier definitions.
		byType.put(type, List.copyOf(defs));
	}

	public List<Definition> definitions(String type) {
		// For an unknown type, lookups see no definitions and return null or -1.
		return byType.getOrDefault(type, List.of());
	}

	/**
	 * Applies decoded wire values onto the entity. Returns whether any value changed.
	 */
	public static boolean apply(TrackedEntity entity, EntityProperties wire) {
		if (wire == null) return false;
		boolean changed = false;
		// put() returns the previous mapping, which is compared against the new value.
		for (IntEntityProperty prop : wire.getIntProperties()) {
			Number value = prop.getValue();
			Number before = entity.properties.put(prop.getIndex(), value);
			// Compares as int even if a float was stored at the same index before.
			changed |= before == null || before.intValue() != prop.getValue();
		}
		for (FloatEntityProperty prop : wire.getFloatProperties()) {
			Number value = prop.getValue();
			Number before = entity.properties.put(prop.getIndex(), value);
			// Uses float inequality, so a NaN value always counts as a change.
			changed |= before == null || before.floatValue() != prop.getValue();
		}
		return changed;
	}

	private Number raw(TrackedEntity entity, String name, Kind expect) {
		List<Definition> defs = definitions(entity.identifier);
		for (int i = 0; i < defs.size(); i++) {
			Definition def = defs.get(i);
			// Takes the first definition matching both name and kind. A same-named definition of
			// another kind is skipped.
			if (!def.name.equals(name) || def.kind != expect) continue;
			// An override wins over the stored value.
			Number over = entity.propertyOverrides.get(i);
			return over != null ? over : entity.properties.get(i);
		}
		return null;
	}

	/** The current choice of an ENUM property, overrides included; {@code null} if unknown. */
	public String enumValue(TrackedEntity entity, String name) {
		List<Definition> defs = definitions(entity.identifier);
		for (int i = 0; i < defs.size(); i++) {
			Definition def = defs.get(i);
			if (!def.name.equals(name) || def.kind != Kind.ENUM) continue;
			Number value = entity.propertyOverrides.get(i);
			if (value == null) value = entity.properties.get(i);
			if (value == null) return null;
			int ordinal = value.intValue();
			// An ordinal outside the value list gives null instead of throwing.
			return ordinal >= 0 && ordinal < def.enumValues.size() ? def.enumValues.get(ordinal) : null;
		}
		return null;
	}

	/** @return the BOOL property's value, or {@code null} when unknown or mistyped. */
	public Boolean boolValue(TrackedEntity entity, String name) {
		Number value = raw(entity, name, Kind.BOOL);
		// Any nonzero stored number reads as true.
		return value == null ? null : value.intValue() != 0;
	}

	/** @return the INT property's value, or {@code null} when unknown or mistyped. */
	public Integer intValue(TrackedEntity entity, String name) {
		Number value = raw(entity, name, Kind.INT);
		return value == null ? null : value.intValue();
	}

	/** @return the definition's index for {@code name}, or {@code -1}. */
	public int index(String type, String name) {
		List<Definition> defs = definitions(type);
		for (int i = 0; i < defs.size(); i++) {
			// Matches by name only, ignoring kind, and returns the first hit.
			if (defs.get(i).name.equals(name)) return i;
		}
		return -1;
	}
}
