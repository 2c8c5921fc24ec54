package dev.talrorix.translate.inventory;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.talrorix.Talrorix;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.repository.ServerPacksSource;
import net.minecraft.server.packs.resources.IoSupplier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipePropertySet;

/**
 * Which items each cooking block accepts, read from the vanilla recipes rather than kept as a
 * separate list. A failure to read them is logged and leaves the sets empty.
 */
final class FurnaceInputs {
	/** Cooking input property set to the items it accepts; null until loaded. */
	private static volatile Map<ResourceKey<RecipePropertySet>, Set<Item>> sets;

	private FurnaceInputs() {
	}

	/**
	 * Reads the recipes once; later calls return at once.
	 */
	static synchronized void load() {
		// The map is published only when complete, and the field is volatile, so readers that do
		// not take the lock see either null or the whole map.
		if (sets != null) {
			return;
		}
		// Each cooking recipe's ingredient items go into the input set of its block, by recipe type.
		Map<ResourceKey<RecipePropertySet>, Set<Item>> out = new HashMap<>();
		try (PackResources pack = ServerPacksSource.createVanillaPackSource().fullResources()) {
			Map<String, Set<Item>> tags = new HashMap<>();
			pack.listResources(PackType.SERVER_DATA, "minecraft", "recipe", (id, supplier) -> {
				JsonObject recipe = json(supplier);
				// Recipes that cannot be parsed or have no type are skipped.
				if (recipe == null || !(recipe.get("type") instanceof JsonElement type)) {
					return;
				}
				ResourceKey<RecipePropertySet> key = switch (type.getAsString()) {
					case "minecraft:smelting" -> RecipePropertySet.FURNACE_INPUT;
					case "minecraft:blasting" -> RecipePropertySet.BLAST_FURNACE_INPUT;
					case "minecraft:smoking" -> RecipePropertySet.SMOKER_INPUT;
					case "minecraft:campfire_cooking" -> RecipePropertySet.CAMPFIRE_INPUT;
					default -> null;
				};
				if (key == null) {
					return;
				}
				// Each recipe starts with a fresh visiting set. The tag cache is shared across
				// every recipe in this load.
				ingredient(pack, recipe.get("ingredient"), out.computeIfAbsent(key, k -> new LinkedHashSet<>()), tags, new HashSet<>());
			});
		} catch (RuntimeException e) {
			Talrorix.LOG.debug("Talrorix inventory: vanilla cooking recipes unavailable, furnace shift-click stays plain", e);
		}
		// This assignment runs after a failure too, so loading is never retried. The sets keep
		// whatever was read before the failure.
		sets = out;
		Talrorix.LOG.debug("Talrorix inventory: cooking inputs {}",
				out.entrySet().stream().map(e -> e.getKey().identifier().getPath() + "=" + e.getValue().size()).toList());
	}

	/** The loaded inputs as recipe property sets, leaving out empty ones. */
	static Map<ResourceKey<RecipePropertySet>, RecipePropertySet> propertySets() {
		// The volatile field is read once, so the null check and the use see the same map.
		Map<ResourceKey<RecipePropertySet>, Set<Item>> loaded = sets;
		Map<ResourceKey<RecipePropertySet>, RecipePropertySet> out = new HashMap<>();
		if (loaded == null) {
			return out;
		}
		loaded.forEach((key, items) -> {
			if (!items.isEmpty()) {
				// Each non-empty set becomes a single ingredient that lists all of its items.
				out.put(key, RecipePropertySet.create(List.of(Ingredient.of(items.stream()))));
			}
		});
		return out;
	}

	static Set<Item> items(ResourceKey<RecipePropertySet> key) {
		Map<ResourceKey<RecipePropertySet>, Set<Item>> loaded = sets;
		return loaded == null ? Set.of() : loaded.getOrDefault(key, Set.of());
	}

	/** Resolves a recipe ingredient into items, following item tags through the same pack. An
	 * ingredient is an item id, a tag, or an array of either. */
	private static void ingredient(PackResources pack, JsonElement element, Set<Item> out, Map<String, Set<Item>> tags, Set<String> visiting) {
		if (element == null) {
			return;
		}
		if (element instanceof JsonArray array) {
			for (JsonElement e : array) {
				ingredient(pack, e, out, tags, visiting);
			}
			return;
		}
		if (!element.isJsonPrimitive()) {
			return;
		}
		String value = element.getAsString();
		if (value.startsWith("#")) {
			out.addAll(tag(pack, value.substring(1), tags, visiting));
		} else {
			// Ids that fail to parse or are not in the item registry are dropped without notice.
			Identifier id = Identifier.tryParse(value);
			if (id != null) {
				BuiltInRegistries.ITEM.getOptional(id).ifPresent(out::add);
			}
		}
	}

	/** Resolves an item tag and caches it; a tag already being resolved further up yields nothing,
	 * which breaks cycles. */
	private static Set<Item> tag(PackResources pack, String name, Map<String, Set<Item>> tags, Set<String> visiting) {
		Set<Item> known = tags.get(name);
		if (known != null) {
			return known;
		}
		Set<Item> items = new LinkedHashSet<>();
		Identifier id = Identifier.tryParse(name);
		// A failed add means the tag is already being resolved higher up. The empty result is
		// returned without being cached.
		if (id == null || !visiting.add(name)) {
			return items;
		}
		JsonObject tag = json(pack.getResource(PackType.SERVER_DATA, id.withPath(p -> "tags/item/" + p + ".json")));
		if (tag != null && tag.get("values") instanceof JsonArray values) {
			List<JsonElement> entries = new ArrayList<>();
			for (JsonElement v : values) {
				// Object entries contribute only their "id" field.
				entries.add(v.isJsonObject() ? v.getAsJsonObject().get("id") : v);
			}
			for (JsonElement v : entries) {
				ingredient(pack, v, items, tags, visiting);
			}
		}
		visiting.remove(name);
		tags.put(name, items);
		return items;
	}

	private static JsonObject json(IoSupplier<InputStream> supplier) {
		if (supplier == null) {
			return null;
		}
		try (InputStream in = supplier.get(); Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
			JsonElement element = JsonParser.parseReader(reader);
			return element.isJsonObject() ? element.getAsJsonObject() : null;
		} catch (Exception e) {
			// Any read or parse error yields null, so the recipe or tag is skipped.
			return null;
		}
	}
}
